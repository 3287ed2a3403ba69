/*
 * Decides whether an error in an instrumented invocation gets a snapshot, builds that snapshot
 * from the stack and queues it on the agent as an event. An error passes only if snapshots are
 * enabled, its message is not configured to be ignored, and a shared static Throttle grants a
 * request. That Throttle and its hot limit property are created lazily on the first check and
 * reread on every later one. The snapshot size is bounded by the throttle state and component
 * maximum that HighPerformanceIntelligentFilter reports. The class also marks transactions for
 * auto tracing and formats error messages.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.errors.Throttle;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class HighPerformanceIntelligentErrorFeature
{
    /**
     * Module tag for this class's debug messages.
     */
    private static final Module kModule= new Module("HighPerformanceIntelligentErrorFeature");

    private static IAgent sAgent;
    private static ConfigurationManager cm;
    /**
     * Created lazily by initializeThrottle on the first snapshot check; its limit is reset from
     * throttleValue on every check.
     */
    public static Throttle sThrottle;
    public static int sThrottleCount;
    private static volatile boolean throttleInitialized=false;
    public static final int DefaultThrottle = 10;

    public static final int sDefaultUniqueMaxErrCount = 10;
    public static int sMaxErrorCacheSize;
    private static volatile boolean bIsMaxUniqueErrCountInitialized=false;
    private static PositiveIntegerConfigurationProperty throttleValue;
    private static PositiveIntegerConfigurationProperty sMaxUniqueErrCountInTxnProperty;

    /**
     * Same key string as HighPerformanceIntelligentErrorSnapshotFilter.kErrorSnapshotClampKey, so
     * one setting drives both this throttle and that filter's clamp.
     */
    public static final String kThrottleKey = "introscope.agent.errorsnapshots.throttle";


    /**
     * An error marks the transaction of an invocation for automatic tracing, with the error
     * criterion and the invocation's component as the reason; other stack elements are left as
     * they are.
     */
    public static void triggerAutoTracingForError(IStackElement stackElement)
    {
        if (stackElement instanceof InvocationData)
        {
            InvocationData data = (InvocationData) stackElement;
            AutoTracingController.markForAutoTracing(data, AutoTracingConstants.kErrorCriterionKey, data.getComponentName());
        }
    }

    /**
     * Takes the error from the element itself, so lastErrorElement must be non-null in this
     * overload.
     */
    public static void constructAndSendErrorSnapshotToServer( IIntelligentInstrumentationStackElement lastErrorElement, String errorMessage, IAgent agent)
    {
        Throwable error = lastErrorElement.getInvocationThrownException();

        constructAndSendErrorSnapshotToServer(lastErrorElement, error, errorMessage, agent);
    }

    /**
     * The gate runs before any stack walk, so a throttled or ignored error costs no snapshot work;
     * a null element passes the gate but sends nothing.
     */
    public static void constructAndSendErrorSnapshotToServer( IIntelligentInstrumentationStackElement lastErrorElement, Throwable error,String errorMessage, IAgent agent)
    {
        boolean generateThisErrorSnapshot=shouldPassThisErrorForSnapshot(errorMessage,agent);

        if (!generateThisErrorSnapshot){
            return;
        }

        boolean isDebugEnabled=agent.IAgent_getModuleFeedback().isDebugEnabled();
        IModuleFeedbackChannel feedback=agent.IAgent_getModuleFeedback();
        TransactionComponentData tcdata = null;
        if( lastErrorElement != null ){
            // The snapshot can come back null, for example when the stack helper declines under
            // the current throttle state; that case is only logged.
            tcdata = fetchErrorSnapshot( error, lastErrorElement, errorMessage);
            if (tcdata != null) {
                agent.IAgent_queueEvent(tcdata);
            }
            else {
                if( isDebugEnabled){
                    feedback.debug(kModule,"constructAndSendErrorSnapshotToServer failed since the error snapshot was null");
                }
            }
        }
    }


    /**
     * Builds the snapshot against the calling thread's stack.
     */
    public static  TransactionComponentData fetchErrorSnapshot(Throwable error, IIntelligentInstrumentationStackElement lastElement, String errorMessage)
    {
        Thread t=Thread.currentThread();
        return fetchErrorSnapshot(t, error, lastElement, errorMessage);
    }
    
    /**
     * The snapshot of an error that the deepest child which threw it, else the current element, ends.
     */
    public static TransactionComponentData fetchErrorSnapshot(IStackElement data, Runnable t, Throwable error, IIntelligentInstrumentationStackElement currentElement, String errorMessage, IIntelligentInstrumentationStackElement lastChildWithException)
    {
        HighPerformanceIntelligentFilter filter=HighPerformanceIntelligentFilter.getInstance();
        // Prefers the deepest child that threw, so the snapshot ends at the error's origin rather
        // than at the element that only saw it pass through.
        IIntelligentInstrumentationStackElement lastElement = lastChildWithException != null ? lastChildWithException : currentElement;
        return HighPerformanceIntelligentStackHelper.getTransactionSnapshotFromStackWithThrottle(lastElement, t, error, errorMessage, ConvertErrorThrottleStateToStackThrottleState(filter.getErrorSnapshotThrottleState()), filter.getSingleErrorSnapshotComponentsMax());
    }

    // maps the error snapshot throttle state (5..7) to the stack helper throttle state (11..13)
    public static int ConvertErrorThrottleStateToStackThrottleState( int errorThrottleState)
    {
        // Error states 5, 6 and 7 (none, reduce, disable) become stack helper states 11, 12 and 13
        // in the same order.
        switch( errorThrottleState)
        {
            case 5:
                return 11;
            case 6:
                return 12;
            case 7:
                return 13;
        }
        // Any other value is treated like the disable state, 13.
        return 13;
    }

    public static TransactionComponentData fetchErrorSnapshot( Thread t, Throwable error, IIntelligentInstrumentationStackElement lastElement, String errorMessage)
    {
        HighPerformanceIntelligentFilter filter=HighPerformanceIntelligentFilter.getInstance();
        // Read fresh on each call, so the snapshot follows the throttle state of the current
        // counter interval.
        int errorThrottleState=filter.getErrorSnapshotThrottleState();
        int errorComonentMax=filter.getSingleErrorSnapshotComponentsMax();

        return HighPerformanceIntelligentStackHelper.getTransactionSnapshotFromStackWithThrottle(lastElement, t, error, errorMessage, HighPerformanceIntelligentErrorFeature.ConvertErrorThrottleStateToStackThrottleState(errorThrottleState), errorComonentMax);

    }

    /**
     * With component "A" and an IllegalStateException whose message is "bad", this returns "A:
     * java.lang.IllegalStateException: bad"; without a thrown exception it returns null.
     */
    public static String constructErrorMessage(IIntelligentInstrumentationStackElement errorElement)
    {

        String errorMessage = fetchErrorMessage(errorElement);
        if (errorMessage != null)
        {
            String componentName = errorElement.getComponentName();
            if (componentName != null)
            return componentName + ": " + errorMessage;
            return errorMessage;
        }
        return null;
    }

    public static String fetchErrorMessage(IIntelligentInstrumentationStackElement errorElement)
    {
        Throwable error = errorElement.getInvocationThrownException();
        // A null exception message still concatenates, giving for example
        // "java.lang.RuntimeException: null".
        if (error != null)
        return error.getClass().getName() + ": " + error.getMessage();
        return null;
    }


    /**
     * The checks run in order: global enable, ignore list, then throttle, so ignored errors never
     * use up a throttle request.
     */
    private static boolean shouldPassThisErrorForSnapshot(String errorMessage,IAgent agent){
        if (!ErrorReportingService.fIsSnapshotEnabled){
            return false;
        }
        boolean isDebugEnabled=agent.IAgent_getModuleFeedback().isDebugEnabled();
        IModuleFeedbackChannel feedback=agent.IAgent_getModuleFeedback();

        // don't send snapshots for exceptions/messages that are configured to be ignored
        if (ErrorReportingService.shouldIgnore( errorMessage))
        return false;
        //Below checks for snapshot throttling
        if(!throttleInitialized){
            // Must run before the throttle lines below, which dereference sThrottle and
            // throttleValue.
            initializeThrottle(agent,feedback);
        }
        // Rereading the hot property here lets a changed limit take effect on the next error.
        sThrottleCount=((Integer)throttleValue.getValue()).intValue();
        sThrottle.setThrottle(sThrottleCount);
        // A denied request means the throttle's limit is used up; the error is dropped and only
        // logged at debug level.
        if (sThrottle.request()){
            return true;
        }
        else{
            if (isDebugEnabled){
                feedback.debug(kModule, "Throttled an error snapshot");
            }
            return false;
        }

    }
    /**
     * The Throttle starts at DefaultThrottle (10) and is driven by the agent's common heartbeat;
     * the property registered here supplies later limits.
     */
    private static void initializeThrottle(IAgent agent, IModuleFeedbackChannel feedback){
        sThrottle = new Throttle(agent.IAgent_getCommonHeartbeat(),agent.IAgent_getModuleFeedback(),DefaultThrottle);
        IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
        cm = agent.IAgent_getConfigurationManager();
        throttleValue = new PositiveIntegerConfigurationProperty(
        kThrottleKey,
        new Integer( DefaultThrottle) ,
        "Hot_Property_Configuration_Property",
        null,
        true,
        true,
        feedback,
        kModule,
        localizer
        );
        // Registering with the configuration manager is what lets the value of kThrottleKey change
        // at runtime.
        cm.add(throttleValue);
        // Set only after both objects exist, so a caller that reads the flag as true finds them in
        // place.
        throttleInitialized=true;
    }

    }
