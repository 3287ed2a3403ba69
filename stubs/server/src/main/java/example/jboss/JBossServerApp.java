/*
 * Stand-in for a JBoss application server process (the host of the agent's JBoss hook, 065's
 * com.dorratra.introscope.api.jboss.JmxCustomService, deployed as a JBoss service): the server's MBean server is the
 * JDK's platform MBean server, on which a web application's session manager MBean stands under JBoss' ObjectName
 * (jboss.web:type=Manager,path=/shop,host=localhost); the server then starts the deployed service as its service
 * controller would. Each line of standard input "sessions <n>" sets the manager's active sessions.
 */
package example.jboss;

import com.dorratra.introscope.api.jboss.JmxCustomService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JBossServerApp {

	public interface ManagerMBean {
		int getActiveSessions();
	}

	public static class Manager implements ManagerMBean {
		volatile int fActiveSessions;

		public int getActiveSessions() {
			return fActiveSessions;
		}
	}

	public static void main(String[] args) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Manager manager = new Manager();
		server.registerMBean(manager, new ObjectName("jboss.web:type=Manager,path=/shop,host=localhost"));
		JmxCustomService service = new JmxCustomService();
		server.registerMBean(service, new ObjectName("jboss.system:service=IntroscopeJMX"));
		service.start();
		System.out.println("started " + service.getName());

		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = lines.readLine()) != null;) {
			String[] work = line.trim().split("\\s+");
			if (work.length == 2 && work[0].equals("sessions")) {
				manager.fActiveSessions = Integer.parseInt(work[1]);
				System.out.println("sessions " + manager.fActiveSessions);
			}
		}
	}
}
