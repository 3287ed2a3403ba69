package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;

/**
 * InstrumentationShim
 * To provide a level of insulation between BusinessLogic and Hooks required for potential Triggers.
 * It can also insulate the Agent in the case that for some reason the Intelligent Instrumentation
 * can not be loaded.
 */

public class IntelligentInstrumentationShim {

    private final static IntelligentInstrumentationShim kInstance = new IntelligentInstrumentationShim();
    public final static DesperationIntelligentTracerHelper kDesperationHelper = new DesperationIntelligentTracerHelper();
    /**
     * Starts as the no-op helper, so probes that fire before setHelper runs still get a working
     * tracer. It is volatile so a helper installed by one thread is seen by probe threads without
     * locking.
     */
    private volatile IIntelligentInstrumentationTracerHelper kHelper = new DesperationIntelligentTracerHelper();

    public final static IMethodTracer ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer(int probeHashCode) {
        try {
            return kInstance.kHelper.getIntelligentInstrumentationTracerForIntelligentShim(probeHashCode);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            // Printing can itself throw. That failure is ignored so the probe still gets a tracer
            // back.
            try {
                t.printStackTrace();
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable ignore) {
            }
            // Any failure in the helper, including a null helper, ends with the no-op tracer.
            // Instrumented code never sees null or an exception.
            return DesperationIntelligentTracerHelper.kDesperationTracer;
        }
    }

    public final static IMethodTracer ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer(int probeHashCode,
                                                                                                  String probeClassName,
                                                                                                  String probeMethodName,
                                                                                                  String probeMethodDescriptor,
                                                                                                  Object tracedObject,
                                                                                                  String tracerEncoding) {
        try {
            // The helper is read once into a local, so a setHelper call during this method cannot
            // split one lookup across two helpers.
            IIntelligentInstrumentationTracerHelper helper = getInstance().getHelper();
            IMethodTracer result = helper.getIntelligentInstrumentationTracerForIntelligentShim(probeHashCode,
                                                                                                 probeClassName,
                                                                                                 probeMethodName,
                                                                                                 probeMethodDescriptor);

            // Tracing starts here before the tracer is returned. If startTrace throws, the caller
            // gets the no-op tracer, which was never started.
            result.IMethodTracer_startTrace();

            return result;
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                t.printStackTrace();
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable ignore) {
            }
            return DesperationIntelligentTracerHelper.kDesperationTracer;
        }
    }

    private final IIntelligentInstrumentationTracerHelper getHelper() {
        return kHelper;
    }

    /*
     * Replaces the current Helper with the input value
     * Used by Agent Shim to get an instance of the Real Intelligent Instrumentation Implementation
     *
     * @param helper The input object to replace the current default helper with
     */
    public void setHelper(IIntelligentInstrumentationTracerHelper helper) {
        kHelper = helper;
    }

    public static final IntelligentInstrumentationShim getInstance() {
        return kInstance;
    }
}
