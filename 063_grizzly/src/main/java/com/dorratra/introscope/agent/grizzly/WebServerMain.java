package com.dorratra.introscope.agent.grizzly;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.server.Http2Server;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;

import org.glassfish.grizzly.http.server.HttpServer;

/**
 * Standalone entry point: Http2Server's no-argument defaults (localhost:8080, SSL stores in "../", passcode
 * "changeit"), where the service's settings (http.collector.port, .keyStorePath, .trustStorePath) given as system
 * properties don't replace them.
 */
public class WebServerMain
{
	/**
	 * Main method. Starts the web server and blocks the main thread.
	 */
	public static void main(String[] args) throws Exception
	{
		WebServerMain.initGrizzlyWebServer();
		WebServerMain.threadJoin();
	}

    public static void initGrizzlyWebServer() throws AgentNotAvailableException {
		// The collector reports through this process's agent (its profile: the com.dorratra.introscope.agentProfile setting)
		TransformerAdministrator.setTransformerRequired(false);
		IAgent agent = AgentShim.getAgent();
		ConnectionHolder.getInstance().setAgent(agent);
		ConnectionHolder.getInstance().setFeedback(agent.IAgent_getModuleFeedback());
		ConnectionHolder.getInstance().init();
		// Start the webserver
        final Http2Server http2Server = new Http2Server("localhost", Integer.getInteger(GrizzlyWebServerInitService.kServerPortPropertyKey, 8080));
        http2Server.setKeyStorePath(System.getProperty(GrizzlyWebServerInitService.kServerKeyStorePathPropertyKey, "../"));
        http2Server.setTrustStorePath(System.getProperty(GrizzlyWebServerInitService.kServerTrustStorePathPropertyKey, "../"));
        http2Server.makeWebServer();
        final HttpServer server = http2Server.getHttpServer();
        http2Server.startServer(server);

        Runtime.getRuntime().addShutdownHook(new Thread(newShutdownWatcherThreadGroup(), new Runnable() {

			@Override
            public void run() {
                server.shutdownNow();
            }
        }));
		System.out.println(String.format("Grizzly + Jersey app started with WADL available at "
				+ "%sapplication.wadl\n"
				+ " Press Ctrl+C to stop...", http2Server.getBasePath()));
    }

	public static void threadJoin() {
		try {
			// A thread joining itself never finishes, so this blocks until the thread is
			// interrupted. It then prints the trace and returns.
			Thread.currentThread().join();
		} catch (InterruptedException e) {
            e.printStackTrace();
        }
	}

    /**
     * Creates a daemon thread group for the server shutdown hook threads.
     */
    public static ThreadGroup newShutdownWatcherThreadGroup() {
        ThreadGroup threadGroup = new ThreadGroup("grizzly-server-shutdown");
        // A daemon ThreadGroup is destroyed when its last thread ends. This does not make its
        // threads daemon threads.
        threadGroup.setDaemon(true);
        return threadGroup;
    }
}
