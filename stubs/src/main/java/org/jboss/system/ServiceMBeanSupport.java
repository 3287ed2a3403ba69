/*
 * Stand-in for the JBoss (4.x/5.x) service base class (org.jboss.system.ServiceMBeanSupport): keeps
 * the service's state and runs the subclass's startService/stopService when the server starts or
 * stops the service.
 */
package org.jboss.system;

public abstract class ServiceMBeanSupport implements ServiceMBean {

	private volatile int fState = STOPPED;

	public String getName() {
		return getClass().getName();
	}

	public int getState() {
		return fState;
	}

	public synchronized void start() throws Exception {
		if (fState == STARTED || fState == STARTING) {
			return;
		}
		fState = STARTING;
		try {
			startService();
			fState = STARTED;
		} catch (Exception e) {
			fState = FAILED;
			throw e;
		}
	}

	public synchronized void stop() {
		if (fState != STARTED) {
			return;
		}
		fState = STOPPING;
		try {
			stopService();
			fState = STOPPED;
		} catch (Exception e) {
			fState = FAILED;
		}
	}

	protected void startService() throws Exception {
	}

	protected void stopService() throws Exception {
	}
}
