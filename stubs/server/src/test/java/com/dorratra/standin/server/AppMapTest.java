/*
 * The application map's agent side against the server's stand-in.
 */
package com.dorratra.standin.server;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.impl.AAppMapEdge;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The example web application (example.tomcat.TomcatApp on Tomcat 7) runs with the agent, the app map extension
 * (AppMap.jar: AppMapService, the oracle of AppMapOracleFactory, appmap.pbd), the business transactions of HTTP
 * requests (biztrxhttp.pbd; the stand-in defines "Shop|Browse Menu|Menu Page" for the path /shop/menu) and the app map
 * enabled with its intermediate nodes: once connected, the agent's app map oracle sends the agent's environment edge
 * (its identifiers, between the environment owner's head and tail vertices) through IAppMapAgentService to the
 * stand-in; a request to the menu servlet, which queries the database, gives the edges from the servlet's frontend
 * vertex to its traced component (its Menu's list) and from that to the query's backend vertex, owned by the
 * servlet's application and by the request's business transaction component, whose edges start at the request's
 * client (an External vertex: the business transaction in the business map).
 */
public class AppMapTest {

	static final String kMenuTransaction = "Shop|Browse Menu|Menu Page";

	/**
	 * @return the profile settings that enable the app map (method-class vertices with the intermediate ones,
	 *         application and business transaction owners)
	 */
	static Map<String, String> appMapProfile() {
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("introscope.agent.appmap.enabled", "true");
		profile.put("introscope.agent.appmap.intermediateNodes.enabled", "true");
		profile.put("introscope.agent.appmap.levels.enabled", "MethodClass");
		profile.put("introscope.agent.appmap.owners.enabled", "Application,BusinessTransactionComponent");
		return profile;
	}

	/**
	 * @return the directives: the business transactions before the servlets', then the app map's
	 */
	static String[] appMapDirectives() {
		return new String[] { "biztrxhttp.pbd", "servlet.pbd", "appmap.pbd" };
	}

	/**
	 * @return a stand-in that defines the menu's business transaction
	 */
	static ServerStandIn standIn() throws Exception {
		System.setProperty("standin.bizdef.transactions", kMenuTransaction + "=URL:Path:/shop/menu*");
		try {
			return new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		} finally {
			System.clearProperty("standin.bizdef.transactions");
		}
	}

	@Test(timeout = 180000)
	public void theAgentSendsTheEnvironmentEdgeAndTheEdgesThroughTheServletsComponent() throws Exception {
		ServerStandIn standIn = standIn();
		try (ExampleHost tomcat = new ExampleHost("AppMapAgent", standIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				appMapDirectives(), appMapProfile())) {
			awaitMapEdges(tomcat, standIn.getStore());
		} finally {
			standIn.close();
		}
	}

	/**
	 * Requests the menu until the agent sent the environment edge and the menu servlet's edges to its component and
	 * query, owned by its application and its business transaction (the business definitions reach the agent after
	 * it connected).
	 *
	 * @return the agent's name in the store
	 */
	static String awaitMapEdges(ExampleHost tomcat, AgentDataStore store) throws Exception {
		String menu = "http://127.0.0.1:" + tomcat.awaitPort() + "/shop/menu";
		String agent = tomcat.awaitAgent(store);
		try {
			ExampleHost.await("the environment edge and the menu servlet's edges to its component and query", () -> {
				try {
					ExampleHost.get(menu);
					Thread.sleep(1000);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				boolean environment = false;
				boolean component = false;
				boolean query = false;
				boolean transaction = false;
				for (Object data : store.getAppMapData(agent, "edges")) {
					if (data instanceof IAppMapEdge) {
						IAppMapEdge edge = (IAppMapEdge) data;
						String tail = edge.getTailNode().getLabel();
						String head = edge.getHeadNode().getLabel();
						boolean application = AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application.equals(edge.getOwnerType());
						environment |= "ENVIRONMENT_IDENTIFIERS_HEAD".equals(tail) && "ENVIRONMENT_IDENTIFIERS_TAIL".equals(head);
						component |= application && "ShopServlets$MenuServlet|service".equals(tail) && "ShopServlets$Menu|list".equals(head);
						query |= application && "ShopServlets$Menu|list".equals(tail) && head.endsWith("Statement|executeQuery");
						transaction |= AAppMapEdge.OutOfTheBoxAppMapOwnerType.BusinessTransactionComponent.equals(edge.getOwnerType())
								&& ("Business Segment|" + kMenuTransaction).equals(edge.getOwnerName()) && "HTTP Client".equals(tail)
								&& "ShopServlets$MenuServlet|service".equals(head);
					}
				}
				return environment && component && query && transaction;
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", among " + store.getAppMapData(agent, "edges").stream().filter(data -> data instanceof IAppMapEdge)
					.map(data -> ((IAppMapEdge) data).getOwnerName() + ": " + ((IAppMapEdge) data).getTailNode().getLabel() + " -> "
							+ ((IAppMapEdge) data).getHeadNode().getLabel()).collect(Collectors.toList()));
		}
		return agent;
	}
}
