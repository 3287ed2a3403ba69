/*
 * Pairs a Management Module name with a StatusData. copy() yields a separate snapshot whose status
 * can change without touching the original.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import java.io.Serializable;

/**
 * Encapsulates the name and status of a Management Module.
 */
public class ManagementModuleSnapshot implements Serializable
{
	private static final long serialVersionUID = 2907464688749920806L;
	private StatusData manModStatus;
	private String manModuleName;

	public StatusData getManModStatus()
	{
		return manModStatus;
	}

	public void setManModStatus(StatusData manModStatus)
	{
		this.manModStatus = manModStatus;
	}

	
	/**
	 * Leaves both fields null; only copy() uses it, and copy() fills both fields in right after.
	 */
	private ManagementModuleSnapshot()
	{
		
	}
	
	public ManagementModuleSnapshot(String manModName)
	{
		manModuleName = manModName;
		manModStatus = new StatusData();
	}
	
	public ManagementModuleSnapshot copy()
	{
		ManagementModuleSnapshot snapShot = new ManagementModuleSnapshot();
		snapShot.setManModuleName(this.getManModuleName());
		// Deep-copies the status through StatusData.copy(), so later setStatus calls on either
		// snapshot stay separate. A null status here would throw.
		snapShot.setManModStatus(this.getManModStatus().copy());
		
		return snapShot;
	}

	
	public String getManModuleName()
	{
		return manModuleName;
	}

	public void setManModuleName(String manModuleName)
	{
		this.manModuleName = manModuleName;
	}
}
