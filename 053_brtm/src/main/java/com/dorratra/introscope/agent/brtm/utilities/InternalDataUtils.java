package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

/**
 * Adds what the request tells of its user and web application to the agent information that the
 * browser agent's response decoration carries.
 */
public final class InternalDataUtils
{
	private static final Module BA_MODULE = new Module("BrowserAgent");

	/**
	 * The user id: the cookie value the wrapper factory's getUserID stored, else the request's
	 * remote user.
	 */
	public static final String kUserIdKey = "apmUserId";

	/**
	 * The web application's (servlet context's) name.
	 */
	public static final String kWebAppNameKey = "apmWebAppName";

	private InternalDataUtils()
	{
	}

	/**
	 * @param httpParams the servlet parameters of the invocation ("User ID", "Application Name")
	 * @param paramsAll the agent information, to which the values found are added
	 */
	public static void addUserIDWebappName(Map httpParams, IModuleFeedbackChannel feedback, Map<String, String> paramsAll)
	{
		Object userId = BTThreadLocalAdministrator.getInstance().get("userID");
		if (userId == null)
			userId = httpParams.get("User ID");
		if (userId != null && userId.toString().length() > 0)
			paramsAll.put(kUserIdKey, userId.toString());
		else if (feedback.isTraceEnabled())
			feedback.trace(BA_MODULE, "can not get user id");

		Object webAppName = httpParams.get("Application Name");
		if (webAppName != null && webAppName.toString().length() > 0)
			paramsAll.put(kWebAppNameKey, webAppName.toString());
		else if (feedback.isTraceEnabled())
			feedback.trace(BA_MODULE, "can not get web application name");
	}
}
