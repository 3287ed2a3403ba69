/*
 * A service named "Environment" that publishes host and JVM facts as string constants and starts
 * pollers for heap usage and wall-clock time. JVM properties are read once by a static initializer
 * into static fields that the static getters return, while the IP address is fetched when the
 * service starts. Starting reads a Java-metrics flag (default true) that gates the VM vendor and
 * version constants and the heap poller; the time poller is always created.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingPollerHandler;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

import java.util.Map;

public final class EnvironmentStatisticsHandler extends ASimpleService {

    private static final String kEnvironmentStatisticsServiceName = "Environment";

    /**
     * These defaults remain when reading a property throws.
     */
    private static String osName = "Unknown";
    private static String vmVendor = "Unknown";
    private static String vmVersion = "Unknown";
    private static String ipAddress = "Unknown";
    /**
     * An empty value means the bitness could not be found.
     */
    private static String jvmArch = "";

    static {
        loadJvmInfo();
    }

    private MetricRecordingPollerHandler fGCHandler;
    private MetricRecordingPollerHandler fTimeHandler;
    private boolean fShowJavaMetrics;

    public EnvironmentStatisticsHandler() {
        super(kEnvironmentStatisticsServiceName);
    }

    @Override
    protected void doStartService(final IAgent agent, final Map parameters) {
        DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();

        // Must be read before initBuiltInConstantCollectors, which consults this flag.
        fShowJavaMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.environment.java.metrics.enabled",
                true);
        initBuiltInConstantCollectors(agent, factory);
        
        if (fShowJavaMetrics) {
            fGCHandler = new MetricRecordingPollerHandler(agent, new GCHeapUsagePoller(factory));
        }
        fTimeHandler = new MetricRecordingPollerHandler(agent, new TimePoller(factory));
    }

    private static void loadJvmInfo() {
        // initialize os name
        try {
            // Each property is read in its own try block, so a SecurityException on one does not
            // prevent reading the others.
            osName = System.getProperty("os.name");
        } catch (Throwable t) {
        }

        // initialize vm vendor
        try {
            vmVendor = System.getProperty("java.vendor");
        } catch (Throwable t) {
        }

        // initialize vm version
        try {
            // determine whether the JVM is 32 or 64 bit
            jvmArch = System.getProperty("sun.arch.data.model");
            // Falls back to the IBM property, then to an empty string if neither property is set.
            if (jvmArch == null) {
                // fall back to the IBM specific property
                jvmArch = System.getProperty("com.ibm.vm.bitmode"); // (32|64)
                if (jvmArch == null) {
                    jvmArch = "";
                }
            }

            vmVersion = System.getProperty("java.version");
            // Appends the bitness when known; for example, version "V" with arch "64" becomes "V (
            // 64 bit )".
            if (jvmArch != null && jvmArch.length() > 0) {
                vmVersion += " ( " + jvmArch + " bit )";
            }
            
        } catch (Throwable t) {
        }
    }

    public static String getOsName() {
        return osName;
    }

    public static String getVmVendor() {
        return vmVendor;
    }

    public static String getVmVersion() {
        return vmVersion;
    }

    public static String getJvmArch() {
        return jvmArch;
    }

    private void initBuiltInConstantCollectors(final IAgent agent, final DataAccumulatorFactory factory) {

        // initialize ip address
        try {
            // On failure the previous value is kept, initially "Unknown".
            ipAddress = agent.IAgent_getEnvironmentAdministrator().getIPAddress();
        } catch (Throwable t) {
        }

        // Receives vmVersion after any bitness suffix was added; the startsWith check still works
        // because the suffix comes at the end.
        doIBM15JVMCheck(agent, factory, vmVendor, vmVersion);

        // create the string constant accumulator for os name
        factory.safeGetStringConstantDataAccumulator("Host:Operating System", osName);

        // create the string constant accumulator for ip address
        factory.safeGetStringConstantDataAccumulator("Host:IP Address", ipAddress);

        if (fShowJavaMetrics) {
            // create the string constant accumulator for vm vendor
            factory.safeGetStringConstantDataAccumulator("Virtual Machine", vmVendor);

            // create the string constant accumulator for vm version
            factory.safeGetStringConstantDataAccumulator("Java Version", vmVersion);
        }
    }

    private void doIBM15JVMCheck(final IAgent agent, final DataAccumulatorFactory factory, final String vmVendor, final String vmVersion) {
        // Applies only to an IBM vendor with a version starting with "1.5"; a null at any step of
        // the administrator, transformer and delegate chain skips the check silently.
        if (vmVendor.startsWith("IBM") && vmVersion.startsWith("1.5")) {
            final TransformerAdministrator transformerAdmin = agent.IAgent_getTransformerAdministrator();
            if (transformerAdmin != null) {
                final IDynamicInstrumentationTransformer iService = transformerAdmin.getDynamicInstrumentationTransformer();
                if (iService != null) {
                    final IClassRedefinitionDelegate classRedefinitionDelegate = iService.getClassRedefinitionDelegate();
                    if (classRedefinitionDelegate != null) {
                        final boolean agentClassRedefinition = classRedefinitionDelegate.isClassRedefinitionEnabled();
                        final String agentClassRedefinitionStr = Boolean.toString(agentClassRedefinition);
                        // Publishes the redefinition setting as the string "true" or "false".
                        factory.safeGetStringConstantDataAccumulator("Agent Class Redefinition Enabled", agentClassRedefinitionStr);

                        // Log at WARN if class redefinition is enabled, otherwise at INFO
                        final IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
                        final Module module = agent.IAgent_getModule();
                        // WARN is used when redefinition is enabled and INFO otherwise, and the
                        // localized message key is chosen to match; nothing is logged unless that
                        // level is enabled for the agent's module.
                        final SeverityLevel level = agentClassRedefinition ? SeverityLevel.WARN : SeverityLevel.INFO;
                        if (feedback.isLogEnabled(level, module)) {
                            feedback.log(level, module, agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(
                                agentClassRedefinition ? "Agent_Class_Redefinition_Enabled_Message" : "Agent_Class_Redefinition_Disabled_Message"));
                        }
                    }
                }
            }
        }
    }
}
