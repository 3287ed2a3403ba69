package com.dorratra.introscope.console.thornhill.manager.dashboard;

import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.io.Serializable;

/**
 * Memento class for persistent storage of dashboard names tied to a domain and bundle.
 * This class is serializable.
 * 
 *
 */
public class DashboardNameTriplet implements Serializable
{
	/**
	 * Changing this value makes previously stored triplets impossible to deserialize.
	 */
	private static final long serialVersionUID = 8893336871138340669L;

	private String fDashboardName;
	
	private String fModuleName;
	
	private String fDomainName;

	/**
	 * Constructor
	 * @param dashboardName name of dashboard
	 * @param moduleName name of dashboard's module
	 * @param domainName name of dashboard's domain
	 */
	public DashboardNameTriplet( String dashboardName, String moduleName, String domainName)
	{
		// Each name must be non-null; empty strings are still accepted.
		Assertion.wilyAssert( null != dashboardName, Messages.getString("DashboardNameTriplet.DashboardNullStringError_Log")); //$NON-NLS-1$
		Assertion.wilyAssert( null != moduleName, Messages.getString("DashboardNameTriplet.ModuleNullStringError_Log")); //$NON-NLS-1$
		Assertion.wilyAssert( null != domainName, Messages.getString("DashboardNameTriplet.DomainNullStringError_Log")); //$NON-NLS-1$
		
		fDashboardName = dashboardName;
		fModuleName = moduleName;
		fDomainName = domainName;
	}

	/**
	 * @return name of dashboard
	 */
	public String getDashboardName() {
		return fDashboardName;
	}

	/**
	 * @return name of module associated with dashboard
	 */
	public String getModuleName() {
		return fModuleName;
	}

	/**
	 * @return name of domain component of dashboard
	 */
	public String getDomainName() {
		return fDomainName;
	}
}
