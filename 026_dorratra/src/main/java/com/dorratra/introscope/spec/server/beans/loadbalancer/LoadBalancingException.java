/*
 * Checked exception declared by the admin's save, disconnect and single-agent metric-count calls;
 * its four constructors pass message and cause straight to Exception.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancer;

public class LoadBalancingException extends Exception {

    private static final long serialVersionUID = -2444022730077806363L;

    public LoadBalancingException() {
	super();
    }

    public LoadBalancingException(String message, Throwable cause) {
	super(message, cause);
    }

    public LoadBalancingException(String message) {
	super(message);
    }

    public LoadBalancingException(Throwable cause) {
	super(cause);
    }

}
