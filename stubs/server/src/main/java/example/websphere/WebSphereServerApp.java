/*
 * Stand-in for a WebSphere application server process (the host of the agent's WebSphere hook, 065's
 * com.dorratra.introscope.api.websphere.IntroscopeCustomService, configured as a custom service of the server): the
 * server's admin service works on the JDK's platform MBean server, where the server's own MBean
 * (WebSphere:type=Server,...) and a web application's session manager MBean stand. As it starts, the server hands
 * its admin service to AdminServiceFactory, initializes its custom services and then announces that it runs (the
 * J2EE running state). Arguments: the cell, node and process names. Each line of standard input "sessions <n>" sets
 * the session manager's live sessions.
 */
package example.websphere;

import com.dorratra.introscope.api.websphere.IntroscopeCustomService;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.NotificationConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class WebSphereServerApp implements AdminService {

	public interface ServerMBean {
		String getState();
	}

	/** The server's MBean: it announces the server's state changes. */
	public static class Server extends NotificationBroadcasterSupport implements ServerMBean {
		volatile String fState = "STARTING";
		private long fSequence;

		public String getState() {
			return fState;
		}

		void running(ObjectName name) {
			fState = "STARTED";
			sendNotification(new Notification(NotificationConstants.TYPE_J2EE_STATE_RUNNING, name, ++fSequence));
		}
	}

	public interface SessionManagerMBean {
		int getLiveCount();
	}

	public static class SessionManager implements SessionManagerMBean {
		volatile int fLiveCount;

		public int getLiveCount() {
			return fLiveCount;
		}
	}

	private final MBeanServer fServer = ManagementFactory.getPlatformMBeanServer();
	private final String fCell;
	private final String fProcess;

	WebSphereServerApp(String cell, String process) {
		fCell = cell;
		fProcess = process;
	}

	public void addNotificationListenerExtended(ObjectName name, NotificationListener listener, NotificationFilter filter,
			Object handback) throws InstanceNotFoundException {
		for (ObjectName mbean : fServer.queryNames(name, null)) {
			fServer.addNotificationListener(mbean, listener, filter, handback);
		}
	}

	public String getCellName() {
		return fCell;
	}

	public String getProcessName() {
		return fProcess;
	}

	public static void main(String[] args) throws Exception {
		WebSphereServerApp adminService = new WebSphereServerApp(args[0], args[2]);
		AdminServiceFactory.initialize(adminService);
		Server server = new Server();
		ObjectName serverName = new ObjectName("WebSphere:type=Server,cell=" + args[0] + ",node=" + args[1] + ",process=" + args[2]);
		adminService.fServer.registerMBean(server, serverName);
		SessionManager sessions = new SessionManager();
		adminService.fServer.registerMBean(sessions,
				new ObjectName("WebSphere:type=SessionManager,name=shop,node=" + args[1] + ",process=" + args[2]));
		new IntroscopeCustomService().initialize(new Properties());
		server.running(serverName);
		System.out.println("server " + args[2] + " " + server.getState());

		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = lines.readLine()) != null;) {
			String[] work = line.trim().split("\\s+");
			if (work.length == 2 && work[0].equals("sessions")) {
				sessions.fLiveCount = Integer.parseInt(work[1]);
				System.out.println("sessions " + sessions.fLiveCount);
			}
		}
	}
}
