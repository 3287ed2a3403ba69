package com.dorratra.introscope.agent.webappsupport.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.introscope.agent.webappsupport.AWebAppAgentNamer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Returns a value for the agent node name 
 */
public class WebSphereAgentNamer extends AWebAppAgentNamer {


	public WebSphereAgentNamer(IAgent agent) {
		super(agent);
	}


	/**
	 * Returns null when both cell and process are empty. A null admin service is a temporary
	 * failure, while any reflection failure is permanent.
	 */
	public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {

		Object adminService = getAdminService();
		if (adminService == null)
			throw new CallbackFailedTemporarilyException(new SimpleLocalizableMessage("Null_WebSphere_Admin_Service_Message")); //$NON-NLS-1$

		String cell    = getStringResultOfMethod(adminService, "getCellName"); //$NON-NLS-1$
		String process = getStringResultOfMethod(adminService, "getProcessName"); //$NON-NLS-1$

		/* Derive the app server agent name only if we really have
		 * something to derive it from.
		 */
		if (StringUtils.isEmpty(cell) && StringUtils.isEmpty(process)) {
			// A single non-empty value is enough to produce a name. Null is returned only when
			// neither cell nor process is available.
			return null;
		}

		// The result is built from cell and process, passing '/' and '_' to
		// concatAndEscapeStrings.
		return StringUtils.concatAndEscapeStrings(cell, process, '/', '_');
	}
	
	
	/**
	 * @return        Returns an Object of the actual AdminService implementation class
	 * @throws CallbackFailedPermanentlyException for ClassNotFoundException, NoSuchMethodException, Exception
	 */
	private Object getAdminService() throws CallbackFailedPermanentlyException {
		Object result = null;
		try {
			// The two specific catches must stay ahead of the general Exception catch. Only a
			// missing factory class gets its own localized message.
			result = AdminServiceBean.getAdminService();
		} catch (ClassNotFoundException cnf) {
			throw new CallbackFailedPermanentlyException(new SimpleLocalizableMessage("Admin_Service_Factory_Class_Not_Found_Message"), cnf); //$NON-NLS-1$
		} catch (NoSuchMethodException nsm) {
			throw new CallbackFailedPermanentlyException(nsm);
		} catch (Exception e) {
			throw new CallbackFailedPermanentlyException(e);
		}
		return result;
	}
	
	
	/**
	 * Accesses string result of a no-arg instance getter via reflection
	 * @param adminServiceObj   Object of implementation class AdminService
	 * @param methodToCallStr   name of the getter to call
	 * @return                  String result that is identical to that for the method of the same name
	 * @throws CallbackFailedPermanentlyException
	 */
	private String getStringResultOfMethod(Object adminServiceObj, String methodToCallStr) throws CallbackFailedPermanentlyException {
		Class adminServiceClass = adminServiceObj.getClass();
		if (adminServiceClass == null) return null;

		Method methodToCall = null;
		Object result = null;
		try {
			// Null parameter types select the no-arg getter. Any lookup failure, including a
			// missing method, becomes a permanent failure.
			methodToCall = adminServiceClass.getMethod(methodToCallStr, null);
		} catch (Exception e) {
			throw new CallbackFailedPermanentlyException(e);
		}
		// Requires an instance method, unlike AdminServiceBean, which requires a static
		// getAdminService.
		if ((methodToCall == null) || (Modifier.isStatic(methodToCall.getModifiers())))
			throw new CallbackFailedPermanentlyException(new LocalizedMessage(
					   getAgent().IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
					   (
							"Admin_Service_Get_Info_Method_Not_Found_Message", //$NON-NLS-1$
							methodToCallStr)
						)
			);
		try {
			result = methodToCall.invoke(adminServiceObj, null);
		} catch (Exception e) {
			throw new CallbackFailedPermanentlyException(e);				
		}
		if (result == null) return null;
		// A non-String result throws ClassCastException here, and it is not wrapped in a callback
		// exception.
		return (String) result;
	}

}
