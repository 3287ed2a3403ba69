package com.dorratra.introscope.api.weblogic;

import java.util.Hashtable;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;

/**
 * This class provides the "startup class" for use with the weblogic.StartupClass param.
 * Its sole function is to hand the startup call on to IntroscopeStartupClassHelper.
 */
public final class IntroscopeStartupClass implements T3StartupDef {

    /**
     * One helper is created per instance of this class, and every startup call is handed to it.
     * WebLogic only needs this class to implement T3StartupDef.
     */
    private final IntroscopeStartupClassHelper introscopeStartupClassHelper = new IntroscopeStartupClassHelper();

    /**
     * This method does nothing.
     */
    public void setServices(T3ServicesDef rmi) {
    }

    /**
     * Called by WebLogic at startup; delegates to the helper class.
     */
    public String startup(   String name,
                             Hashtable hashtable
                         )
                         throws Exception {

        // A slim class that loads as the startup class and immediately
        // launches a helper class for all startup service initialization.
        return introscopeStartupClassHelper.startup( name, hashtable );

    }
}
