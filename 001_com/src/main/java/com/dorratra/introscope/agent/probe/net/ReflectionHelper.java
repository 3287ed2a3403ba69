/*
 * Calls into app map code loaded by a plugin's class loader through reflection, for the socket
 * probes in this package. invokeReplay looks up the static replay method once through
 * lookupAppMapReplayerMethod, keeps it in replayerStaticMethod, and calls it for each request. The
 * four stack type getters each call kGetStackTypeMethod with one pairing of a class kind and a
 * component kind, and cache the first non-null result. Every failure is logged through
 * ManagedSocketMapHelper.sAgent and reported to the caller as null. The class objects in the
 * replay signature are loaded while this class initializes.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.extension.IPlugin;

import java.lang.reflect.Method;

class ReflectionHelper {

    /**
     * Cleared only when the lookup in invokeReplay throws, which stops all later lookups. A lookup
     * that returns null leaves it true, so that case is tried again on the next call.
     */
    private static boolean successFindMethod = true;

    static final String kAppMapClassName = "com.dorratra.introscope.appmap.agent.AppMapService";
    static Class kAppMapClass;

    static Method kGetStackTypeMethod;

    static final String kGetStackType = "getStackType";
    /**
     * Two String parameters, matching the two string arguments that the stack type getters pass to
     * kGetStackTypeMethod.
     */
    static final Class[] kGetStackTypeSignature = {String.class, String.class};
    static Class stringClass;
    static Class invocationDataClass;
    static Class integerClass;
    static Class replayerClass;

    static final String appmapPluginName = "App Map Tracing Service Plugin Entry Point";
    private static final String kAppmapPluginName = "App Map Tracing Service Plugin Entry Point";
    private static final String kReplayerClassName = "com.dorratra.introscope.appmap.agent.trace.hc2.AppMapReplayer";
    private static final String kReplayMethodName = "replayForSockets";
    /**
     * Volatile so that a Method written by one thread is seen by the others. Threads that make
     * their first calls at the same time may each run the lookup, and the last write stays.
     */
    private static volatile Method replayerStaticMethod = null;

    // parameter types of AppMapReplayer.replayForSockets
    private static final Class[] kReplayTypeSignature = {(stringClass == null? (stringClass = ReflectionHelper.classForName("java.lang.String")): stringClass), // owning agent type
            (stringClass == null? (stringClass = ReflectionHelper.classForName("java.lang.String")): stringClass),
            (invocationDataClass == null? (invocationDataClass = ReflectionHelper.classForName("com.dorratra.introscope.agent.trace.InvocationData")): invocationDataClass), // optional instance data for this request
            (integerClass == null? (integerClass = ReflectionHelper.classForName("java.lang.Integer")): integerClass), // callingCursorIndex
            (replayerClass == null ? (replayerClass = ReflectionHelper.classForName("com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper$ManagedSocketHelperReplayer")):replayerClass),
    };

    /**
     * Returns the stack built by the replay method, or null if the method can't be found or its
     * call fails. Callers must handle null.
     */
    static IAppMapStack invokeReplay(String agentType, String className, InvocationData invocationData, Integer callingCursorIndex, ManagedSocketMapHelper.ManagedSocketHelperReplayer replayer) {
        if (replayerStaticMethod == null && successFindMethod) {
            try {
                // A null result leaves replayerStaticMethod null, so the null check below skips
                // the call and the method returns null.
                replayerStaticMethod = lookupAppMapReplayerMethod(ManagedSocketMapHelper.sAgent);
            } catch (Exception e){
                successFindMethod = false;
                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate Replay service ");
                if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
                    ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
                }
            }
        }

        if (replayerStaticMethod != null) {
            try {
                // The receiver is null because the method is static. The arguments go in the same
                // order as kReplayTypeSignature, and a wrong result type fails the cast and is
                // caught below.
                return (IAppMapStack) replayerStaticMethod.invoke(null, agentType, className,  invocationData, callingCursorIndex, replayer);
            } catch (Exception e) {
                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to invoke Replay service ");
                if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
                    ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
                }
            }
        }

        return null;
    }


    /**
     * Cache for the "MethodClass"/"Application" stack type. It is set only after a call returns a
     * non-null value.
     */
    private static IStackType kStackTypeClassMethodApp = null;

    /**
     * If kGetStackTypeMethod is null or its call throws, the exception is caught and logged, and
     * null is returned.
     */
    static IStackType getStackTypeClassMethodApp() {
        Object ret = null;
        IStackType type = null;
        try {
            if(kStackTypeClassMethodApp != null) {
                type = kStackTypeClassMethodApp;
            } else {
                ret = kGetStackTypeMethod.invoke(null, ("MethodClass"), ("Application"));
                type = (IStackType) ret;
                // A null result stores null again, so the next call asks kGetStackTypeMethod once
                // more.
                kStackTypeClassMethodApp = type;
            }
        } catch (Exception e) {
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
            if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
            }
        }
        return type;
    }

    private static IStackType kStackTypeClassApp = null;

    /**
     * Same pattern as getStackTypeClassMethodApp, with the "Class"/"Application" pairing and its
     * own cache.
     */
    static IStackType getStackTypeClassApp() {
        Object ret = null;
        IStackType type = null;
        try {
            if(kStackTypeClassApp != null) {
                type = kStackTypeClassApp;
            } else {
                ret = kGetStackTypeMethod.invoke(null, ("Class"), ("Application"));
                type = (IStackType) ret;
                kStackTypeClassApp = type;
            }
        } catch (Exception e) {
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
            if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
            }
        }
        return type;
    }

    private static IStackType kStackTypeClassMethodBT = null;

    /**
     * Same pattern, with the "MethodClass"/"BusinessTransactionComponent" pairing.
     */
    static IStackType getStackTypeClassMethodBT() {
        Object ret = null;
        IStackType type = null;
        try {
            if(kStackTypeClassMethodBT != null) {
                type = kStackTypeClassMethodBT;
            } else {
                ret = kGetStackTypeMethod.invoke(null, ("MethodClass"), ("BusinessTransactionComponent"));
                type = (IStackType) ret;
                kStackTypeClassMethodBT = type;
            }
        } catch (Exception e) {
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
            if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
            }
        }
        return type;
    }

    private static IStackType kStackTypeClassBT = null;

    /**
     * Same pattern, with the "Class"/"BusinessTransactionComponent" pairing, which completes the
     * four combinations.
     */
    static IStackType getStackTypeClassBT() {
        Object ret = null;
        IStackType type = null;
        try {
            if(kStackTypeClassBT != null) {
                type = kStackTypeClassBT;
            } else {
                ret = kGetStackTypeMethod.invoke(null, ("Class"), ("BusinessTransactionComponent"));
                type = (IStackType) ret;
                kStackTypeClassBT = type;
            }
        } catch (Exception e) {
            ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().error(ManagedSocketMapHelper.kManagedSocketModule, "Failure while trying to locate appmap service ");
            if (ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
                ManagedSocketMapHelper.sAgent.IAgent_getModuleFeedback().debug(e);
            }
        }
        return type;
    }

    /**
     * Searches the agent's "service synch" plugins for the app map plugin and takes the replay
     * method from that plugin's own class loader.
     */
    static Method lookupAppMapReplayerMethod(IAgent agent) {
        try {
            IPlugin plugins[] = agent.IAgent_getExtensionAdministrator().getAgentPluginsByType("service synch");
            for(int i=0; i < plugins.length; i++) {
                // Plugin names are matched ignoring case.
                if(plugins[i].IPlugin_getName().equalsIgnoreCase(kAppmapPluginName)) {
                    ClassLoader cl = plugins[i].IPlugin_getOwningExtension().IExtension_getClassLoader();
                    // The replayer class must be loaded through the extension's class loader,
                    // because the class is found there by name. Passing true also runs its static
                    // initializer.
                    Class replayClass = Class.forName(kReplayerClassName, true, cl);
                    Class types[] = kReplayTypeSignature;
                    // getDeclaredMethod needs the exact parameter types and throws
                    // NoSuchMethodException when they don't match, which ends up in the catch
                    // below.
                    Method replayMethod = replayClass.getDeclaredMethod(kReplayMethodName, types);
                    if(replayClass != null && replayMethod != null) {
                        return replayMethod;
                    }
                }
            }
        } catch (Exception e){
            // The first exception ends the whole search, so plugins later in the array are not
            // checked.
            agent.IAgent_getModuleFeedback().error("Failure while trying to locate Replayer");
            if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
                agent.IAgent_getModuleFeedback().debug(e);
            }
        }

        return null; // the replay service could not be located
    }

    /**
     * Turns a checked ClassNotFoundException into an Error. When this is called from the static
     * initializer, a missing class therefore fails the initialization of ReflectionHelper instead
     * of leaving a null entry in the signature.
     */
    private static Class classForName(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
        return clazz;
    }
}
