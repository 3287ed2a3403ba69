/*
 * The application map's agent side (issue 15) against the server's stand-in.
 */
package com.dorratra.standin.server;

import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example web application (example.tomcat.TomcatApp on Tomcat 7) runs with the agent, the app map extension
 * (AppMap.jar: AppMapService, the oracle of AppMapOracleFactory, appmap.pbd) and the app map enabled: once connected,
 * the agent's app map oracle sends the agent's environment edge (its identifiers, between the environment owner's head
 * and tail vertices) through IAppMapAgentService to the stand-in; a request to the menu servlet, which queries the
 * database, gives the edge from the servlet's frontend vertex to the query's backend vertex.
 */
public class AppMapTest {

	/**
	 * @return the profile settings that enable the app map (method-class vertices, application owners)
	 */
	static Map<String, String> appMapProfile() {
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("introscope.agent.appmap.enabled", "true");
		profile.put("introscope.agent.appmap.levels.enabled", "MethodClass");
		profile.put("introscope.agent.appmap.owners.enabled", "Application");
		return profile;
	}

	/**
	 * Requests the example application's menu (its servlet queries the database) once the agent connected.
	 *
	 * @return the agent's name in the store
	 */
	static String requestMenu(ExampleHost tomcat, AgentDataStore store) throws Exception {
		int port = tomcat.awaitPort();
		String agent = tomcat.awaitAgent(store);
		ExampleHost.get("http://127.0.0.1:" + port + "/shop/menu");
		return agent;
	}

	@Test(timeout = 180000)
	public void theAgentSendsTheEnvironmentEdgeAndTheFrontendToBackendEdge() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ExampleHost tomcat = new ExampleHost("AppMapAgent", standIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				new String[] { "servlet.pbd", "appmap.pbd" }, appMapProfile())) {
			AgentDataStore store = standIn.getStore();
			String agent = requestMenu(tomcat, store);
			ExampleHost.await("the environment edge and the menu servlet's edge to its query", () -> {
				boolean environment = false;
				boolean query = false;
				for (Object data : store.getAppMapData(agent, "edges")) {
					if (data instanceof IAppMapEdge) {
						IAppMapEdge edge = (IAppMapEdge) data;
						String tail = edge.getTailNode().getLabel();
						String head = edge.getHeadNode().getLabel();
						environment |= "ENVIRONMENT_IDENTIFIERS_HEAD".equals(tail) && "ENVIRONMENT_IDENTIFIERS_TAIL".equals(head);
						query |= "ShopServlets$MenuServlet|service".equals(tail) && head.endsWith("Statement|executeQuery");
					}
				}
				return environment && query;
			});
		} finally {
			standIn.close();
		}
	}
}
