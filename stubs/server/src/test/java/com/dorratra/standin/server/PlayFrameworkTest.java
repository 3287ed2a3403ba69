/*
 * The Play / Akka HTTP extension (070-072) on its real host (Play 2.8 on Akka HTTP) under the agent,
 * against the stand-in.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.ExampleHost.await;
import static com.dorratra.standin.server.ExampleHost.get;
import static com.dorratra.standin.server.ExampleHost.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

import java.util.Collections;

/**
 * Runs the example application example.play (a Play application started as in production, its root folder "shop")
 * with the Play extension's directives (play.pbd) and checks what reached the stand-in.
 */
public class PlayFrameworkTest {

	/**
	 * Each request that Play runs as an action is a frontend named by the application's root folder and the URL; the
	 * delayed page's frontend ends when its result becomes the response, after the pause. A page fetched through Play
	 * WS is a backend named by the formatter from the request's URI. The result of each action is a fragment named by
	 * the action's own frontend.
	 */
	@Test(timeout = 180000)
	public void playActionsAreFrontendsOfTheApplicationThatEndWithTheResult() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ExampleHost play = new ExampleHost("PlayAgent", standIn.getPort(), "play", "example.play.PlayApp",
				new String[] { "play.pbd" }, Collections.<String, String>emptyMap())) {
			int port = play.awaitPort();
			String shop = "http://127.0.0.1:" + port + "/shop/";
			assertEquals("done", get(shop + "async").get(""));
			assertTrue(get(shop + "page").get("").contains("<h1>Shop</h1>"));
			assertEquals("page 200", get(shop + "remote").get(""));
			AgentDataStore store = standIn.getStore();
			String agent = play.awaitAgent(store);
			String frontends = "Frontends|Apps|shop|URLs|/shop/";
			await("the Play application's frontends", () -> total(store, agent, frontends + "page:Responses Per Interval") >= 1
					&& total(store, agent, frontends + "async:Responses Per Interval") >= 1);
			assertEquals(1, total(store, agent, frontends + "async:Responses Per Interval"), 0);
			assertTrue(store.getMetric(agent, frontends + "async:Average Response Time (ms)").getMaximum() >= 300);
			String fragments = "Fragments|Apps|shop|URLs|/shop/";
			await("the page's result fragments", () -> total(store, agent, fragments + "page|Play|Result:Responses Per Interval") >= 1);
			assertEquals(1, total(store, agent, fragments + "async|Play|Result:Responses Per Interval"), 0);
			String backend = "Backends|WebService at http_//127.0.0.1_" + port;
			await("the Play WS backend", () -> total(store, agent, backend + ":Responses Per Interval") >= 1);
		} finally {
			standIn.close();
		}
	}
}
