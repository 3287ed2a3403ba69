/*
 * Declares accessors for the server's host name, fully qualified name, port (as a String), IP
 * address and build number, plus its feedback channel, string localizer and main post office.
 */
package com.dorratra.introscope.spec.server.api;

import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Request object for getting system properties
 * 
 */
public interface IEnterpriseServerProperties {
	public String getHostName();

	public String getFullyQualifiedHostname();

	public String getPort();

	public String getIPAddress();

	public String getBuildNumber();
    
    public IModuleFeedbackChannel getModuleFeedback();
    
    public IStringLocalizer getStringLocalizer();

    public PostOffice getMainPostOffice();
    
}
