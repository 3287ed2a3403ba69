/*
 * Names a thread dump file and optionally records the host, port and collector ID it came from, in
 * a compact Externalizable form.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TDFileInfo implements Externalizable{
	
	public String fFilename;
	public String fHostName;
	public int fPortName;
	public int fCollectorID;
	public boolean hasCollectorInfo;

	public TDFileInfo(String fileName, String host2,int port2, int ct, boolean originFromAgent) {
		fFilename =fileName;
		fHostName =host2;
		fPortName =port2;
		fCollectorID =ct;
		hasCollectorInfo = originFromAgent;
	}

	/**
	 * Externalizable needs a public no-argument constructor so the object can be rebuilt before
	 * readExternal fills it.
	 */
	public TDFileInfo() {
	}

	/**
	 * Reads the layout writeExternal writes: the name, then the flag, then the three collector
	 * fields only when the flag is true.
	 */
	public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException {
		fFilename=in.readUTF();
		hasCollectorInfo=in.readBoolean();
		if (hasCollectorInfo){
			fHostName=in.readUTF();
			fPortName=in.readInt();
			fCollectorID=in.readInt();
		}
		
	}

	/**
	 * Also sets the flag, so the next writeExternal includes the collector fields; the third
	 * argument is stored as the collector ID.
	 */
	public void setCollectorInfo(String remoteHost, int fPortName,	int fCollectorPort) {
		this.fHostName = remoteHost;
		this.fPortName = fPortName;
		this.fCollectorID = fCollectorPort;
		this.hasCollectorInfo = true;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fFilename);
		out.writeBoolean(hasCollectorInfo);
		if (hasCollectorInfo){
			out.writeUTF(fHostName);
			out.writeInt(fPortName);
			out.writeInt(fCollectorID);
		}
		
	}

	public String getFFilename() {
		return fFilename;
	}

}
