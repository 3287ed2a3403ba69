/*
 * Serializable bean that carries a Management Module name through a plain getter and setter; the
 * name stays null until set.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import java.io.Serializable;

/**
 * Holds the name of a Management Module.
 */
public class ManagementModuleBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String manModuleName;
	

	public String getManModuleName()
	{
		return manModuleName;
	}

	public void setManModuleName(String manModuleName)
	{
		this.manModuleName = manModuleName;
	}
}
