package com.dorratra.introscope.spec.server.beans.tim;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is the response that will be returned by the TimIOService.sendDataToTIM() call.
 *
 */
public class TimDataPushResult implements Externalizable {

	private StringBuffer statusName;
	private StringBuffer statusCode;

	
	/**
	 * Sent over the wire with statusName and statusCode; either StringBuffer may be null, and
	 * writeObject carries null across as null.
	 */
	private boolean isSuccess;
	
	/**
	 * Externalizable needs this public no-argument constructor to rebuild the object before
	 * readExternal runs.
	 */
	public TimDataPushResult()
	{}
	
	public TimDataPushResult(boolean isSuccess, StringBuffer name, StringBuffer code)
	{
		this.isSuccess = isSuccess;
		this.statusName = name;
		this.statusCode = code;
	}
	

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The read order must match writeExternal exactly: statusName, statusCode, then isSuccess.
		// Reordering either method corrupts every result in transit.
		this.statusName = (StringBuffer)in.readObject();
		this.statusCode = (StringBuffer)in.readObject();
		this.isSuccess = in.readBoolean();
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(this.statusName);
		out.writeObject(this.statusCode);
		out.writeBoolean(this.isSuccess);
		
	}

	/**
	 * @return Returns the statusName.
	 */
	public StringBuffer getStatusName() {
		return statusName;
	}

	/**
	 * @param statusName The statusName to set.
	 */
	public void setStatusName(StringBuffer statusName) {
		this.statusName = statusName;
	}

	/**
	 * @return Returns the statusCode.
	 */
	public StringBuffer getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode The statusCode to set.
	 */
	public void setStatusCode(StringBuffer statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return Returns the isSuccess.
	 */
	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * @param isSuccess The isSuccess to set.
	 */
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
