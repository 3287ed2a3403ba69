/*
 * Picks the controller process implementation for the running JVM by loading one of two classes by
 * name and instantiating it reflectively. Java 1.8 or later gets one class, older runtimes the
 * other. Any failure to load, instantiate or match the interface falls back to a shared process
 * that does nothing and never reports running, so callers always receive a usable handle.
 */
package com.dorratra.introscope.acc.controller.service.core;

import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.util.JavaVersion;

public class ControllerProcessFactory {

    protected static final Logger.ILoggingHandler LOGGER = AccCtrlServiceConfiguration.getLogger();
    private static final ControllerProcess NO_OP_PROCESS = new NoOpControllerProcess();

    public ControllerProcess getProcess() {
        // Uses the version of the JVM this code runs in.
        return getProcess(JavaVersion.CURRENT);
    }

    ControllerProcess getProcess(JavaVersion version) {
        // Example: a 1.8 runtime satisfies ">=1.8" and loads AccControllerProcess, while a 1.6
        // runtime loads the Jdk6 class.
        String className = version.satisfies(">=1.8") ?
                "com.dorratra.introscope.acc.controller.service.core.AccControllerProcess" :
                "com.dorratra.introscope.acc.controller.service.core.AccControllerProcessJdk6";

        try {
            LOGGER.logDebugMessage("Trying to load Controller Process implementation class: " + className);
            Class<?> clazz = Class.forName(className);

            //Class.forName throws Error instead of Exceptions in some cases
            try {
                Object instance = clazz.newInstance();
                // An instance that does not implement ControllerProcess falls through to the no-op
                // fallback instead of raising ClassCastException.
                if (instance instanceof ControllerProcess) {
                    return (ControllerProcess) instance;
                }
            } catch (InstantiationException e) {
                LOGGER.logDebugMessage(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                LOGGER.logDebugMessage(e.getMessage(), e);
            }
        } catch (UnsupportedClassVersionError e) {
            LOGGER.logDebugMessage(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            LOGGER.logDebugMessage(e.getMessage(), e);
        }

        return NO_OP_PROCESS;
    }

    /**
     * Its isRunning is always false and start launches nothing, so the watcher with this handle
     * keeps relying on the port ping alone.
     */
    private static class NoOpControllerProcess implements ControllerProcess {
        public boolean start(final ServerEndPoint destination) throws Exception {
            return false;
        }

        public boolean stop() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public int exitValue() {
            return 0;
        }
    }
}
