/*
 * Builds and runs an embedded Grizzly HTTP server that serves Jersey resources from the controller
 * package, optionally over TLS and HTTP/2, with APM probes attached. Callers set options through
 * the setters and then call makeWebServer or createServer. That step creates the server unstarted,
 * tunes the transport of its "grizzly" listener, registers the probes and stores the server in
 * httpServer. Only after that may addHttpHandler and startServer run. The base URI is fixed on
 * first use, so host, port and SSL choices must be settled before the server is created.
 */
package com.dorratra.introscope.agent.grizzly.server;

import com.dorratra.introscope.agent.grizzly.collector.ConnectionHolder;
import com.dorratra.introscope.agent.grizzly.monitoring.ApmGrizzlyHttpProbe;
import com.dorratra.introscope.agent.grizzly.monitoring.ApmGrizzlyMemoryProbe;
import com.dorratra.introscope.agent.grizzly.monitoring.ApmGrizzlyThreadPoolProbe;
import com.dorratra.introscope.agent.grizzly.monitoring.ApmGrizzlyWebServerProbe;
import com.dorratra.introscope.agent.grizzly.monitoring.ApmMetrics;

import java.io.IOException;
import java.net.URI;

import org.glassfish.grizzly.http.HttpProbe;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.HttpServerProbe;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.http2.Http2AddOn;
import org.glassfish.grizzly.http2.Http2Configuration;
import org.glassfish.grizzly.memory.MemoryProbe;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.grizzly.threadpool.ThreadPoolProbe;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Grizzly Http2 Server 
 * 
 */
public class Http2Server {
    
    public static final String PROTOCOL_HTTPS = "https://";
    public static final String PROTOCOL_HTTP = "http://";

    /**
     * Set only by createServer and null until then; addHttpHandler reads it without a null check.
     */
    private HttpServer httpServer;

    private String hostName;
    private String port;
    private String basePath;
    /**
     * Last path segment of the base URI; with the defaults getBasePath yields scheme https, host
     * localhost, port 8080 and path /apmia/.
     */
    private String rootContext = "apmia";

    /**
     * Passed to ServerSSLConfig only when sslEnabled is true; a null or empty value is skipped
     * there, so the SSL context configurator keeps its own setting.
     */
    private String keyStorePath = "../";
    private String keyStorePasscode = "changeit";
    private String trustStorePath = "../";
    private String trustStorePasscode = "changeit";

    private boolean http2Enabled = true;
    private boolean sslEnabled = true;
    /**
     * Applied in setConfiguration only when greater than zero; zero or a negative value keeps the
     * transport's own worker core size or selector runner count.
     */
    private int corePoolSize = 8;
    private int selectorRunnerCount = 8;
    private boolean webServerMonitoring = true;

    public Http2Server() {
        this.hostName = "localhost";
        this.port = "8080";
    }

    public Http2Server(String hostName, int sPort) {
        this.hostName = hostName;
        this.port = String.valueOf(sPort);
    }

    public HttpServer getHttpServer() {
        return httpServer;
    }

    public String getBasePath() {
        // Computed once and cached, so later changes to sslEnabled, host or port do not alter it.
        // Example: defaults with setSslEnabled(false) called first give scheme http, host
        // localhost, port 8080, path /apmia/.
        if (basePath == null) {
            basePath = ((sslEnabled ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + hostName + ":" + port + "/" + rootContext + "/");
        }
        return basePath;
    }

    public boolean isHttp2Enabled() {
        return http2Enabled;
    }

    public void setHttp2Enabled(boolean http2Enabled) {
        this.http2Enabled = http2Enabled;
    }

    //Key Store path with File name
    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public void setKeyStorePasscode(String keyStorePasscode) {
        this.keyStorePasscode = keyStorePasscode;
    }

    //Trust Store path with File name
    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public void setTrustStorePasscode(String trustStorePasscode) {
        this.trustStorePasscode = trustStorePasscode;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Must be called before the first getBasePath or createServer call, because the URI scheme and
     * the SSL branch are decided then.
     */
    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }
    
    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }
    
    public void setSelectorRunnerCount( int selectorRunnerCount ) {
        this.selectorRunnerCount = selectorRunnerCount;
    }
    
    public boolean isWebServerMonitoring() {
        return webServerMonitoring;
    }

    public void setWebServerMonitoring(boolean webServerMonitoring) {
        this.webServerMonitoring = webServerMonitoring;
    }

    public void printSslProperties() {
        ConnectionHolder.getInstance().logInfo("SSL - Key Store Path [" + keyStorePath + "], Trust Store Path [" + trustStorePath + "]");
    }

    /**
     * Does not start the server; the result is reachable only through getHttpServer, which callers
     * hand to startServer. HTTP/2 is registered after createServer, while the server is still
     * stopped.
     */
    public void makeWebServer() {
        HttpServer server = createServer();
        if(isHttp2Enabled()) {
            makeItHttp2(getNetworkListener( server ) );
        }
    }
    
    public HttpServer createServer() {
        // Scans the controller package and its subpackages (the true flag) with this class's
        // loader.
        ResourceConfig rc = new ResourceConfig()
                .packages(true, 
                        Http2Server.this.getClass().getClassLoader(), 
                        "com.dorratra.introscope.agent.grizzly.controller");
        
        HttpServer server = null;
        
        if(sslEnabled) {
            // The final false creates the server without starting it, so listener tuning, probes
            // and handlers can be added first; the earlier true marks the listener secure with the
            // given engine configuration.
            server = GrizzlyHttpServerFactory.createHttpServer(URI.create(getBasePath()),
                                                              rc, 
                                                              true, 
                                                              ServerSSLConfig.getServerSSLEngineConfigurator(keyStorePath, 
                                                                                                             keyStorePasscode, 
                                                                                                             trustStorePath, 
                                                                                                             trustStorePasscode), 
                                                              false);
        } else {
            server = GrizzlyHttpServerFactory.createHttpServer(URI.create(getBasePath()), rc, false, null, false);
        }
        
        // Null when no listener has that name; setConfiguration tolerates null, but makeItHttp2
        // does not.
        NetworkListener networkListener = getNetworkListener( server );

        ConnectionHolder.getInstance().logInfo("NetworkListener : " + networkListener);   
        
        setConfiguration(networkListener);
        
        addMonitoringMetrics(server);

        httpServer = server;
        
        return server;
    }
    
    /**
     * All four probes share one initialised ApmMetrics instance, so HTTP, web server, thread pool
     * and memory events report into the same object; disabling webServerMonitoring before
     * createServer skips registration.
     */
    protected void addMonitoringMetrics(HttpServer server) {
        
        if(!isWebServerMonitoring()) {
            return;
        }
        
        ApmMetrics apmMetrics = new ApmMetrics();
        apmMetrics.init();
        
        ApmGrizzlyHttpProbe httpProbe = new ApmGrizzlyHttpProbe( apmMetrics );
        ApmGrizzlyWebServerProbe webServerProbe = new ApmGrizzlyWebServerProbe( apmMetrics );
        ApmGrizzlyThreadPoolProbe threadPoolProbe = new ApmGrizzlyThreadPoolProbe( apmMetrics );
        ApmGrizzlyMemoryProbe memoryProbe = new ApmGrizzlyMemoryProbe( apmMetrics );
        
        server.getServerConfiguration().getMonitoringConfig().getHttpConfig().addProbes( new HttpProbe[]{ httpProbe } );
        server.getServerConfiguration().getMonitoringConfig().getWebServerConfig().addProbes( new HttpServerProbe[]{ webServerProbe } );
        server.getServerConfiguration().getMonitoringConfig().getThreadPoolConfig().addProbes( new ThreadPoolProbe[]{ threadPoolProbe } );
        server.getServerConfiguration().getMonitoringConfig().getMemoryConfig().addProbes( new MemoryProbe[]{ memoryProbe } );
    }
    
    /**
     * Each null check ends the remaining steps: a missing transport leaves both counts unchanged,
     * and a missing worker pool config keeps the selector count already set.
     */
    protected void setConfiguration(NetworkListener networkListener) {
        if(networkListener == null) {
            return;
        }
        
        TCPNIOTransport transport = networkListener.getTransport();
        
        if(transport == null) {
            return;
        }
        
        if(selectorRunnerCount > 0) {
            transport.setSelectorRunnersCount(selectorRunnerCount);
        }
        
        ThreadPoolConfig workerThreadPoolConfig = transport.getWorkerThreadPoolConfig();
        
        if(workerThreadPoolConfig == null) {
            return;
        }
        
        if(corePoolSize > 0) {
            workerThreadPoolConfig.setCorePoolSize(corePoolSize);
        }
    }


    /**
     * Requires createServer to have run first, since the configuration is read from httpServer; a
     * null handler is ignored without error.
     */
    public void addHttpHandler(HttpHandler httpHandler, String... apiMappings) {
        ServerConfiguration config = httpServer.getServerConfiguration();
        if(httpHandler != null) {
            config.addHttpHandler(httpHandler, apiMappings);
        }
    }

    /**
     * Start failures are not rethrown: on IOException the server is shut down at once and the
     * error is only logged, so the caller gets no signal that it is not running.
     */
    public void startServer( HttpServer server ) {
        if(server == null) {
            ConnectionHolder.getInstance().logInfo("ALERT! Grizzly Server didn't create properly, please check. ");
            return;
        }
        
        try {
            server.start();
            ConnectionHolder.getInstance().logInfo("Grizzly Server: " + server);
        }catch ( IOException ex ) {
            server.shutdownNow();
            ConnectionHolder.getInstance().logInfo(ex.toString());
        }
    }
    
    /**
     * Registers an HTTP/2 add-on with server push disabled; a null listener throws
     * NullPointerException.
     */
    public void makeItHttp2(NetworkListener networkListener) {
        Http2Configuration configuration = Http2Configuration.builder().enablePush (false).build();
        Http2AddOn http2Addon = new Http2AddOn(configuration);
        networkListener.registerAddOn(http2Addon);
    }
    
    /**
     * Looks the listener up by the fixed name "grizzly"; every listener step in this class depends
     * on the server having one under that name.
     */
    private NetworkListener getNetworkListener(HttpServer httpServer) {
        return httpServer.getListener("grizzly");
    }
}
