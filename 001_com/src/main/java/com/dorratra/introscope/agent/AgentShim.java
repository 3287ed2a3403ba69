/*
 * Lazily builds one process-wide agent shim and, through it, a delegate agent, and exposes static
 * entry points that instrumented code and the class transformer call into. Each tracing entry
 * point reads the calling thread's thread-local record and returns a harmless default when this
 * thread is creating the delegate or is already inside agent code. The defaults are the fallback
 * tracer, the original result, null bytes or nothing. Otherwise the entry point marks the thread
 * as inside agent code, forwards to the delegate and undoes the mark in a finally block. Shim
 * creation and delegate creation each run under a lock, tolerate one InterruptedException and
 * restore the interrupt flag afterwards. Throwables other than ThreadDeath raised while creating
 * or forwarding are caught and reported, so application code keeps running.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.exception.ExceptionProcessor;
import com.dorratra.introscope.agent.remote.RemoteAgentShim;
import com.dorratra.introscope.agent.runtime.NativeConcreteAgentFactory;
import com.dorratra.introscope.agent.trace.EmptyMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.util.Date;

import sun.misc.Unsafe;

/**
 * Presents the IAgentShim interface and delegates to the agent once it has been created.
 */
public class AgentShim implements IAgentShim {
    //
    // static data.
    //
    private static AgentShim sSingletonAgentShim;
    /**
     * Fallback tracer returned by the load-tracer entry points whenever the real agent can't or
     * mustn't be asked; it stays null if EmptyMethodTracer's construction threw in the static
     * initializer.
     */
    private static IParameterizedMethodTracer sDesperationTracer;

    /**
     * Shim-owned channel used for reporting until a delegate exists; it is passed into the
     * delegate factory, and IAgentShim_getModuleFeedback switches to the delegate's own channel
     * once the delegate is built.
     */
    private AgentShimFeedbackChannel fFeedbackChannel;
    /**
     * Main class name recorded at construction and passed to the delegate factory when the
     * delegate is first created on demand.
     */
    private String fMainClassName;
    
    /**
     * Null until doCreateDelegate succeeds, and null again after a recorded failure;
     * getDelegateAgent reads it without the lock as its fast path.
     */
    protected IAgent fDelegate;

    /**
     * Per-thread record holding two things: whether this thread is currently inside
     * createDelegate, and how deep it is in agent code, where any depth above zero counts as
     * inside.
     */
    private static class AgentShimThreadLocalData {
        public boolean fDelegateCreationInProgress;
        public int fExecutionInsideAgentCode;
    };
    
    // TLS.
    private static ThreadLocal fThreadLocalData = new ThreadLocal() { 
        // Each thread gets its own fresh record, not creating the delegate and at depth zero, the
        // first time it calls get.
        protected Object initialValue() { 
            AgentShimThreadLocalData tl = new AgentShimThreadLocalData();
            tl.fDelegateCreationInProgress = false;
            tl.fExecutionInsideAgentCode = 0;
            return tl; 
        } 
    };
    
    /**
     * Set when createDelegate catches a failure; after that, getDelegateAgent and createDelegate
     * return null and creation is not attempted again on this shim.
     */
    private boolean fDelegateCreationHasFailed;
    
    /**
     * When true, getDelegateAgent reports no agent, so every entry point takes its no-agent path;
     * being static, it is shared by all shims, and the constructor sets it back to false.
     */
    private static boolean fDebug_ForceAgentNotAvailable = false;
    
    /**
     * If an exception was thrown during creation of a desperation tracer (which should never happen) then remember the exception
     */
    private static Throwable sExceptionCapturedDuringDesparationTracerCreation;    
     		
    // Arguments for a remote agent; when set, a RemoteAgentShim is created.
    public static String sRemoteAgentArgs;
    
    //
    // Static initialization.
    //
    static {
        // Catch possible exception in static init zone so that we don't prevent from getting agent shim.
        try
        {
            // Built in the static block so the fallback tracer exists before any shim is created.
            sDesperationTracer = new EmptyMethodTracer();
        }
        catch (Throwable t)
        {
            // The nested try keeps even the assignment from letting a Throwable escape static
            // initialization, which would make the AgentShim class itself fail to initialize.
            try
            {
                // If this fails then someone is having a real bad day, ex. = StackOverflowError
                sExceptionCapturedDuringDesparationTracerCreation = t;
            }
            catch (Throwable e)
            {
            }
        }
        
        sRemoteAgentArgs = null;
    }

    // Static helpers
    private static void reportStaticInitializationExceptions(final IModuleFeedbackChannel feedback)
    {
    	// The captured Throwable is kept, not cleared, so every shim constructed reports it again
    	// through its channel.
    	if (sExceptionCapturedDuringDesparationTracerCreation != null)
    	{
    		feedback.error(sExceptionCapturedDuringDesparationTracerCreation);		
    	}
    }
    
    
    /**
     * Produces the prefix for stderr messages, using SHORT date and LONG time styles in the
     * default locale; any failure, or a null formatter, yields an empty string so the message
     * itself still prints.
     */
    private static String safeGetTimestamp() {
        try {
          // A new formatter per call, since DateFormat is not thread-safe.
          DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
          if (format == null) {
            return "";
          } else {
            return format.format(new Date());
          }
        } catch (Throwable e) {
          return "";
        }
      }
    
    //
    // Public static methods.
    //
    public static IAgentShim getAgentShim()
    {
    	// May return null when shim creation has failed, because internalGetAgentShim returns the
    	// singleton field as it is.
    	return getAgentShim(null);
    }

    public static IAgentShim getAgentShim(final String mainClassName)
    {
    	return (IAgentShim)internalGetAgentShim(mainClassName);
    }
    
    /**
     * Forwards to IAgentShim_getAgent, so this can create the delegate on first use. It returns
     * null when called by the thread that is creating the delegate and throws
     * AgentNotAvailableException when creation has failed.
     */
    public static IAgent getAgent() throws AgentNotAvailableException
    {
    	return getAgentShim().IAgentShim_getAgent();
    }

    public static IAgent getAgent(final String mainClassName) throws AgentNotAvailableException
    {
    	return getAgentShim(mainClassName).IAgentShim_getAgent();
    }

	/**
	 * The lock is taken only when the shim is missing. If createAgentShim failed, this returns
	 * null, and because the field is still null the next call attempts creation again.
	 */
	private static AgentShim internalGetAgentShim(final String mainClassName)
	{
		if (sSingletonAgentShim == null)
		{
			createAgentShim(mainClassName);
		}
	
		return sSingletonAgentShim;
	}

    /**
     * Static synchronized, so concurrent first callers serialize on the class and the inner null
     * check lets only the first one build the shim. ThreadDeath propagates, so a stopped thread
     * still ends; every other Throwable is logged and the singleton stays null.
     */
    private static synchronized void createAgentShim(final String mainClassName)
    {
        try
        {
            //
            // Only allow 1 creator of the shim 
            //
            if (sSingletonAgentShim == null)
            {
                sSingletonAgentShim = doCreateAgentShim(mainClassName);
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {

            // Failures to initialize the tracing engine should not in general be problematic.
            // User code should continue to run.
            // Individual transactions will not be traced.
            try
            {
                // The validation channel is written only when validation is on; the stderr report
                // after it is written either way.
                if (AInstrumentationHelper.isValidate())
                {
                    AInstrumentationHelper.getValidationFeedbackChannel().error(safeGetTimestamp()  + " [ERROR] [IntroscopeAgent] Unable to create AgentShim", t);              
                }
                System.err.println(safeGetTimestamp() + " [ERROR] [IntroscopeAgent] Unable to create AgentShim");
                t.printStackTrace(System.err);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.
            }
        }        
    }
      
    /**
     * The shim type comes from sRemoteAgentArgs, so those arguments take effect only if they are
     * assigned before the first shim is created. The first InterruptedException from a constructor
     * is tolerated. For example, if the first attempt is interrupted and the second succeeds, the
     * interrupt flag is set again before returning. A second interruption gives up with
     * AgentNotAvailableException, which createAgentShim catches and logs.
     */
    private static AgentShim doCreateAgentShim(final String mainClassName)
            throws AgentNotAvailableException
    {
        boolean caughtInterrupted = false;

        AgentShim agentShim = null;

        while (agentShim == null)
        {
            try
            {
                if (sRemoteAgentArgs == null)
                {
                    agentShim = new AgentShim(mainClassName);
                }
                else
                {
                    agentShim = new RemoteAgentShim(mainClassName, sRemoteAgentArgs);
                }
            }
            catch (InterruptedException ie)
            {
                // The first interruption only records the flag, and the loop retries with a new
                // constructor call.
                if (caughtInterrupted)
                {
                    throw new AgentNotAvailableException(
                            "The thread was interrupted multiple times while creating the AgentShim.  The Agent will not run.");
                }

                caughtInterrupted = true;
            }
        }

        // Re-asserting the interrupt lets the application still observe the interruption that the
        // retry absorbed.
        if (caughtInterrupted)
        {
            // Reset interrupted state
            Thread.currentThread().interrupt();
        }

        return agentShim;
    }

    /**
     * Reports through IAgentShim_getModuleFeedback, so the message goes to the delegate's channel
     * when one exists and otherwise to the shim's own. Looking up that channel can itself trigger
     * delegate creation. Any failure while reporting is dropped.
     */
    public static void handleError(final String message, final Throwable t) {
        
        try {
            AgentErrorReporter.safeReportError(getAgentShim().IAgentShim_getModuleFeedback(), message, t);
        }
        catch (ThreadDeath td)
        {
           throw td;
        }
        catch (Throwable failedToReport) {
          // Can't allow exceptions to escape.
        }
      }
      
      /**
       * Same routing as handleError, but at debug level through safeReportDebug.
       */
      public static void handleDebug(final String message, final Throwable t) {
        
        try {
            AgentErrorReporter.safeReportDebug(getAgentShim().IAgentShim_getModuleFeedback(), message, t);
        }
        catch (ThreadDeath td)
        {
           throw td;
        }
        catch (Throwable failedToReport) {
          // Can't allow exceptions to escape.
        }
      }


	
    //
    // Protected constructor and initialization methods.
    //   
    //   protected AgentShim(final String mainClassName)
    //  should be called as a result of static methods on AgentShim.
    //   protected void doCreateDelegate(final String mainClassName)
    //  should be called indirectly as a side effect of trying to call any public methods on this class.
    //
    
    protected AgentShim(final String mainClassName) throws InterruptedException
    {
        // Resets the static force-not-available flag, so a shim built after
        // debug_forceAgentNotAvailable(true) starts with the agent available; the delegate is not
        // built here but on demand by getDelegateAgent.
        fDebug_ForceAgentNotAvailable = false;

        try {
            fMainClassName = mainClassName;
            fDelegate = null;
            fDelegateCreationHasFailed = false;
            
            fFeedbackChannel = new AgentShimFeedbackChannel();
            // Runs after the channel exists, so a Throwable absorbed by the static initializer
            // surfaces through this shim's channel.
            reportStaticInitializationExceptions(fFeedbackChannel);

        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                // If setup throws, the shim is still returned with whatever fields were already
                // assigned, and only stderr hears about it, since the channel may not have been
                // built.
                System.err.println(safeGetTimestamp() + " [ERROR] [IntroscopeAgent] A problem occurred while attempting to initialize");
                t.printStackTrace(System.err);                
            } catch (ThreadDeath td) {
                throw td;                
            } catch (Throwable e) {              
            }
        }
    }
    
    /**
     * Do not call this directly.
     * <p>
     * Internal use only. Creates the delegate in single threaded manner
     * <p>
     */
    private final synchronized IAgent createDelegate(final String mainClassName)
    {
        // Checked again under the lock, because another thread may have finished creation while
        // this one waited for the monitor.
        if (fDelegate != null)
        {
            return fDelegate;
        }

        // A recorded failure returns the null delegate without retrying.
        if (fDelegateCreationHasFailed)
        {
            return fDelegate;
        }

        //
        // Mark this thread as creating the delegate.
        //
        setDelegateCreationInProgress();
        
        try
        {
        	// The in-progress mark set just before this call makes getDelegateAgent, and so every
        	// entry point, back off if the agent's own construction runs instrumented code on this
        	// thread. The monitor is reentrant, so without the mark that thread would start a
        	// second, nested creation.
        	doCreateDelegate(mainClassName);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
        	// When running under ProbeBuilder, the failure is not reported.
        	if (System.getProperty("com.dorratra.probebuilder.wizard") == null)
        	{
        	    // Failures to initialize the tracing engine should not in general be problematic.
        	    // User code should continue to run.
        	    // Individual transactions will not be traced.
        	    if (AInstrumentationHelper.isValidate())
        	    {
        		    // Like the regular report below it, this validation output is skipped when the
        		    // wizard system property is set; the failure is still recorded either way.
        		    AInstrumentationHelper.getValidationFeedbackChannel().error("A problem occurred while attempting to create the delegate agent", t);
        		
        	    }

        	    try
                {
                    // Stop async logging and buffering before reporting the failure.
                    fFeedbackChannel.removeAsyncLoggingFromHeartbeat();
                    fFeedbackChannel.setShouldBuffer(false);
                    // While this thread is still marked as creating, handleError's lookup of the
                    // feedback channel sees no delegate and falls back to fFeedbackChannel instead
                    // of recursing into creation.
                    handleError("A problem occurred while attempting to create the delegate agent", t);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable e)
                {
            	    // Can't allow exceptions to escape.                    
                }
        	}

        	// Clearing matters when the failure came after doCreateDelegate had already assigned
        	// fDelegate, as with an exception from postConstructionInitialize, so this call and
        	// later ones don't return that delegate.
        	fDelegate = null;
        	fDelegateCreationHasFailed = true;
        }
        finally
        {
            // In finally so that, even when ThreadDeath propagates or creation fails, this thread
            // is no longer treated as creating the delegate.
            clearDelegateCreationInProgress();
        }

        // The new delegate, or null after a failure.
        return fDelegate;
    }
    
    /*
     * Protected methods.
     */
    protected void doCreateDelegate(final String mainClassName) throws Throwable {
        // One flag covers both retry loops, so only one interruption is tolerated in total. For
        // example, one interruption during construction and another during
        // postConstructionInitialize end in AgentNotAvailableException, which createDelegate
        // records as a failure.
        boolean caughtInterrupted = false;

        //
        // Create
        //
        EnterpriseAgent delegateAgent = null;
        
        boolean completed = false;
        while (!completed)
        {
            try
            {
                delegateAgent = NativeConcreteAgentFactory.newConcreteAgent(fFeedbackChannel, mainClassName);                
                // fDelegate is assigned before post-construction initialization runs, which is why
                // both the interrupt path below and createDelegate's catch clear it again on
                // failure.
                fDelegate = delegateAgent.createAgentWrapper(delegateAgent);

                completed = true;
            }
            catch (InterruptedException ie)
            {
                if (caughtInterrupted)
                {
                    fFeedbackChannel.error("The thread was interrupted multiple times while creating the Agent.  The Agent will not run.");
                    fFeedbackChannel.debug(ie);
                    throw new AgentNotAvailableException();
                }

                fFeedbackChannel.info("The thread was interrupted while creating the Agent.  Agent creation will be retried.");
                caughtInterrupted = true;
            }
        }

        //
        // Post construction initialize.
        //
        completed = false;

        while (!completed)
        {
            try
            {
                // A retry repeats only postConstructionInitialize and reuses the agent built
                // above.
                delegateAgent.postConstructionInitialize();

                completed = true;
            }
            catch (InterruptedException ie)
            {
                if (caughtInterrupted)
                {
                    // Dropped before throwing so an interrupted initialization leaves no delegate
                    // in the field.
                    fDelegate = null;
                    fFeedbackChannel.error("The thread was interrupted multiple times while initializing the Agent.  The Agent will not run.");
                    fFeedbackChannel.debug(ie);
                    throw new AgentNotAvailableException();
                }

                fFeedbackChannel.info("The thread was interrupted while initializing the Agent.  Agent initialization will be retried.");
                caughtInterrupted = true;
            }
        }

        // As in doCreateAgentShim, the absorbed interrupt is restored once both steps have
        // succeeded.
        if (caughtInterrupted)
        {
            // Reset interrupted state
            Thread.currentThread().interrupt();
        }
    }

    /*
     * Instance methods.
     */
    public final IModuleFeedbackChannel IAgentShim_getModuleFeedback() {
        // This lookup may trigger delegate creation; until a delegate exists, or if it never does,
        // the shim's own channel is returned.
        IAgent delegateAgent = getDelegateAgent();
        if (delegateAgent != null) {
            return delegateAgent.IAgent_getModuleFeedback();
        } 
        
        return fFeedbackChannel;
    }

    public final IAgent IAgentShim_getAgent() throws AgentNotAvailableException
    {        
        // Three outcomes are possible: the delegate; null when the calling thread is itself in the
        // middle of creating it; otherwise AgentNotAvailableException, which covers both a
        // recorded failure and the forced-unavailable debug flag. Callers must therefore cope with
        // a null return.
        IAgent delegateAgent = getDelegateAgent();
        if (delegateAgent == null)
        {
            // While this thread is creating the delegate, there is no agent yet.
            if (isDelegateCreationInProgress())
            {
                return null;
            }

            throw new AgentNotAvailableException();
        }

        return delegateAgent;
    }

    /**
     * Returns a flag indicating whether or not the metric is shut off.  If the agent is not 
     * available the returned value is <code>true</code>.
     * 
     * @param metric	The AgentMetric in question.
     * 
     * @return	<code>true</code> if the metric is shut off or the agent is not available, 
     * 			<code>false</code> if the metric is on and the agent is available.
     */
    public boolean IAgentShim_isMetricShutOff(final AgentMetric metric)
    {	
    	// Starts as shut off, so metrics are suppressed whenever no delegate exists.
    	boolean metricIsShutOff = true;
        
        IAgent delegateAgent = getDelegateAgent();
        if (delegateAgent != null)
        {
        	metricIsShutOff = delegateAgent.IAgent_isMetricShutOff(metric);        	
        }
        
        return metricIsShutOff;
    }

    
    /**
     * Checks run in this order: the forced flag; the unlocked fast path; this thread's in-progress
     * mark, which stops a nested creation on the same thread; the failure flag; and only then the
     * locked createDelegate. Other threads arriving during creation block on createDelegate's
     * monitor and then see its result.
     */
    private final IAgent getDelegateAgent() {      

        if (fDebug_ForceAgentNotAvailable)
        {
            return null;
        }
        
        //
        // Fastest path: already initialized.
        //
        if (fDelegate != null)
        {
            return fDelegate;
        }

        //
        // This thread is already creating the delegate.
        //
        if (isDelegateCreationInProgress())
        {
            return null;
        }

        if (fDelegateCreationHasFailed)
        {
            // createDelegate clears fDelegate when it records a failure, so this returns null.
            return fDelegate;
        }

        // Creation is synchronized and marks the thread as creating the delegate.
        return createDelegate(fMainClassName);
    }

    //
    // Advanced notices.
    //
    
    public final void debug_forceAgentNotAvailable(boolean forceAgentNotAvailable)
    {
        // The flag is static, so this switches the agent off for every shim, not just this one.
        fDebug_ForceAgentNotAvailable = forceAgentNotAvailable;
    }
    
    //
    // TLS
    //
    public final static Object getAgentShimThreadLocal() {
        // Returns the calling thread's record as an Object; the overloads taking that Object let
        // each entry point fetch it once and reuse it.
        return fThreadLocalData.get();
    }    
    
    //
    // Issues with Agent delegate lifecycle management.
    // 
    public final static Object getUnsafe()
    {
    	Unsafe unsafe = null;

        try
        {
        	// If obtaining Unsafe throws, the Throwable is absorbed and null is returned, which
        	// throwApplicationException treats as nothing to do.
        	unsafe = Unsafe.getUnsafe();
        }
        catch (Throwable t)
        {
        }
                
        return unsafe;
    }
    
    /**
     * Throws the given Throwable, checked or not, without declaring it, by way of
     * Unsafe.throwException; when Unsafe isn't available the method returns normally and nothing
     * is thrown.
     */
    public final static void throwApplicationException(Throwable t)
    {
        Unsafe unsafe = (Unsafe) getUnsafe();
        if (unsafe != null)
        {
        	unsafe.throwException(t);
        }
    }

    public final static boolean isDelegateCreationInProgress()
    {
        return isDelegateCreationInProgress(getAgentShimThreadLocal());
    }

    /**
     * The argument must be the record from getAgentShimThreadLocal, or the cast fails.
     */
    public final static boolean isDelegateCreationInProgress(final Object tl)
    {
        final AgentShimThreadLocalData data = (AgentShimThreadLocalData) tl;
        return data.fDelegateCreationInProgress;
    }

    public final static void setDelegateCreationInProgress()
    {
        setDelegateCreationInProgress(getAgentShimThreadLocal());
    }

    /**
     * Only the creating thread's own record is marked, so other threads still proceed to
     * createDelegate and wait on its monitor rather than backing off.
     */
    public final static void setDelegateCreationInProgress(final Object tl)
    {
        final AgentShimThreadLocalData data = (AgentShimThreadLocalData) tl;
        data.fDelegateCreationInProgress = true;
    }

    public final static void clearDelegateCreationInProgress()
    {
        clearDelegateCreationInProgress(getAgentShimThreadLocal());
    }

    public final static void clearDelegateCreationInProgress(final Object tl)
    {
        final AgentShimThreadLocalData data = (AgentShimThreadLocalData) tl;
        data.fDelegateCreationInProgress = false;
    }
    
    //
    // Issues with instrumentation of Agent's code.
    //
    public final static boolean isThreadInAgentCode()
    {
        return isThreadInAgentCode(getAgentShimThreadLocal());
    }

    /**
     * A null argument falls back to the calling thread's own record.
     */
    public final static boolean isThreadInAgentCode(final Object tl)
    {
        final AgentShimThreadLocalData data = (tl == null) ? ((AgentShimThreadLocalData) getAgentShimThreadLocal())
                : ((AgentShimThreadLocalData) tl);
        return data.fExecutionInsideAgentCode > 0;
    }

    public final static void setThreadInAgentCode()
    {
        setThreadInAgentCode(getAgentShimThreadLocal());
    }

    /**
     * Increments the depth, so nested entries stack up; exitThreadInAgentCode removes one level
     * and clearThreadInAgentCode removes all of them.
     */
    public final static void setThreadInAgentCode(final Object tl)
    {
        final AgentShimThreadLocalData data = (tl == null) ? ((AgentShimThreadLocalData) getAgentShimThreadLocal())
                : ((AgentShimThreadLocalData) tl);
        
        data.fExecutionInsideAgentCode++;
    }

    public final static void clearThreadInAgentCode()
    {
        clearThreadInAgentCode(getAgentShimThreadLocal());
    }

    public final static void clearThreadInAgentCode(final Object tl) {
        final AgentShimThreadLocalData data = (tl == null) ? ((AgentShimThreadLocalData) getAgentShimThreadLocal())
                : ((AgentShimThreadLocalData) tl);

        // Resets the depth to zero regardless of nesting, unlike exitThreadInAgentCode, which
        // removes a single level.
        data.fExecutionInsideAgentCode = 0;
    }

    public final static void exitThreadInAgentCode()
    {
        clearThreadInAgentCode(getAgentShimThreadLocal());
    }

    public final static void exitThreadInAgentCode(final Object tl) {
        final AgentShimThreadLocalData data = (tl == null) ? ((AgentShimThreadLocalData) getAgentShimThreadLocal())
                : ((AgentShimThreadLocalData) tl);
        // For example, a class transform running inside a tracer load moves the depth from 1 to 2
        // and back to 1, so the outer entry point's guard still holds.
        data.fExecutionInsideAgentCode--;
    }

    //
    // Methods called by the transformation engine.
    //
    public final static void ProbeBuilderEntryPoint_initializeAgentShim(String mainClassName) {

        // When called while this thread is building the delegate, returning here keeps
        // initialization from recursing into creation.
        if (isDelegateCreationInProgress()) {
            return;
        }
        
        try  
        {
            // Beyond making sure the shim exists, getDelegateAgent forces the delegate to be built
            // now rather than on the first traced call.
            AgentShim singleton = internalGetAgentShim(mainClassName);
            if (singleton != null) {
                singleton.getDelegateAgent();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
      
        catch (Throwable t) 
        {
            try
            {
                handleError("A problem occurred while initializing the Agent shim", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {               
                // Can't allow exceptions to escape.                    
            }
        }
    }

    
    public final static void ProbeBuilderEntryPoint_traceThrownException(Throwable exception, String className, String methodName)
    {    	
		// Fetched once and passed to each helper, so the ThreadLocal is looked up only once per
		// call.
		Object tl = getAgentShimThreadLocal();

        if (isDelegateCreationInProgress(tl)) {
            return;
        }

        // Skipping when already inside agent code keeps exceptions thrown or caught by the agent
        // itself from being traced, which would re-enter this method.
        if (isThreadInAgentCode(tl)) {
            return;
        }
        
        try  
        {
            // The guard above admits only a depth of zero, so this raises the depth to exactly
            // one, and resetting it in the finally block has the same effect as a single
            // decrement.
            setThreadInAgentCode(tl);
            ExceptionProcessor.traceThrownException(exception, className, methodName);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }      
        catch (Throwable t) 
        {
            try
            {
                handleError("A problem occurred while tracing a thrown exception", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally
        {
            // Runs even after a reported failure, so the thread isn't left marked as inside agent
            // code.
            clearThreadInAgentCode(tl);
        }
    }


    public final static void ProbeBuilderEntryPoint_traceCaughtException(Throwable exception, String className, String methodName)
    {    	
		Object tl = getAgentShimThreadLocal();

        // Same two guards and depth handling as the thrown-exception entry point; only the
        // ExceptionProcessor method called differs.
        if (isDelegateCreationInProgress(tl)) {
            return;
        }

        if (isThreadInAgentCode(tl)) {
            return;
        }
        
        try  
        {
            setThreadInAgentCode(tl);
            ExceptionProcessor.traceCaughtException(exception, className, methodName);
        }
        catch (ThreadDeath td)
        {
            throw td;
        } 
        catch (Throwable t)
        {
            try
            {
                handleError("A problem occurred while tracing a caught exception", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally
        {
            clearThreadInAgentCode(tl);
        }
    }
    
  
    /**
     * Every abnormal path returns sDesperationTracer: this thread mid-creation, a re-entrant call,
     * or any failure, including AgentNotAvailableException from IAgentShim_getAgent. The
     * instrumented method therefore gets the fallback tracer rather than an exception, except for
     * ThreadDeath.
     */
    public final static IMethodTracer ProbeBuilderEntryPoint_loadTracer(
            final int probeHashCode,
            final String probeClassName,
            final String probeMethodName,
            final String probeMethodDescriptor,
            final Object tracedObject,
            final String tracerEncoding)
    {
    	Object tl = getAgentShimThreadLocal();

        if (isDelegateCreationInProgress(tl)) {
            return sDesperationTracer;
        }
        
        if (isThreadInAgentCode(tl)) {
            return sDesperationTracer;
        }
                
        try {
        	setThreadInAgentCode(tl);

            return getAgentShim().IAgentShim_getAgent().IAgent_loadTracer(
                                                                          probeHashCode, 
                                                                          probeClassName, 
                                                                          probeMethodName, 
                                                                          probeMethodDescriptor,
                                                                          tracedObject,
                                                                          tracerEncoding);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t) {         
            try
            {
            	// The message names the probed method through
            	// NameUtilities.generateFullMethodName, built from the class, method and
            	// descriptor.
            	handleError("A problem occurred while loading the tracers for " +
                NameUtilities.generateFullMethodName(probeClassName, probeMethodName, probeMethodDescriptor) + ".", t 
            );
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally {   
            clearThreadInAgentCode(tl);
        }
        
        return sDesperationTracer;
    }

	
    /**
     * Same flow as ProbeBuilderEntryPoint_loadTracer, but asks for a parameterized tracer; one
     * fallback serves both because it is declared as IParameterizedMethodTracer.
     */
    public final static IParameterizedMethodTracer ProbeBuilderEntryPoint_loadParameterizedTracer(
            final int probeHashCode,
            final String probeClassName,
            final String probeMethodName,
            final String probeMethodDescriptor,
            final Object tracedObject,
            final String tracerEncoding)
    {
    	Object tl = getAgentShimThreadLocal();

        if (isDelegateCreationInProgress(tl)) {
            return sDesperationTracer;
        }
        
        if (isThreadInAgentCode(tl)) {
            return sDesperationTracer;
        }
        
        try  {
        	setThreadInAgentCode(tl);

            return getAgentShim().IAgentShim_getAgent().IAgent_loadParameterizedTracer(
                                                                                       probeHashCode, 
                                                                                       probeClassName, 
                                                                                       probeMethodName, 
                                                                                       probeMethodDescriptor,
                                                                                       tracedObject,
                                                                                       tracerEncoding);
        }
        catch (ThreadDeath td)
        {
            throw td;
        } 
        catch (Throwable t) {         
            try
            {
                handleError("A problem occurred while loading the tracers for " +
                	      NameUtilities.generateFullMethodName(probeClassName, probeMethodName, probeMethodDescriptor) + ".", t
                	  );
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally {   
            clearThreadInAgentCode(tl);
        }
        
        return sDesperationTracer;
    }

    public final static void ProbeBuilderEntryPoint_noticeEvent(
    					    Object eventSpecificReference,
                            String probeClassName,
                            String probeMethodName,
                            String probeMethodDescriptor,
                            String eventNoticingClass,
                            String eventType,
                            String eventSpecificData,
                            String eventSpecificData2)
    {
    	Object tl = getAgentShimThreadLocal();

        if (isDelegateCreationInProgress(tl)) {
            return;
        }
        
        if (isThreadInAgentCode(tl)) {
            return;
        }
                
        try {
        	setThreadInAgentCode(tl);
            // eventSpecificReference, the first parameter here, becomes the sixth argument of the
            // delegate call; the other arguments keep their order.
            getAgentShim().IAgentShim_getAgent().IAgent_noticeEvent(
                                                                    probeClassName, 
                                                                    probeMethodName, 
                                                                    probeMethodDescriptor, 
                                                                    eventNoticingClass, 
                                                                    eventType, 
                                                                    eventSpecificReference,
                                                                    eventSpecificData, 
                                                                    eventSpecificData2);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        
        catch (Throwable t)
        {
            try
            {
                handleError("A problem occurred while noticing an " + eventType + " event in " +
                        NameUtilities.generateFullMethodName(probeClassName, probeMethodName, probeMethodDescriptor) + ".", t                                
                    );
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally {   
            clearThreadInAgentCode(tl);
        }        
    }

        
	/*
	 * Lets the agent substitute the result of a probed call. Returns origResult when the
	 * agent is not available or the substitution fails.
	 */
    public final static Object ProbeBuilderEntryPoint_substituteResult(Object origResult, Object tracedObject, String substituterName) {
        // The result starts as origResult, so every early return and every failure hands the
        // caller's value back unchanged.
        Object result = origResult; // Default to no alternate result.
        
        Object tl = getAgentShimThreadLocal();

        if (isDelegateCreationInProgress(tl)) {
            return result;
        }
        
        if (isThreadInAgentCode(tl)) {
            return result;
        }
        
        try {
        	setThreadInAgentCode(tl);
        	// The delegate takes tracedObject first and origResult second, the reverse of this
        	// method's parameter order.
        	result = getAgentShim().IAgentShim_getAgent().substituteResult( tracedObject, origResult, substituterName);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }       
        catch (Throwable t) {
            try
            {
                handleError("A problem occurred while doing result substitution", t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally {   
            clearThreadInAgentCode(tl);
        }        

        return result;
    }
    
    public final static void ProbeBuilderEntryPoint_transformAssembly(
    					    final int assemblyID,
                            final String assemblyPath)
    {
       Object tl = getAgentShimThreadLocal();

        // Unlike the tracing entry points, transforms are not skipped when the thread is already
        // in agent code. The depth is raised here and lowered by one in the finally block rather
        // than reset, so an outer entry point's mark survives.
        if (isDelegateCreationInProgress(tl)) {
            return;
        }

        try  
        {
            setThreadInAgentCode(tl);
            getAgentShim().IAgentShim_getAgent().IAgent_transformAssembly(assemblyID, assemblyPath);
        }      
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t) 
        {
            try
            {
                handleError("A problem occurred while transforming " + assemblyPath, t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally
        {
            exitThreadInAgentCode(tl);
        }
    }

    /**
     * Transform the bytes for class.
     * <p>
     * 
     * Happens to only delegate further.
     * 
     * @param classLoaderIsAvailable
     *            whether the class loader is available
     * @param loader
     *            the class loader that is loading this class
     * @param className
     *            the name of the class
     * @param classBeingRedefined
     *            the class being redefined
     * @param protectionDomain
     *            the protection domain
     * @param classBytes
     *            the current probe bytes for the class
     * @return the transformed classBytes, or null if transformation failed
     */
    public final static byte[] ProbeBuilderEntryPoint_transformClass(
                    final boolean classLoaderIsAvailable,
                    final ClassLoader loader,
                    final String className,
                    final Class classBeingRedefined,
                    final ProtectionDomain protectionDomain,
                    final byte[] classBytes)
    {
        Object tl = getAgentShimThreadLocal();

        // While this thread builds the delegate, a first-time class load returns null at once,
        // while a redefinition, with a non-null classBeingRedefined, falls through to the normal
        // path.
        if (isDelegateCreationInProgress(tl)) 
        {
            if (classBeingRedefined == null) 
            {
                return null;
            }
        }

        try  
        {
            setThreadInAgentCode(tl);
            byte[] result = getAgentShim().IAgentShim_getAgent().IAgent_transformClass(
                                                                       classLoaderIsAvailable,
                                                                       loader,
                                                                       className,
                                                                       classBeingRedefined,
                                                                       protectionDomain,
                                                                       classBytes);
            return result;
        }
        catch (ThreadDeath td)
        {
            throw td;
        }       
        catch (Throwable t) 
        {
            try
            {
                handleError("A problem occurred while transforming " + className, t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally
        {
            exitThreadInAgentCode(tl);
        }
        
        // Reached only after a failure has been reported; null means no transformed bytes.
        return null;
    }

    /**
     *  Transform method.
     *  <p>
     * 
     * @param modeledClass
     *            the class
     * @param modeledMethod
     *            the method
     * @return the transformed method bytes, or null if transformation failed
     */
    public final static byte[] ProbeBuilderEntryPoint_transformMethod(
                       final IModeledClass modeledClass,
                       final IModeledMethod modeledMethod,
                       final byte[] methodBytes,
                       final Object contextCallback)
    {            
        Object tl = getAgentShimThreadLocal();

        // Method transforms are refused outright during delegate creation, without the exception
        // made for class redefinitions.
        if (isDelegateCreationInProgress(tl)) 
        {
            return null;
        }

        try  
        {
            setThreadInAgentCode(tl);
            return getAgentShim().IAgentShim_getAgent().IAgent_transformMethod(
                                                                       modeledClass,
                                                                       modeledMethod,
                                                                       methodBytes,
                                                                       contextCallback);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t) 
        {
            try
            {
                // The message reads the class and method names from the modeled objects; if that
                // throws, the inner catch absorbs it and null is still returned.
                handleError("A problem occurred while transforming method " + modeledClass.getClassName() + "." + modeledMethod.getMethodName(), t);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable e)
            {
                // Can't allow exceptions to escape.                    
            }
        }
        finally
        {
            exitThreadInAgentCode(tl);
        }
        
        return null;
    }

}
