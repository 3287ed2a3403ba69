/*
 * Resolves the web application name for a servlet request and appends it to a caller-supplied
 * buffer, acting as an error-counting delegate of ServletInvocationDataHelper.
 * getAppNameFromServletContext maps an empty name to "rootContext" and any failure to "UnknownApp"
 * after trying to log it, and it always rethrows ThreadDeath.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class ServletApplicationNameLoader extends ServletInvocationDataHelper.ServletParameterErrorCounterDelegate {
	
IModuleFeedbackChannel fFeedback;
// used when log messages are sent,
Module fModule;
StringBuffer fBuffer;

public ServletApplicationNameLoader(IModuleFeedbackChannel feedback, Module module, StringBuffer buffer) {
	fFeedback = feedback;
	fModule = module;
	fBuffer = buffer;
}

@Override
protected boolean doWithWrappers(InvocationData data, RequestWrapper rw, ServletWrapper sw) throws Throwable {
	// Each success appends to the shared buffer and clears the error count kept by the base
	// delegate.
	String appName = getAppNameFromServletContext(fFeedback, sw, rw);
	fBuffer.append(appName);
	resetErrorCount();
	return true;
}

@Override
protected void onMaxErrorLimitReached() {
}

@Override
protected void onError(Throwable t) {
	fFeedback.debug(fModule, "An error occurred while formatting servlet metrics: " + t);
	fFeedback.verbose(t);
}

public static String getAppNameFromServletContext(IModuleFeedbackChannel feedback,
		ServletWrapper servlet, RequestWrapper request)
{

	try {
		String result = request.getApplicationNameFromServlet(servlet);
		if (result != null && result.equals("")) {
			result = "rootContext";
		}
		return result;
	} catch (ThreadDeath td) {
		throw td;
	} catch (Throwable t) {
		// Failures while logging are swallowed so that the fallback name is still returned.
		try {
			feedback.verbose(t);
			feedback.error("An error occurred getting the application name: " + t);
		} catch (ThreadDeath td2) {
			throw td2;
		} catch (Throwable e) {
		}
		
		return "UnknownApp";
	}
	
}

}
