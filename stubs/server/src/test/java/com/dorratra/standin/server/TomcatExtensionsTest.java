/*
 * The servlet extensions on their real host, embedded Tomcat, under the agent, against the stand-in.
 */
package com.dorratra.standin.server;

import static com.dorratra.standin.server.ExampleHost.await;
import static com.dorratra.standin.server.ExampleHost.get;
import static com.dorratra.standin.server.ExampleHost.total;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the example web application "/shop" (example.tomcat) in embedded Tomcat 7 (javax, Servlet 3.0) with the
 * servlet helper, header decorator, browser agent, HTTP correlation and Tomcat extensions and their directives, and
 * its Jakarta twin (example.tomcat10) in embedded Tomcat 10 with the servlet helper and browser agent extensions,
 * requests their pages once the agents report, and checks the responses and what reached the stand-in.
 */
public class TomcatExtensionsTest {

	private static final String kBrowser = "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0 Safari/537.36";

	private static final String kSnippet = "<script src=\"/shop/ba.js\"></script>";

	private static ServerStandIn sStandIn;

	private static ExampleHost sTomcat7;

	private static ExampleHost sTomcat10;

	private static String sAgent10;

	private static String sAgent7;

	private static String sShop7;

	private static final Map<String, Map<String, String>> sResponses = new HashMap<String, Map<String, String>>();

	@BeforeClass
	public static void startTomcat() throws Exception {
		sStandIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		Map<String, String> properties = new HashMap<String, String>();
		// the header decorator's payload in clear text
		properties.put("introscope.agent.decorator.security", "clear");
		// the browser agent's snippet for the shop's pages
		properties.put("introscope.agent.browseragent.autoInjectionEnabled", "true");
		properties.put("introscope.agent.browseragent.autoInjection.appID", "shop");
		properties.put("introscope.agent.browseragent.autoInjection.shop.includeURLsRegex", ".*/shop/page.*");
		properties.put("introscope.agent.browseragent.snippetString", kSnippet);
		sTomcat7 = new ExampleHost("Tomcat7Agent", sStandIn.getPort(), "tomcat7", "example.tomcat.TomcatApp",
				new String[] { "servlet.pbd", "servletheaderdecorator.pbd", "brtm.pbd", "httptracer.pbd", "tomcat.pbd" },
				properties);
		sTomcat10 = new ExampleHost("Tomcat10Agent", sStandIn.getPort(), "tomcat10", "example.tomcat10.Tomcat10App",
				new String[] { "servlet.pbd", "brtm.pbd" }, properties);
		sShop7 = "http://127.0.0.1:" + sTomcat7.awaitPort() + "/shop/";
		String shop10 = "http://127.0.0.1:" + sTomcat10.awaitPort() + "/shop/";
		sAgent7 = sTomcat7.awaitAgent(sStandIn.getStore());
		for (String page : new String[] { "menu", "call" }) {
			sResponses.put(page, get(sShop7 + page));
		}
		sResponses.put("page", get(sShop7 + "page", "User-Agent", kBrowser));
		sAgent10 = sTomcat10.awaitAgent(sStandIn.getStore());
		sResponses.put("jakarta page", get(shop10 + "page", "User-Agent", kBrowser));
	}

	@AfterClass
	public static void stop() {
		if (sTomcat7 != null) {
			sTomcat7.close();
		}
		if (sTomcat10 != null) {
			sTomcat10.close();
		}
		if (sStandIn != null) {
			sStandIn.close();
		}
	}

	/**
	 * 075/076: the servlet helpers read the request, so each servlet call is a frontend named by its application
	 * (the context) and URL.
	 */
	@Test(timeout = 180000)
	public void servletCallsAreFrontendsNamedByApplicationAndURL() throws Exception {
		AgentDataStore store = sStandIn.getStore();
		await("the shop's frontends", () -> total(store, sAgent7, "Frontends|Apps|shop|URLs|/shop/menu:Responses Per Interval") >= 1
				&& total(store, sAgent7, "Frontends|Apps|shop|URLs|/shop/page:Responses Per Interval") >= 1);
		assertEquals(1, total(store, sAgent7, "Frontends|Apps|shop|URLs|/shop/menu:Responses Per Interval"), 0);
		assertTrue(store.getMetric(sAgent7, "Frontends|Apps|shop|URLs|/shop/menu:Average Response Time (ms)") != null);
		// every helper class that ServletHelperFactory names is injected
		assertEquals(0, sTomcat7.count("Failed to load helper class bytes"));
	}

	/**
	 * 075: the Jakarta servlet helper reads the Jakarta request the same way.
	 */
	@Test(timeout = 180000)
	public void jakartaServletCallsAreFrontendsNamedByApplicationAndURL() throws Exception {
		AgentDataStore store = sStandIn.getStore();
		await("the Jakarta shop's frontend", () -> total(store, sAgent10, "Frontends|Apps|shop|URLs|/shop/page:Responses Per Interval") >= 1);
		assertEquals(1, total(store, sAgent10, "Frontends|Apps|shop|URLs|/shop/page:Responses Per Interval"), 0);
		assertEquals(0, sTomcat10.count("Failed to load helper class bytes"));
	}

	/**
	 * 077/078: the response carries the correlation GUID and the servlet's data in the decorator's headers.
	 */
	@Test
	public void responsesCarryTheDecoratorHeaders() {
		Map<String, String> menu = sResponses.get("menu");
		assertTrue(menu.toString(), menu.get("x-wily-info").matches("0=[0-9A-F]{32}"));
		String servlet = menu.get("x-wily-servlet");
		assertTrue(servlet, servlet.contains("2=Tomcat7Agent;3=ShopServlets%24MenuServlet;4="));
		assertFalse(servlet.equals(sResponses.get("page").get("x-wily-servlet")));
	}

	/**
	 * 053: the browser agent's snippet is injected into the head of the HTML page, once, and into no other response.
	 */
	@Test
	public void theSnippetIsInjectedIntoTheHtmlPage() {
		String page = sResponses.get("page").get("");
		assertTrue(page, page.startsWith("<html><head>" + kSnippet + "<title>Shop</title>"));
		assertEquals(page, page.indexOf("<html>"), page.lastIndexOf("<html>"));
		assertFalse(sResponses.get("menu").get("").contains("<script"));
	}

	/**
	 * 053: the Jakarta response wrapper injects the snippet the same way.
	 */
	@Test
	public void theSnippetIsInjectedIntoTheJakartaHtmlPage() {
		String page = sResponses.get("jakarta page").get("");
		assertTrue(page, page.startsWith("<html><head>" + kSnippet + "<title>Shop</title>"));
		assertEquals(page, page.indexOf("<html>"), page.lastIndexOf("<html>"));
	}

	/**
	 * 131: the shop's call to another servlet over an HttpURLConnection carries the correlation header.
	 */
	@Test
	public void aServletsUrlConnectionCarriesTheCorrelationHeader() {
		String call = sResponses.get("call").get("");
		assertTrue(call, call.matches("echo: CorID=[0-9A-F]{32},.+"));
	}

	/**
	 * 097: the connector's thread pool, named as the connector names it, and the DBCP pool, named by its database URL.
	 */
	@Test(timeout = 180000)
	public void theThreadPoolAndTheConnectionPoolAreGauged() throws Exception {
		AgentDataStore store = sStandIn.getStore();
		// the connector on port 0 names its endpoint "http-bio-127.0.0.1-auto-1"
		String pool = "Tomcat|ThreadPool|http-bio-127.0.0.1-auto-1";
		await("the pools' gauges", () -> store.getMetric(sAgent7, pool + ":getCurrentThreadsBusy") != null
				&& store.getMetric(sAgent7, "Tomcat|DBCP|jdbc_h2_mem_menu:Idle Connections") != null);
		assertTrue(store.getMetric(sAgent7, pool + ":getCurrentThreadCount").getMaximum() >= 1);
		// the menu's connection is back in the pool
		assertEquals(1, store.getMetric(sAgent7, "Tomcat|DBCP|jdbc_h2_mem_menu:Idle Connections").getMaximum(), 0);
	}
}
