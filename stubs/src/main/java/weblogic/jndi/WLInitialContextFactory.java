/*
 * Stand-in for WebLogic's initial context factory (weblogic.jndi.WLInitialContextFactory), the naming context that
 * code running in the server gets: it names the server's runtime MBean server (java:comp/jmx/runtime), here the
 * JDK's platform MBean server. Lookups of other names fail; the context supports no other operation.
 */
package weblogic.jndi;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

	private final String fMBeanServerName;

	public WLInitialContextFactory() {
		this("java:comp/jmx/runtime");
	}

	/**
	 * @param mbeanServerName the name under which the context gives the server's MBean server
	 */
	protected WLInitialContextFactory(String mbeanServerName) {
		fMBeanServerName = mbeanServerName;
	}

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "lookup":
						if (fMBeanServerName.equals(String.valueOf(args[0]))) {
							return ManagementFactory.getPlatformMBeanServer();
						}
						throw new NameNotFoundException(String.valueOf(args[0]));
					case "close":
						return null;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "initial context of " + fMBeanServerName;
					default:
						throw new OperationNotSupportedException(method.getName());
					}
				});
	}
}
