/*
 * Stand-in for an application that has the agent's JMX polling client poll MBeans (the host of JMX polling):
 * it registers an example MBean (example:type=Orders) on the JDK's platform MBean server and publishes that server
 * through an RMI connector on loopback, then has the polling client (com.ca.apm.agent.jmxclient, in the agent) poll it
 * as the module file given as the first argument (YAML) says: locally (port 0) and remotely (the RMI port). Each line
 * of standard input "orders <n>" sets the MBean's order count.
 */
package example.monitoring;

import com.ca.apm.agent.jmxclient.api.JmxConnectionInfo;
import com.ca.apm.agent.jmxclient.api.JmxMetricInfo;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.SimpleJmxPollingClientImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class JmxPollingApp {

	public interface OrdersMBean {
		int getCount();
	}

	public static class Orders implements OrdersMBean {
		volatile int fCount;

		public int getCount() {
			return fCount;
		}
	}

	public static void main(String[] args) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Orders orders = new Orders();
		server.registerMBean(orders, new ObjectName("example:type=Orders"));
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		LocateRegistry.createRegistry(port);
		JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), null, server).start();
		System.out.println("rmi " + port);

		Set<JmxNodeInfo> nodes = new HashSet<JmxNodeInfo>();
		nodes.add(node("Local", "localhost", 0, args[0]));
		nodes.add(node("Remote", "127.0.0.1", port, args[0]));
		new SimpleJmxPollingClientImpl(false).poll(nodes);

		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = lines.readLine()) != null;) {
			String[] work = line.trim().split("\\s+");
			if (work.length == 2 && work[0].equals("orders")) {
				orders.fCount = Integer.parseInt(work[1]);
				System.out.println("orders " + orders.fCount);
			}
		}
	}

	private static JmxNodeInfo node(String name, String host, int port, String module) {
		JmxMetricInfo metrics = new JmxMetricInfo("JMX|" + name, "example:*", "");
		metrics.setConfigModulePaths(new String[] { module });
		metrics.setPollingInterval(1);
		return new JmxNodeInfo(name, JmxConnectionInfo.newInstance(host, port), metrics);
	}
}
