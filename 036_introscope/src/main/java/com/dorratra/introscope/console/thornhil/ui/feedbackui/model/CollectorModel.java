/*
 * Holds a collector's host name and port, both fixed at construction, and identifies a collector
 * by those two values for equality and display.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.ICollectorModel;

public class CollectorModel implements ICollectorModel
{
	
	private String fHostName;
	private String fIPAddress;
	private int fPortNumber;
	
	public CollectorModel(String hostName, int portNumber) {
		fHostName = hostName;
		fPortNumber = portNumber;
	}

	public String getHostName() {
		return fHostName;
	}

	public String getIPAddress() {
		return fIPAddress;
	}


	public int getPortNumber() {
		return fPortNumber;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof ICollectorModel))
			return false;
		if (obj == this)
			return true;
		ICollectorModel tempCol = (ICollectorModel)obj;
		// Host names match ignoring case and ports must be equal, so "Alpha"@5001 equals
		// "alpha"@5001 but not "alpha"@5002; any ICollectorModel can match, not only this class.
		if (!this.fHostName.equalsIgnoreCase(tempCol.getHostName()))
			return false;
		if (this.fPortNumber != tempCol.getPortNumber())
			return false;
		return true;
	}
	
	/**
	 * Returns an Immutable String Object, representing this object
	 * 
	 * @param none;
	 * @return String hostname@port number
	 * 
	 */
	public String toString() {
		// String.valueOf turns a null host name into the text null rather than failing.
		return new StringBuilder(String.valueOf(fHostName)).append("@").append(fPortNumber).toString();
	}

}
