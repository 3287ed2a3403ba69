package com.dorratra.introscope.clws;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

public interface ILogonCredentials
{
    public void setUserName(String userName);

    public void setPassword(String password);

    public void setHostName(String hostName);

    public void setPort(String port);

    /**
     * Initiates the logon of the given user
     * 
     * @param feedback
     *            The feedback used to report results
     * @throws IncorrectVersionException
     *             indicates a version mismatch between the CLW and CLWS
     * @throws InvalidLogonCredentialsException
     *             indicates an invalid login
     * @throws IOException -
     *             indicates a communications problem
     * @throws IsengardException -
     *             other Isengard framework exceptions
     */
    public ISessionHandle logon(IModuleFeedbackChannel feedback) throws IncorrectVersionException,
            InvalidLogonCredentialsException, IOException, IsengardException;

    public String getUserName();

    public IsengardClient getIsengardClient();

	void logoff();

}
