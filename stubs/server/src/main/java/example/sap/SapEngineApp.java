/*
 * Stand-in for a SAP J2EE engine's server process (the host of the agent's SAP hook, 065's
 * com.dorratra.introscope.api.sap.JmxServiceFrame, deployed as an engine service): the engine's MBean server ("jmx"
 * in its naming context, com.sap.engine.services.jndi.InitialContextFactoryImpl) holds the cluster node MBean of this
 * process (its system properties carry the process id jstartup.ownProcessId, as the engine's startup framework sets
 * it) and the node's request statistics; the engine then starts its services. Arguments: the cluster's and the
 * node's names. Each line of standard input "requests <n>" sets the node's request count.
 */
package example.sap;

import com.dorratra.introscope.api.sap.JmxServiceFrame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

public class SapEngineApp {

	public interface ClusterNodeMBean {
		Properties getSystemProperties();
	}

	public static class ClusterNode implements ClusterNodeMBean {
		public Properties getSystemProperties() {
			return System.getProperties();
		}
	}

	public interface RequestsMBean {
		int getRequestCount();
	}

	public static class Requests implements RequestsMBean {
		volatile int fRequestCount;

		public int getRequestCount() {
			return fRequestCount;
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
		System.setProperty("jstartup.ownProcessId", String.valueOf(ProcessHandle.current().pid()));
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(new ClusterNode(), new ObjectName("com.sap.default:j2eeType=SAP_J2EEClusterNode,name=" + args[1]
				+ ",SAP_J2EECluster=" + args[0]));
		Requests requests = new Requests();
		server.registerMBean(requests, new ObjectName("com.sap.default:j2eeType=SAP_HTTPStatistics,name=" + args[1]));
		new JmxServiceFrame().start((com.sap.engine.frame.ApplicationServiceContext) null);
		System.out.println("engine node " + args[1] + " started");

		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = lines.readLine()) != null;) {
			String[] work = line.trim().split("\\s+");
			if (work.length == 2 && work[0].equals("requests")) {
				requests.fRequestCount = Integer.parseInt(work[1]);
				System.out.println("requests " + requests.fRequestCount);
			}
		}
	}
}
