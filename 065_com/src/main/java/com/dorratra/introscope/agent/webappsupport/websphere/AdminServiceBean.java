package com.dorratra.introscope.agent.webappsupport.websphere;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Insulates other classes from AdminService APIs. Accesses this implementation 
 * via reflection so that an agent that does not run in WebSphere does not cause
 * the classes to not load.
 */
public class AdminServiceBean {

	/**
	 * Returns the AdminService object. Provides access to node name,
	 * server name, etc.  
	 * @return        Returns an Object of the actual AdminService implementation class
	 * @throws Exception when class or static getAdminService method not found.
	 */
	public static Object getAdminService() throws Exception {

		/* accessed via reflection so that classes compile and this
		 * method just throws when run outside of WebSphere.
		 */

		Class adminServiceFactoryClass = null;
		// Throws ClassNotFoundException when not running in WebSphere. WebSphereAgentNamer reports
		// that as a permanent failure with its own message.
		adminServiceFactoryClass = Class.forName("com.ibm.websphere.management.AdminServiceFactory");
		if (adminServiceFactoryClass == null) throw new ClassNotFoundException("com.ibm.websphere.management.AdminServiceFactory");

		Method getAdminServiceMethod = null;
		// A null parameter list selects the public no-arg getAdminService. The static check
		// matters because the method is invoked with no target.
		getAdminServiceMethod = adminServiceFactoryClass.getMethod("getAdminService", null);
		if ((getAdminServiceMethod == null) || (!Modifier.isStatic(getAdminServiceMethod.getModifiers()))) throw new NoSuchMethodException("getAdminService");

		Object result = null;
		// A null receiver is valid only because the method was checked to be static.
		result = getAdminServiceMethod.invoke(null, null);
		return result;
	}

	/**
	 * Looks up the process name through the admin service and prints the outcome.
	 */
	public static String getAdminServiceProcessName() {
		// Empty arrays select and invoke the no-arg getProcessName.
		Class[] getProcessNameArgTypes = new Class[] {};
		Object[] getProcessNameArgs = new Object[] {};
		String result = null;
		try {
			Object adminService = getAdminService();
			Class adminServiceClass = adminService.getClass();
			Method getProcessNameMethod = adminServiceClass.getMethod("getProcessName", getProcessNameArgTypes);
			result = (String) getProcessNameMethod.invoke(adminService, getProcessNameArgs);
			System.out.println("-----> Success! pname=" + result);
		} catch (Exception e) {
			System.out.println("-----> DAMN!");
			e.printStackTrace();
		}
		// Stays null when any step throws. The exception is printed, not rethrown.
		return result;
	}
}
