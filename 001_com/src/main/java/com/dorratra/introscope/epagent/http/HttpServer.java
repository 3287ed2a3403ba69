package com.dorratra.introscope.epagent.http;

import com.dorratra.introscope.epagent.AgentAccessor;
import com.dorratra.introscope.epagent.HttpAgentOps;
import com.dorratra.introscope.epagent.IPluginProcessor;
import com.dorratra.introscope.epagent.IllegalConfigurationException;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.MetricClampExceededException;

import java.util.EnumSet;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Simple embedded HTTP server implementation used to provide an HTTP API for the agent.
 */
public class HttpServer
{
    private boolean running = false;
    private int port;
    private int minThreads, maxThreads, maxQueued, maxIdleTimeMs, maxIdleTime, acceptQueueSize;
    private Server server;
    private ServletContextHandler handler;
	private static HttpAgentOps agentAccessor = new AgentAccessor();
    private static HttpServer self;

	/**
	 * Sets up the http server to run on the specified port.
	 * 
	 * @param processor the plugin processor; the servlets reach it through the agent accessor
	 * @param inport the port on which to run the http server 
     */
    public HttpServer( IPluginProcessor processor, int inport, int minThreads, int maxThreads, int maxQueued, int maxIdleTimeMs,
                       int maxIdleTime, int acceptQueueSize ) throws IllegalConfigurationException
    {
        port = inport;
        this.minThreads = minThreads; this.maxThreads = maxThreads; this.maxQueued = maxQueued;
        this.maxIdleTimeMs = maxIdleTimeMs; this.maxIdleTime = maxIdleTime; this.acceptQueueSize = acceptQueueSize;

		// create all the metrics we want at startup
        createSupportabilityMetrics();

        // remember the most recently created instance
        self = this;
    }

	/**
	 *  Start the embedded Jetty server
     */
    public void start()
    {
        try {
			server = new Server();
			handler = new ServletContextHandler(server, "/", true, false);
			handler.addFilter(new FilterHolder(ServletFilter.class), "/*",
					EnumSet.of(DispatcherType.REQUEST));
			ServletHolder legacyHolder = new ServletHolder(LegacyServlet.class);
			handler.addServlet(legacyHolder, "/");
			ServletHolder metricHolder = new ServletHolder(MetricServlet.class);
			handler.addServlet(metricHolder, "/apm/metricFeed");
			ServletHolder healthHolder = new ServletHolder(HealthServlet.class);
			handler.addServlet(healthHolder, "/apm/healthz");
			setupConnector();
            server.start();
            running = true;
        }
        catch( Exception e ) {
            agentAccessor.logError("jetty start fail", e);
        }
    }

    private void setupConnector() {
        QueuedThreadPool tp = new QueuedThreadPool();
        tp.setMinThreads(minThreads);
        tp.setMaxThreads(maxThreads);
        tp.setMaxQueued(maxQueued);
        tp.setMaxIdleTimeMs( maxIdleTimeMs );
        /* A connector for serving HTTP */
        SelectChannelConnector c = new SelectChannelConnector();
        c.setMaxIdleTime( maxIdleTime );
        c.setAcceptQueueSize( acceptQueueSize );
        c.setPort(port);
        c.setHost(null);
        c.setThreadPool(tp);
        server.setConnectors(new Connector[] { c });
    }

    /**
	 * Record a metric name + type + value pair
	 *
	 * @param name the metric to be updated
	 * @param type corresponding type of the metric to be updated
	 * @param value the new value of the metric being updated
	 */
    static void recordMetric(String name, String type, String value ) throws
    IllegalMetricNameException, IllegalMetricTypeException, IllegalValueException,
    MetricClampExceededException {
    	agentAccessor.recordMetric(name, type, value);
    }

    /**
	 * Create any supportability metrics that should exist for this agent.
     */
    static void createSupportabilityMetrics() throws IllegalConfigurationException
    {
		agentAccessor.createSupportabilityMetrics();
    }

	/**
	 * Record metrics for a hit
	 *
	 * @param elapsedTimeInMillis the elapsed time of the request (has already occurred) in milliseconds
	 */
	static void recordHit( final long elapsedTimeInMillis )
	{
		agentAccessor.recordHit( elapsedTimeInMillis );
	}

    static void startRequest() {
		agentAccessor.startHttpRequest();
    }
    
	/**
	 * Record metrics for a hit whose starttime we previously noted.
     */
	static void endRequest()
	{
		agentAccessor.endHttpRequest();
	}

    static String[] getHostProcessAgent() {
		return agentAccessor.getHostProcessAgent();
    }

    static void recordTrace(String source, String payload) {
		agentAccessor.recordTrace(source, payload);
    }

    public static void logError(String msg, Exception e) {
		agentAccessor.logError(msg, e);
    }
}
