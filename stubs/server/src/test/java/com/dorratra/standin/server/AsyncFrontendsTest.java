/*
 * The asynchronous web extensions (Undertow, Spring WebFlux / Reactor Netty) on their real hosts under
 * the agent, against the stand-in; and the cross-process correlation between a caller's agent and the
 * Undertow application's.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.ExampleHost.await;
import static com.dorratra.standin.server.ExampleHost.get;
import static com.dorratra.standin.server.ExampleHost.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs the example applications example.undertow (undertow-core) with the Undertow extension's directives
 * (undertow.pbd) and example.webflux (reactor-netty-http) with the WebFlux extension's (webflux.pbd), and beside
 * them the HTTP clients' example (example.backends.HttpClientsApp) with the HTTP backends' directives
 * (httpbackends.pbd) calling the Undertow application; checks what reached the stand-in.
 */
public class AsyncFrontendsTest {

	private static final String kFrontends = "Frontends|Apps|rootContext|URLs|/shop/";

	private static ServerStandIn sStandIn;

	private static ExampleHost sUndertow;

	private static ExampleHost sReactorNetty;

	private static AgentRun sCaller;

	private static String sShop;

	private static String sAgent;

	@BeforeClass
	public static void start() throws Exception {
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		sUndertow = new ExampleHost("UndertowAgent", sStandIn.getPort(), "undertow", "example.undertow.UndertowApp",
				new String[] { "undertow.pbd" }, Collections.<String, String>emptyMap());
		sReactorNetty = new ExampleHost("ReactorNettyAgent", sStandIn.getPort(), "webflux", "example.webflux.ReactorNettyApp",
				new String[] { "webflux.pbd" }, Collections.<String, String>emptyMap());
		String base = "http://127.0.0.1:" + sUndertow.awaitPort();
		sShop = base + "/shop/";
		sCaller = new AgentRun("CallerAgent", sStandIn.getPort(), new String[] { "httpbackends.pbd" },
				new String[] { "-Dintroscope.agent.extraexports=java.base/sun.net.www.protocol.http" },
				"example.backends.HttpClientsApp", base);
		sAgent = sUndertow.awaitAgent(sStandIn.getStore());
		AgentRun.awaitAgent(sStandIn.getStore(), "CallerAgent");
	}

	@AfterClass
	public static void stop() {
		if (sCaller != null) {
			sCaller.close();
		}
		if (sUndertow != null) {
			sUndertow.close();
		}
		if (sReactorNetty != null) {
			sReactorNetty.close();
		}
		if (sStandIn != null) {
			sStandIn.close();
		}
	}

	/**
	 * 095: each exchange is a frontend named by its URL; the dispatched exchange's frontend ends when its response
	 * is sent, on the worker thread, after the worker's pause, not when the I/O thread's handler returns.
	 */
	@Test(timeout = 180000)
	public void undertowExchangesAreFrontendsThatEndWithTheResponse() throws Exception {
		checkFrontends(sUndertow, sShop);
	}

	/**
	 * 080: each request to Reactor Netty's server is a frontend named by its URL; the delayed response's frontend
	 * ends when the response completes, after the pause, not when the request has been read.
	 */
	@Test(timeout = 180000)
	public void reactorNettyRequestsAreFrontendsThatEndWithTheResponse() throws Exception {
		checkFrontends(sReactorNetty, "http://127.0.0.1:" + sReactorNetty.awaitPort() + "/shop/");
	}

	private static void checkFrontends(ExampleHost host, String shop) throws Exception {
		assertEquals("done", get(shop + "async").get(""));
		assertTrue(get(shop + "page").get("").contains("<h1>Shop</h1>"));
		AgentDataStore store = sStandIn.getStore();
		String agent = host.awaitAgent(store);
		await(agent + "'s frontends", () -> total(store, agent, kFrontends + "page:Responses Per Interval") >= 1
				&& total(store, agent, kFrontends + "async:Responses Per Interval") >= 1);
		assertEquals(1, total(store, agent, kFrontends + "async:Responses Per Interval"), 0);
		assertTrue(store.getMetric(agent, kFrontends + "async:Average Response Time (ms)").getMaximum() >= 300);
		assertTrue(store.getMetric(agent, kFrontends + "page:Average Response Time (ms)").getMaximum() < 300);
	}

	/**
	 * The caller's HttpURLConnection call carries the correlation header, so the Undertow application's
	 * trace of the page names the caller's transaction and component as its caller; a request without the header
	 * has no caller.
	 */
	@Test(timeout = 180000)
	public void theCalledJvmsTraceNamesTheCaller() throws Exception {
		AgentDataStore store = sStandIn.getStore();
		assertTrue(store.updateTransactionTraceFilter(sAgent, new ThresholdTransactionTraceFilter(0), true));
		// the filter reaches the agent on its own: pages without the header until one is traced
		await("a trace of the page", () -> {
			try {
				get(sShop + "page");
				Thread.sleep(1000);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return !traces(store, "page").isEmpty();
		});
		sCaller.send("urlconnection /shop/page");
		await("the called page", () -> sCaller.count("urlconnection /shop/page: 200") == 1);
		await("the called page's trace", () -> traces(store, "page").stream()
				.anyMatch(trace -> trace.getParameterValue("CallerTxnTraceId") != null));
		List<TransactionComponentData> called = traces(store, "page").stream()
				.filter(trace -> trace.getParameterValue("CallerTxnTraceId") != null).collect(Collectors.toList());
		assertEquals(1, called.size());
		String caller = called.get(0).getParameterValue("CallerTxnTraceId");
		assertFalse(caller.equals(called.get(0).getParameterValue("TxnTraceId")));
		assertTrue(called.get(0).getParameters().toString(), called.get(0).getParameterValue("Caller Component ID") != null);
	}

	private static List<TransactionComponentData> traces(AgentDataStore store, String page) {
		return store.getTransactions(sAgent).stream().filter(trace -> trace.getResource().equals(kFrontends + page))
				.collect(Collectors.toList());
	}
}
