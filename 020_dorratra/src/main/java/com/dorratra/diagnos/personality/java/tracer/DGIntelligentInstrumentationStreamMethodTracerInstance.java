package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Method tracer instance for deep instrumentation. The static table kAllIntelligentProbeInfo is
 * indexed by instrumentation id. Each row holds class, method, descriptor, parameter,
 * "class::method", level, state and type, in that order.
 */
public class DGIntelligentInstrumentationStreamMethodTracerInstance extends DGAggregateMethodTracerInstance {
    /**
     * The row at index N belongs to id N, so rows are never removed or reordered. Lock on this
     * list to read or change it.
     */
    public static final List<String[]> kAllIntelligentProbeInfo = new ArrayList<String[]>();
    /**
     * Next id to hand out. It changes only inside the lock on kAllIntelligentProbeInfo, and each
     * increment follows one append.
     */
    private static int fCount = 0;
    // Constant pool index of the setThrownException method
    // of IIntelligentInstrumentationMethodTracer
    private int fCPISetThrownExceptionMethod = getConstantPool().addInterfaceMethodReferenceIfNecessary(
            "com/dorratra/introscope/agent/trace/IIntelligentInstrumentationMethodTracer",
            "IIntelligentInstrumentationMethodTracer_setThrownException",
            "(Ljava/lang/Object;)V");

    private final static String noneString = "None";

    /**
     * Placeholder row, found by reference (==, !=) and not by contents. Another array with the
     * same strings counts as a real probe.
     */
    public final static String kDummyElement[] = new String[] {"probeClassName", "methodName", "descriptor", "parameter", "probeClassName::methodName", noneString, noneString, "S"};

    public DGIntelligentInstrumentationStreamMethodTracerInstance(DGAggregateMethodTracer tracer, DGMethod method, ClassName tracerLoadingClass) throws DGClassModificationException {

        super(tracer, method, tracerLoadingClass);

    }

    @Override
    protected void initialize() throws DGClassModificationException {
        // Runs the superclass setup first, then records the constant pool index of the
        // setThrownException interface method.
        super.initialize();
        // Constant pool index of the setThrownException method
        // of IIntelligentInstrumentationMethodTracer
        fCPISetThrownExceptionMethod =
                getConstantPool().addInterfaceMethodReferenceIfNecessary(
                        "com/dorratra/introscope/agent/trace/IIntelligentInstrumentationMethodTracer",
                        "IIntelligentInstrumentationMethodTracer_setThrownException",
                        "(Ljava/lang/Object;)V");

    }

    protected int getTracerSetThrownExceptionCPI() {
        return fCPISetThrownExceptionMethod;
    }

    protected String getLoaderName() {
        return "ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer";
    }

    protected String getLoaderDescriptor() {
        return "(I)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
    }

    /**
     * Returns the instrumentation id for a method. A new row is appended the first time it is
     * seen. In the metadata, arr[0] is the score, arr[1] is the stored id (0 means none yet) and
     * arr[3] is the type marker.
     */
    public static int getDeepInstrumentationId(String probeClassName, String methodName, String descriptor, String parameter) {
        // Retrieve method metadata.
        short[] arr = AnalysedClassesMapInitializer.getMethodMetadata(probeClassName, methodName, descriptor);
        int hashCode = 0;
        String levelValue = null;
        boolean logClamping = false;
        // The cap is read once, before the lock, and used for both the clamp check and the log
        // message.
        int clampVal = IntelligentInstrumentationConfig.INSTANCE.getMaxIntelligentInstrumentations();
        synchronized (kAllIntelligentProbeInfo) {

            if (arr != null) {
                // Determine the instrumentation level based on the score value.
                int score = (int) arr[0];
                // Score ranges: [high, medium) gives valid value [2], [medium, low) gives [1], and
                // >= low gives [0]. With high=10, medium=20, low=30, a score of 25 gets [1]; a
                // score of 5 leaves the level null.
                if (score >= ClassSettingsApplier.fInstrumentationChangeListener.getHighInstrumentationLevel()
                        && score < ClassSettingsApplier.fInstrumentationChangeListener.getMediumInstrumentationLevel()) {
                    levelValue = ClassSettingsApplier.fInstrumentationChangeListener.getInstrumentationLevelValidValues()[2];
                } else if (score >= ClassSettingsApplier.fInstrumentationChangeListener.getMediumInstrumentationLevel()
                        && score < ClassSettingsApplier.fInstrumentationChangeListener.getLowInstrumentationLevel()) {
                    levelValue = ClassSettingsApplier.fInstrumentationChangeListener.getInstrumentationLevelValidValues()[1];
                } else if (score >=ClassSettingsApplier.fInstrumentationChangeListener.getLowInstrumentationLevel()) {
                    levelValue = ClassSettingsApplier.fInstrumentationChangeListener.getInstrumentationLevelValidValues()[0];
                }

                // Instrumentation type derived from the metadata marker.
                String intrumentType = "S";
                // Only these two marker values change the type; any other value keeps "S".
                if(arr[3] ==  0x7FFA)
                {
                    intrumentType = "R";
                }
                else if(arr[3] ==  0x7FFF)
                {
                    intrumentType = "E";
                }
                // Instrumentation data values.
                String[] values = new String[] { probeClassName, methodName, descriptor, parameter, probeClassName + "::" + methodName, levelValue,
                        FrontendCandidate.FrontEndCandidateState.INSTRUMENTED.toString(), intrumentType};
                // Get the instrumentation ID for the "new" instrumented method.
                if (arr[1] == 0) {
                    // No id recorded yet. The current counter becomes the id, the row is appended
                    // at that same index, and the id is written back into the metadata so later
                    // calls reuse it. Id 0 is held by the placeholder, since 0 means none yet.
                    if (fCount == 0) {
                        kAllIntelligentProbeInfo.add(kDummyElement);
                        fCount++;
                    }
                    hashCode = fCount;
                    kAllIntelligentProbeInfo.add(values);
                    arr[1] = (short) fCount;

                    // Update method metadata with newly added instrumentation
                    // ID.
                    AnalysedClassesMapInitializer.updateMethodMetadata(probeClassName, methodName, descriptor, arr);
                    fCount++;
                }
                // If method was instrumented previously and it gets
                // instrumented again.
                else {
                    // The stored id is reused, and its row is kept unless it is the placeholder.
                    hashCode = (int) arr[1];
                    // Replace the placeholder entry if the instrumentation
                    // data was erased earlier.
                    if (kAllIntelligentProbeInfo.get(hashCode) == kDummyElement) {
                        // Inserting at the id and then removing the next slot swaps the
                        // placeholder for the new row. Every other row keeps its index.
                        kAllIntelligentProbeInfo.add(hashCode, values);
                        kAllIntelligentProbeInfo.remove(hashCode + 1);
                    }
                }
            }

            // No metadata for the method.
            else {
                // Instrumentation data values.
                String[] values = new String[] { probeClassName, methodName, descriptor, parameter, probeClassName + "::" + methodName, noneString,
                        FrontendCandidate.FrontEndCandidateState.INSTRUMENTED.toString(), "S"};
                // Without metadata nothing is written back, so every call appends a new row and
                // returns a new id, with level "None".
                hashCode = fCount;
                kAllIntelligentProbeInfo.add(values);
                fCount++;

            }
        }


        // Runs after the lock is released. It fires only when the instrumented count equals the
        // cap exactly.
        if (ClassSettingsApplier.fInstrumentedMethodsCount.get() == clampVal) {
            logClamping = true;
            ClassSettingsApplier.setExceededMaxIntelligentInstrumentations(true);
        }
        if (logClamping) {
            try {
                // If the agent is unavailable the trace is dropped, but the exceeded flag stays
                // set.
                IModuleFeedbackChannel feedback = AgentShim.getAgent().IAgent_getModuleFeedback();
                feedback.trace("Number of deeply instrumented methods capped at "+ clampVal);
            } catch (AgentNotAvailableException e) {
                // Do Nothing
            }
        }


        return hashCode;
    }

    /**
     * Clears only the parameter field of each real row. Ids, states and types are kept.
     */
    public static void resetDeepInstrumentationParameter() {
        // Clear the parameter of every real probe entry
        synchronized (kAllIntelligentProbeInfo) {
            for (Iterator i = kAllIntelligentProbeInfo.iterator(); i.hasNext();) {
                String[] pi = (String[]) i.next();
                // The placeholder is one shared array, so writing to it would change every erased
                // slot at once.
                if (pi != kDummyElement) {
                    pi[3] = null;
                }
            }
        }
    }


    protected int getHashcode(String probeClassName, String name, String descriptor, String corrMapKey) {
        // The correlation map key is stored as the row's parameter field.
        return getDeepInstrumentationId(probeClassName, name, descriptor, corrMapKey);
    }

    protected boolean isMinimum() {
        return true;
    }

    /**
     * Linear scan over all rows under the lock. Placeholder rows are skipped because they hold
     * placeholder names.
     */
    public static boolean isMethodTraced(String className, String methodName, String methodDesc) {
        synchronized (kAllIntelligentProbeInfo) {
            for (Iterator i = kAllIntelligentProbeInfo.iterator(); i.hasNext();) {
                String[] pi = (String[]) i.next();
                if (pi != kDummyElement && pi[0].equals(className) && pi[1].equals(methodName) && pi[2].equals(methodDesc)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Set the state of the method whose intelligent probe id is provided.
     *
     * @param probeIndex
     *            Probe Index of the method, state of which is to be set.
     * @param s
     *            State of the method represented as a String object.
     * @return true if method's state has changed, false otherwise.
     */
    public static boolean setMethodState(int probeIndex, String s) {
        // probeIndex must be an existing id, or get() throws IndexOutOfBoundsException. s must be
        // non-null. The row is changed in place.
        synchronized (kAllIntelligentProbeInfo) {
            boolean replaced = false;

            // Retrieve the method metadata.
            String[] probeMeta = kAllIntelligentProbeInfo.get(probeIndex);

            // Check if the method state has changed.
            if (!s.equals(probeMeta[6])) {
                // Set the state of the method.
                probeMeta[6] = s;

                // The method state has changed.
                replaced = true;
            }

            return replaced;
        }
    }

    /**
     * Return the state of the method whose intelligent probe id is provided.
     *
     * @param probeIndex
     *            Probe Index of the method whose state is to be retrieved.
     * @return the state of the method represented as a String object.
     */
    public static String getMethodState(int probeIndex) {
        // Retrieve the method metadata.
        String[] probeMeta = kAllIntelligentProbeInfo.get(probeIndex);
        // Index 6 is the state. For a placeholder row this returns "None".
        return probeMeta[6];
    }

    /**
     * Return the instrumentation type of the method whose intelligent probe id
     * is provided.
     *
     * @param probeIndex
     *            Probe Index of the method.
     * @return the instrumentation type of the method represented as a String
     *         object.
     */
    public static String getMethodInstrumentationType(int probeIndex) {
        // Retrieve the method metadata.
        String[] probeMeta = kAllIntelligentProbeInfo.get(probeIndex);
        // Index 7 is the type. For a placeholder row this returns "S".
        return probeMeta[7];
    }

    /**
     * Set the instrumentation type of the method whose intelligent probe id is
     * provided.
     *
     * @param probeIndex
     *            Probe Index of the method.
     * @param instrType
     *            Instrumentation type of the method represented as a String.
     * @return true if method's instrumentation type has changed, false
     *         otherwise.
     */
    public static boolean setMethodInstrumentationType(int probeIndex, String instrType) {
        // Same rules as setMethodState: the id must exist and instrType must be non-null. Index 7
        // is changed in place.
        synchronized (kAllIntelligentProbeInfo) {

            boolean replaced = false;

            // Retrieve the method metadata.
            String[] probeMeta = kAllIntelligentProbeInfo.get(probeIndex);

            // Check if the method instrumentation type has changed.
            if (!instrType.equals(probeMeta[7])) {
                // Set the instrumentation type of the method.
                probeMeta[7] = instrType;

                // The method instrumentation type has changed.
                replaced = true;
            }

            return replaced;
        }
    }

}
