/*
 * The console's dependency metric viewers (116, most critical and most dependent operations, indirectly)
 * on the dependency map that the server's stand-in makes of the example application's application map edges.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The example web application runs on Tomcat with the agent and its application map (as AppMapTest runs it), and a
 * directive file that also reports the menu servlet under "WebServices" (the node the viewers are shown for): a
 * request to the menu servlet, which queries the database, gives the application map edge from the servlet to the
 * query, of which the stand-in makes its dependency map. The console shows, on the agent's WebServices node, "Most
 * Critical (Indirect)": the query's statements, which the servlet depends on, and "Most Dependent (Indirect)": the
 * servlet, which depends on each of them.
 */
public class DependencyViewerTest {

	@Test(timeout = 300000)
	public void theConsoleShowsTheOperationsMostDependedOnAndMostDependent() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("introscope.agent.appmap.enabled", "true");
		profile.put("introscope.agent.appmap.levels.enabled", "MethodClass");
		profile.put("introscope.agent.appmap.owners.enabled", "Application");
		File webServices = File.createTempFile("webservices-node", ".pbd");
		Files.write(webServices.toPath(), "TraceOneMethodOfClass: example.tomcat.ShopServlets$MenuServlet doGet BlamePointTracer \"WebServices|Shop|menu\"\n"
				.getBytes(StandardCharsets.UTF_8));
		try (ExampleHost tomcat = new ExampleHost("DependencyAgent", standIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				new String[] { "servlet.pbd", "appmap.pbd", webServices.getAbsolutePath() }, profile)) {
			AgentDataStore store = standIn.getStore();
			int port = tomcat.awaitPort();
			String agent = tomcat.awaitAgent(store);
			ExampleHost.get("http://127.0.0.1:" + port + "/shop/menu");
			ExampleHost.await("the menu servlet's edge to its query", () -> store.getAppMapData(agent, "edges").stream()
					.anyMatch(data -> data instanceof IAppMapEdge && ((IAppMapEdge) data).getHeadNode().getLabel().endsWith("Statement|executeQuery")));
			try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
				assertFalse(console.await("menu New Investigator Window", line -> line.startsWith("clicked"), 60000).isEmpty());
				console.await("tree", row -> row.endsWith("|DependencyAgent|WebServices]"), 60000);
				console.answer("tab Investigator Agents Tab");
				console.answer("select DependencyAgent|WebServices");
				assertFalse(console.await("tab Most Critical (Indirect)", line -> line.startsWith("tab "), 30000).isEmpty());
				List<String> rows = console.await("tables", row -> row.endsWith("Statement|executeQuery = 1]"), 60000);
				console.answer("shot /tmp/dependency.png");
				// the servlet depends on each of the query's statements (the environment's edge is no call)
				assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("row [SuperDomain|" + agent + "|") && row.endsWith("Statement|executeQuery = 1]")));
				assertFalse(rows.toString(), rows.stream().anyMatch(row -> row.contains("ENVIRONMENT")));
				long queries = store.getAppMapData(agent, "edges").stream().filter(data -> data instanceof IAppMapEdge)
						.flatMap(data -> Stream.of(((IAppMapEdge) data).getTailNode().getLabel(), ((IAppMapEdge) data).getHeadNode().getLabel()))
						.filter(label -> label.endsWith("Statement|executeQuery")).distinct().count();
				console.answer("tab Most Dependent (Indirect)");
				String servlet = "row [SuperDomain|" + agent + "|ShopServlets$MenuServlet|service = " + queries + "]";
				assertTrue(servlet, console.await("tables", row -> row.equals(servlet), 60000).contains(servlet));
			}
		} finally {
			webServices.delete();
			standIn.close();
		}
	}
}
