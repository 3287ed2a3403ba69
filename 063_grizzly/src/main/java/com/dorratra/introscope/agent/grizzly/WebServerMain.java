package com.dorratra.introscope.agent.grizzly;

import com.dorratra.introscope.agent.grizzly.server.Http2Server;

import org.glassfish.grizzly.http.server.HttpServer;

/**
 * Standalone entry point that uses Http2Server's no-argument constructor instead of agent
 * properties.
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

    public static void initGrizzlyWebServer() {
		// Start the webserver
        final Http2Server http2Server = new Http2Server();
        http2Server.makeWebServer();
        final HttpServer server = http2Server.getHttpServer();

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
