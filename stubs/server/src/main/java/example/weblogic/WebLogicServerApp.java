/*
 * Stand-in for a WebLogic server process (the host of the agent's WebLogic hook, 065's
 * com.dorratra.introscope.api.weblogic.IntroscopeStartupClass, configured as a startup class of the server): the
 * server's runtime MBean server (java:comp/jmx/runtime in its naming context, weblogic.jndi.WLInitialContextFactory)
 * holds its runtime service MBean, which leads to the domain's and the server's configuration MBeans and the
 * server's cluster. The server is named by the system property weblogic.Name, as WebLogic's start sets it; as it
 * starts, it calls its startup classes. Arguments: the domain's and the cluster's names.
 */
package example.weblogic;

import com.dorratra.introscope.api.weblogic.IntroscopeStartupClass;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

public class WebLogicServerApp {

	public interface RuntimeServiceMBean {
		String getServerName();

		ObjectName getDomainConfiguration();

		ObjectName getServerConfiguration();
	}

	public interface ConfigurationMBean {
		String getName();

		ObjectName getCluster();
	}

	public static class Configuration implements ConfigurationMBean {
		private final String fName;
		private final ObjectName fCluster;

		Configuration(String name, ObjectName cluster) {
			fName = name;
			fCluster = cluster;
		}

		public String getName() {
			return fName;
		}

		public ObjectName getCluster() {
			return fCluster;
		}
	}

	public static class RuntimeService implements RuntimeServiceMBean {
		private final String fServer;
		private final ObjectName fDomain;
		private final ObjectName fServerConfiguration;

		RuntimeService(String server, ObjectName domain, ObjectName serverConfiguration) {
			fServer = server;
			fDomain = domain;
			fServerConfiguration = serverConfiguration;
		}

		public String getServerName() {
			return fServer;
		}

		public ObjectName getDomainConfiguration() {
			return fDomain;
		}

		public ObjectName getServerConfiguration() {
			return fServerConfiguration;
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		String server = System.getProperty("weblogic.Name");
		MBeanServer runtime = ManagementFactory.getPlatformMBeanServer();
		ObjectName domain = new ObjectName("com.bea:Name=" + args[0] + ",Type=Domain");
		ObjectName cluster = new ObjectName("com.bea:Name=" + args[1] + ",Type=Cluster");
		ObjectName serverConfiguration = new ObjectName("com.bea:Name=" + server + ",Type=Server");
		runtime.registerMBean(new Configuration(args[0], null), domain);
		runtime.registerMBean(new Configuration(args[1], null), cluster);
		runtime.registerMBean(new Configuration(server, cluster), serverConfiguration);
		runtime.registerMBean(new RuntimeService(server, domain, serverConfiguration),
				new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean"));
		System.out.println(new IntroscopeStartupClass().startup("IntroscopeStartup", new Hashtable()));

		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		while (lines.readLine() != null) {
			// the server runs until its input ends
		}
	}
}
