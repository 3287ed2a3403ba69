/*
 * Turns key store and trust store locations and passcodes into a server-side SSLEngineConfigurator
 * for Http2Server's HTTPS listener.
 */
package com.dorratra.introscope.agent.grizzly.server;

import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;

/**
 * Server SSL configuration 
 *
 */
public class ServerSSLConfig {
    
    /**
     * Static helper only; it is never instantiated.
     */
    private ServerSSLConfig(){}
    
    protected static SSLEngineConfigurator getServerSSLEngineConfigurator(String keyStorePath,
                                                                       String keyStorePasscode,
                                                                       String trustStorePath,
                                                                       String trustStorePasscode) {
        
        final SSLContextConfigurator sslContextConfigurator =  new SSLContextConfigurator();
        // Each setting is applied only when it is non-null and non-empty, so a blank value leaves
        // the configurator's own value in place.
        if(trustStorePath != null && !trustStorePath.isEmpty() ) {
            sslContextConfigurator.setTrustStoreFile(trustStorePath);
        }
        if(trustStorePasscode != null && !trustStorePasscode.isEmpty()) {
            sslContextConfigurator.setTrustStorePass(trustStorePasscode);
        }
        if(keyStorePath != null && !keyStorePath.isEmpty()) {
            sslContextConfigurator.setKeyStoreFile(keyStorePath);
        }
        if(keyStorePasscode != null && !keyStorePasscode.isEmpty()) {
            sslContextConfigurator.setKeyStorePass(keyStorePasscode);
        }        
        
        // The three false flags put the engine in server mode, and it neither requires nor
        // requests client certificates.
        return new SSLEngineConfigurator(sslContextConfigurator.createSSLContext(true), false, false, false);
    }
}
