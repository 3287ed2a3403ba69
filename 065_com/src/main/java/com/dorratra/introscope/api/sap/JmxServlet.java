/*
 * Starts the JMX service once per loaded servlet class during servlet initialization, using the
 * access control context that is current when init runs.
 */
package com.dorratra.introscope.api.sap;

import java.security.AccessControlContext;
import java.security.AccessController;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JmxServlet extends HttpServlet{

	private static final long serialVersionUID = 4134340692403847703L;
	/**
	 * The flag is static, so all instances of this servlet class share it. It becomes true only
	 * after startService returns, so a failed start is tried again on a later init.
	 */
	private static boolean started = false;

    public synchronized void init(ServletConfig sc ){
        if(started) {
            return;
        }
        try {
            System.out.println("[com.dorratra.introscope.api.sap.JmxServlet] Starting JMX Service");
            AccessControlContext acc = AccessController.getContext();
            JMXCustomService service = new JMXCustomService(acc);
            service.startService();
            started = true;
        }catch (Exception e) {
            System.err.println("[com.dorratra.introscope.api.sap.JmxServlet] Unable to start JMX Service");
            e.printStackTrace(System.err);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) { }

    public void destroy() {
        //Actually, no need of implementation
        //Put here everything that should be done when this servlet stops
    }
}
