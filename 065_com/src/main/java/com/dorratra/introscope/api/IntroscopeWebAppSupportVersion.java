package com.dorratra.introscope.api;

import com.dorratra.introscope.agent.webappsupport.WebAppSupportVersionPrinter;

/**
 * (INSTRUMENTATION APIs WARNING: changes to this class may be overwritten).
 * Provides convenience access to WebAppSupport version data for .war and 
 * .jar files.
 */
public class IntroscopeWebAppSupportVersion {
    
    /** Entry point for command-line processing */
    public static void main(String[] args) {
        // Arguments are forwarded unchanged; this class only gives the printer a public API entry
        // point.
        WebAppSupportVersionPrinter.main(args);
    }         
}
