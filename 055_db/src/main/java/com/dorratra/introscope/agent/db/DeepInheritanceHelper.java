/*
 * Records which classes are inheritance roots and which roots stand for an annotation, then
 * answers whether a class being transformed extends or implements one of them, deeply or directly.
 * The first time a root is seen, the class tree below it is scheduled for redefinition on the
 * agent's configuration heartbeat after a configured delay, with a bounded number of attempts.
 * Deep match requests are timed, and the running per-interval and total times can turn deep
 * matching off until the auto turn-off setting changes. The single instance is built lazily
 * through a holder class, and its constructor registers hot configuration properties whose setters
 * update the volatile limits. An aging class cache is also kept, which ages entries once
 * startClassCache has run.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IOldDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.adt.ConcurrentAgingThreadLocalHashMap;
import com.dorratra.util.adt.DatedValue;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the inheritance and annotation roots found during transformation, answers
 * deep and shallow match requests against them and redefines the class tree below a newly found root.
 */
public final class DeepInheritanceHelper
    implements IOldDeepInheritanceHelper
{
    // annotation to root classes, parent to children, and the known inheritance roots
    private final ConcurrentHashMap<IClassName, ConcurrentHashMap<IClassName, Boolean>> fAnnotationMap;
    /**
     * Maps a parent class name to the set of its child names; inner maps serve as concurrent sets
     * holding the shared Boolean value, and entries are added only through
     * storeParentChildRelation.
     */
    private final ConcurrentHashMap<IClassName, ConcurrentHashMap<IClassName, Boolean>> fParentMap;
    /**
     * Serves as a concurrent set of root names; the first putIfAbsent for a name decides whether
     * its tree is redefined, and a lookup here gates addInheritanceMatchRequest.
     */
    private final ConcurrentHashMap<IClassName, Boolean> fRootMap;

    /**
     * Aging cache handed out by getClassCache; aging only begins once startClassCache has been
     * called.
     */
    private final MyClassCache fClassCache;

    // singleton support

    // constructor
    private DeepInheritanceHelper() {
        // Field initializers, including the config defaults and the zero delay, run before this
        // body, so the values set by initShutDownParameters below are the ones that remain.
        fAnnotationMap = new ConcurrentHashMap<IClassName, ConcurrentHashMap<IClassName, Boolean>>();
        fParentMap = new ConcurrentHashMap<IClassName, ConcurrentHashMap<IClassName, Boolean>>();
        fRootMap = new ConcurrentHashMap<IClassName, Boolean>();
        fClassCache = new MyClassCache();
        // Must come after the maps exist; it reads the agent, so building the instance needs
        // AgentShim to supply one.
        initShutDownParameters();
    }

    // singleton holder
    private static class DeepInheritanceHelperHolder
    {
        /**
         * Created when the holder class is first initialized, which the JVM does once under its
         * class-init lock, on the first getInstance call.
         */
        private static final DeepInheritanceHelper fInstance = new DeepInheritanceHelper();
    }

    // get the singleton instance
    public static DeepInheritanceHelper getInstance() {
        return DeepInheritanceHelperHolder.fInstance;
    }

    /**
     * Synchronized so two callers cannot start aging interleaved; the feedback channel is set
     * first so the cache can log from the moment aging begins.
     */
    public final synchronized void startClassCache(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
                                                      long agingTime, long updateAgingFrequency)
    {
        fClassCache.setFeedback(feedback);
        fClassCache.startAging(beat, agingTime, updateAgingFrequency);
    }

    /**
     * Adapts the String-keyed aging map to the Object-keyed IAgedMap by using each key's toString,
     * so distinct key objects with equal strings share one entry.
     */
    private static final class MyClassCache extends
        ConcurrentAgingThreadLocalHashMap<String, Object> implements IAgedMap
    {
		private static final long serialVersionUID = -763834306071020193L;

		public MyClassCache()
        {}
        
        public Object addAged(Object key, Object value)
        {
        	return putAged(key.toString(), value);
        }

        public Object getAged(Object key)
        {
        	// get yields the dated wrapper rather than the value, which is why null is checked
        	// before unwrapping.
        	DatedValue<Object> dv = get(key.toString());
        	if (dv == null)
        	{
        		return null;
        	}
        	//refresh
        	dv.setDate(System.currentTimeMillis());
        	// Because the date was just reset, an entry's age is counted from its last read, so
        	// entries read often keep looking fresh.
        	return dv.get();        	
        }

        public Object addAgedIfAbsent(Object key, Object value)
        {
        	// As in addAged the key is turned into a string first, so the absence test is made on
        	// the string form.
        	return putAgedIfAbsent(key.toString(), value);
        }
    }

    /**
     * Tags every log message and configuration property registered by this class.
     */
    public static final Module kModule = new Module("DeepInheritanceHelper");

    /**
     * With the check count <= kMaxRetry in redefineTree, runs one to three return the real
     * redefinition result and the fourth run gives up.
     */
    protected static final int kMaxRetry = 3;

    /**
     * shared variable for ConcurrentHashMap to indicate the boolean "true"
     * we could use same object to save space because the class name key should be different
     */
    private static Boolean kTrue = Boolean.TRUE;

    // CONFIGURATION PROPERTY constants
    public static String  kDeepInheritanceAutoEnableKey = "introscope.autoprobe.deepinheritance.auto.turnoff.enable";
    /**
     * Keys name the configuration properties, the _default values seed both the volatile state and
     * the registered properties, and the Desp strings are passed as each property's description
     * argument.
     */
    public static boolean kDeepInheritanceAutoEnable_default = true;
    public static String  kDeepInheritanceAutoEnableDesp = "IntroscopeAutoprobeDeepinheritanceAutoturnoffEnable";
    public static String  kDeepInheritanceRequestsKey = "introscope.autoprobe.deepinheritance.auto.turnoff.requests.per.interval";
    public static int     kDeepInheritanceRequests_default = 100;
    public static String  kDeepInheritanceRequestsDesp = "IntroscopeAutoprobeDeepinheritanceAutoturnoffRequestsPerInterval";
    public static String  kDeepInheritanceMaxTimeKey = "introscope.autoprobe.deepinheritance.auto.turnoff.maxtime.per.interval";
    /**
     * 12000 ms, the per-interval time limit, checked only once an interval has reached its request
     * count.
     */
    public static int     kDeepInheritanceMaxTime_default = 120 * 100;
    public static String  kDeepInheritanceMaxTimeDesp = "IntroscopeAutoprobeDeepinheritanceAutoturnoffMaxTimePerInterval";
    public static String  kDeepInheritanceMaxTimeTotalKey = "introscope.autoprobe.deepinheritance.auto.turnoff.maxtime.total";
    /**
     * 120000 ms, the limit on time summed over all timed requests since the counters were last
     * reset by setCfgAutoShutDownDeepInheritanceEnabled.
     */
    public static int     kDeepInheritanceMaxTimeTotal_default = 120 * 1000;
    public static String  kDeepInheritanceMaxTimeTotalDesp = "IntroscopeAutoprobeDeepinheritanceAutoturnoffRequestsTotal";

    // STATE
    private volatile boolean fCfgAutoShutDownDeepInheritanceEnabled = kDeepInheritanceAutoEnable_default;
    /**
     * Volatile because the configuration setters write these fields while transforming threads
     * read them outside any lock; the counters below are only changed under the instance lock.
     */
    private volatile int     fCfgRequestsForDeepInheritance         = kDeepInheritanceRequests_default;
    private volatile int     fCfgMaxTimeSpentOnDeepInheritance      = kDeepInheritanceMaxTime_default;
    private volatile int     fCfgMaxTotalTimeSpentOnDeepInheritance = kDeepInheritanceMaxTimeTotal_default;
    /**
     * Interval counters are zeroed when an interval passes its time check; the total counters are
     * reset only when the enable setting changes.
     */
    private volatile int     fTimeSpentOnDeepInheritance            = 0;
    private volatile int     fRequestsForDeepInheritance            = 0;
    private volatile int     fTotalTimeSpentOnDeepInheritance       = 0;
    private volatile int     fTotalRequestsForDeepInheritance       = 0;
    /**
     * Once true, both deep match requests return false at once and no further time is recorded.
     */
    private volatile boolean fAutoShutDownDeepInheritance           = false;

    private void setCfgAutoShutDownDeepInheritanceEnabled(final boolean inValue) {
        boolean oldValue = false;
        // oldValue is captured under the lock so the log line reports the value this call actually
        // replaced.
        synchronized (this) {
            oldValue          = fCfgAutoShutDownDeepInheritanceEnabled;
            fCfgAutoShutDownDeepInheritanceEnabled = inValue;
            // make sure we have a good state when the client changed the parameters
            if (oldValue != inValue) {
                // Any change of the switch, on or off, clears the turned-off state and every
                // counter, so toggling the property brings deep matching back.
                fAutoShutDownDeepInheritance = false;
                fTimeSpentOnDeepInheritance = 0;
                fTotalTimeSpentOnDeepInheritance = 0;
                fRequestsForDeepInheritance = 0;
                fTotalRequestsForDeepInheritance = 0;
            }
        }
        // Done after leaving the lock, so logging never holds up threads that are timing requests.
        IModuleFeedbackChannel log = getAgent().IAgent_getModuleFeedback();
        log.info(kModule, "auto turn off feature was " + oldValue + " ; Now it is : " + inValue);
    }

    private void setCfgRequestsForDeepInheritance(int inValue) {
        // Read on the next timed request; no counters are reset, so a lowered count can end the
        // current interval on that request.
        fCfgRequestsForDeepInheritance = inValue;
    }

    private void setCfgMaxTimeSpentOnDeepInheritance(int inValue) {
        fCfgMaxTimeSpentOnDeepInheritance = inValue;
    }

    private void setCfgMaxTotalTimeSpentOnDeepInheritance(int inValue) {
        fCfgMaxTotalTimeSpentOnDeepInheritance = inValue;
    }

    private final void initShutDownParameters() {
        // Requires an available agent; the feedback channel, localizer and configuration manager
        // used below all come from it.
        IAgent agent = getAgent();
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
        ConfigurationManager configurationManager = agent.IAgent_getConfigurationManager();

        // Read once here rather than registered as a hot property, and this is the only
        // assignment, so redefineTree always uses the value found at construction.
        fRedfineServiceDelay = agent.IAgent_getIndexedProperties()
                            .safeGetPositiveIntProperty(kDeepInheritanceRedefinitionServiceDelayKey,
                                                        kDeepInheritanceRedefinitionServiceDelayKey_default,
                                                        feedback, localizer);
        // register enabling / disabling the turning off of deep inheritance
        BooleanConfigurationProperty autoShutDownEnable = new BooleanConfigurationProperty( kDeepInheritanceAutoEnableKey
                                                                                                   , Boolean.valueOf(kDeepInheritanceAutoEnable_default)
                                                                                                   , kDeepInheritanceAutoEnableDesp
                                                                                                   , false,false,feedback,kModule,localizer
        )
        {
            // Casts the new value to Boolean; the setter resets counters only when the value
            // actually changes.
            public void set(Object newValue) {setCfgAutoShutDownDeepInheritanceEnabled(((Boolean) newValue).booleanValue());}
        };
        configurationManager.add(autoShutDownEnable,true);
        // register amount of requests considered for deep inheritance analysis
        PositiveIntegerConfigurationProperty requests = new PositiveIntegerConfigurationProperty
                                                                    ( kDeepInheritanceRequestsKey
                                                                      , kDeepInheritanceRequests_default
                                                                      , kDeepInheritanceRequestsDesp
                                                                      , null
                                                                      , false,false,feedback,kModule,localizer
                )
        {
            // Stored as is without resetting any counters.
            public void set(Object value) {setCfgRequestsForDeepInheritance(((Integer) value).intValue());}
        };
        configurationManager.add(requests,true);
        // how much time is spent in the context of the deep inheritance algorithm per interval
        PositiveIntegerConfigurationProperty maxTimeSpent = new PositiveIntegerConfigurationProperty
                                                                    ( kDeepInheritanceMaxTimeKey
                                                                     , kDeepInheritanceMaxTime_default
                                                                     , kDeepInheritanceMaxTimeDesp
                                                                     , null
                                                                     , false,false,feedback,kModule,localizer
                )
        {
            public void set(Object value) {setCfgMaxTimeSpentOnDeepInheritance(((Integer) value).intValue());}
        };
        configurationManager.add(maxTimeSpent, true);
        // how much time is spent in total in the context of the deep inheritance algorithm
        PositiveIntegerConfigurationProperty maxTimeTotalSpent = new PositiveIntegerConfigurationProperty
                                                                    ( kDeepInheritanceMaxTimeTotalKey
                                                                     , kDeepInheritanceMaxTimeTotal_default
                                                                     , kDeepInheritanceMaxTimeTotalDesp
                                                                     , null
                                                                     , false,false,feedback,kModule,localizer
                )
        {
            public void set(Object value) {setCfgMaxTotalTimeSpentOnDeepInheritance(((Integer) value).intValue());}
        };
        configurationManager.add(maxTimeTotalSpent, true);
    }

    /**
     * Adds the time elapsed since the start timestamp to the counters and turns deep inheritance
     * off when the configured total or per-interval limits are exceeded.
     */
    private final void updateTimeOnDeepInheritance(final long startTimestamp) {
        // Checked before the lock as a quick exit; with the feature disabled no time or requests
        // are counted and deep matching is never turned off.
        if (!fCfgAutoShutDownDeepInheritanceEnabled) {
            return;
        }
        // Measured before taking the lock, so time spent waiting for the lock is not counted.
        final long duration = System.currentTimeMillis() - startTimestamp;
        String logMsg = null;
        synchronized (this) {
            // Once turned off, callers still in flight add nothing, which keeps the logged figures
            // as they were at turn-off.
            if (fAutoShutDownDeepInheritance) {
                return; //RETURN
            }
            // The long duration is narrowed to int by the compound assignment.
            fTimeSpentOnDeepInheritance       += duration;
            fTotalTimeSpentOnDeepInheritance  += duration;
            fRequestsForDeepInheritance++;
            fTotalRequestsForDeepInheritance++;
            // Example with defaults: if earlier requests total 119900 ms and this one takes 200
            // ms, the total becomes 120100, above 120000, and deep matching turns off whatever the
            // interval state.
            if (fTotalTimeSpentOnDeepInheritance > fCfgMaxTotalTimeSpentOnDeepInheritance) {
            	fAutoShutDownDeepInheritance = true;
            	logMsg = "Deep inheritance is automatically turned off due to large total delay. "
            			+"total time spent (ms) "+fTotalTimeSpentOnDeepInheritance
            			+" ; total requests: " + fTotalRequestsForDeepInheritance
            			+" ; interval time spent (ms): " + fTimeSpentOnDeepInheritance
            			+" ; interval requests: " + fRequestsForDeepInheritance;
            } else if (fRequestsForDeepInheritance >= fCfgRequestsForDeepInheritance) {
                // Example with defaults: on the hundredth request of an interval, a summed 12001
                // ms turns deep matching off, while 11000 ms zeroes the interval counters and
                // starts a new interval of 100 requests.
                if (fTimeSpentOnDeepInheritance > fCfgMaxTimeSpentOnDeepInheritance) {
                	fAutoShutDownDeepInheritance = true;
                	logMsg = "Deep inheritance is automatically turned off due to large delay in interval. "
                			+"total time spent (ms) "+fTotalTimeSpentOnDeepInheritance
                			+" ; total requests: " + fTotalRequestsForDeepInheritance
            			    +" ; interval time spent (ms): " + fTimeSpentOnDeepInheritance
            			    +" ; interval requests: " + fRequestsForDeepInheritance;
            	} else {
            	    fTimeSpentOnDeepInheritance  = 0;
            	    fRequestsForDeepInheritance  = 0;
            	}
            }
        }
        // logMsg is set only by the call that flipped the flag, so the turn-off is logged once
        // even when several threads finish together.
        if (fAutoShutDownDeepInheritance && logMsg != null) {
            IModuleFeedbackChannel log = getAgent().IAgent_getModuleFeedback();
            String cfgLogMsg = "Deep inheritance configuration: max total time spent (ms) "
                             + fCfgMaxTotalTimeSpentOnDeepInheritance
                             + " ; max interval time spent (ms): "+fCfgMaxTimeSpentOnDeepInheritance
            		         + " ; requests in interval: " + fCfgRequestsForDeepInheritance;
            log.info(kModule, cfgLogMsg);
            log.info(kModule, logMsg);
        }
    }

    /**
     * Returns the flag which if true indicates that any of the deep inheritance support
     * consumers should no longer consider it for performing instrumentation.
     */
    public final boolean isAutoShutDownDeepInheritance() {
        // Volatile read, so consumers see a turn-off made by another thread without locking.
        return fAutoShutDownDeepInheritance;
    }

    public final boolean addAnnotationMatchRequest(IModeledClass requesterClass, IClassName annotationClassName )
    {
		// Checked first so that after turn-off no time is measured or counted.
		if (fAutoShutDownDeepInheritance) {
	        return false;
	    }
		final long startTime = System.currentTimeMillis();		
		IAgent agent = getAgent();
		// Null means no root has been stored for this annotation yet.
		ConcurrentHashMap<IClassName,Boolean> interfaceNamesSet = fAnnotationMap.get(annotationClassName);
		if (interfaceNamesSet != null)
		{
			// The key set is a live, weakly consistent view, so roots stored concurrently may or
			// may not be visited in this loop.
			Set<IClassName> annotationRoots = interfaceNamesSet.keySet();

			// Iterate over all "root" classes to which parent we might match.
			// If we anywhere find deep inheritance from at least one root class, return true.
			for (IClassName c : annotationRoots)
			{
				// isInstanceOf tests the requester's whole hierarchy, not only its direct parents;
				// the first matching root ends the search.
				if (requesterClass.isInstanceOf(c))
				{
					if (getLog(agent).isTraceEnabled(kModule))
					{
						getLog(agent).trace(kModule, "[Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
								+ "IS deep instance of " + c.getReflectionFriendlyQualifiedNameString());
					}
					// Time is recorded on this match path and on the no-match path below, so both
					// count toward the limits.
					updateTimeOnDeepInheritance(startTime);
					return true;
			    } else {
			        if (getLog(agent).isTraceEnabled(kModule))
			        {
			            getLog(agent).trace(kModule, "[Annotation] Class "+requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
			            		            +"is not deep instance of "+c.getReflectionFriendlyQualifiedNameString());
			        }
			    }
			}
		} 
		else 
		{
		    if (getLog(agent).isTraceEnabled(kModule))
		    {
		    	getLog(agent).trace(kModule, "[Annotation] tempAnnotationName not loaded yet "+requesterClass.getClassName());
		    }		
		}
		// Reached when no roots exist for the annotation or none of them matched.
		updateTimeOnDeepInheritance(startTime);
		return false;
    }

    /**
     * Takes the agent so callers can reuse one lookup instead of calling getAgent for every log
     * line.
     */
    private final IModuleFeedbackChannel getLog (IAgent agent)
    {
    	return agent.IAgent_getModuleFeedback();
    }

    public final boolean addInheritanceMatchRequest( IModeledClass requesterClass,
            IClassName superClassOrInterfaceName)
    {
        if (fAutoShutDownDeepInheritance) {
            return false;
        }
        final long startTime = System.currentTimeMillis();
        final IModuleFeedbackChannel log = getAgent().IAgent_getModuleFeedback();
        // Only names already recorded by noticeFoundRoot are checked; any other name returns false
        // without an isInstanceOf call.
        Boolean interfaceNamesSet = fRootMap.get(superClassOrInterfaceName);
        if (interfaceNamesSet != null) {
            // A Throwable from the hierarchy check is logged and treated as no match; the time is
            // still recorded below.
            try
            {
                if (requesterClass.isInstanceOf(superClassOrInterfaceName)) {
                    if (log.isTraceEnabled(kModule)) {
                        log.trace( kModule
                                      , "[Deep Inheritance] Class "+requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
                                        +"is deep instance of "+superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString()
                        );
                    }
                    updateTimeOnDeepInheritance(startTime);
                    return true;
                } else {
                    if (log.isTraceEnabled(kModule)) {
                        log.trace( kModule
                                      , "[Deep Inheritance] Class "+requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
                                        +"is not deep instance of "+superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString()
                        );
                    }
                }
            }
            catch (Throwable t)
            {
                // Only the debug message carries the Throwable; the error message names the two
                // classes without it.
                if (log.isDebugEnabled(kModule)) {
                    log.debug ( kModule
                              , "[Deep Inheritance] Unexpected error when checking "+requesterClass.getClassName()
                                +" against "+superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString(), t
                    );
                }
                log.error (kModule, "[Deep Inheritance] Unexpected error when checking "+requesterClass.getClassName()
                                    +" against "+superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString());
            }
        }
        else
        {
            if (log.isTraceEnabled())
            {
                log.trace ( kModule
                                , "[Deep Inheritance] Inheritance class "+superClassOrInterfaceName.getReflectionFriendlyQualifiedNameString()+" not loaded yet "
                                  +requesterClass.getClassName()
                );
            }
        }
        updateTimeOnDeepInheritance(startTime);
        return false;
    }

    public final void noticeFoundRoot(IClassName className)
    {
    	IAgent agent = getAgent();
    	if (getLog(agent).isTraceEnabled(kModule))
        {
        	agent.IAgent_getModuleFeedback().trace( kModule, "Found root " + className);

        }
        // putIfAbsent returns null only for the first caller with this name, so concurrent notices
        // of the same root schedule one tree redefinition from this method.
        if (fRootMap.putIfAbsent(className, kTrue) == null)
        {
            redefineTree(className);
        }
    }

    public final void redefineTree(final IClassName className)
    {
        // A one-element array so the anonymous callback can set it; a captured local must be
        // effectively final, but its contents may change.
        final boolean[] flagTerminate = new boolean[1];
        // redefine the class tree in the background after the configured delay, retrying a limited number of times
    	new WaitAndExecuteBehavior(getAgent().IAgent_getConfigHeartbeat(), fRedfineServiceDelay,
    	                            (System.currentTimeMillis())+"")
    	{
		    // Counts runs of this behavior; it lives in the anonymous instance, so each
		    // redefineTree call keeps its own count.
		    int count = 0;
			@Override
			protected boolean execute()
			{
				// Cleared at the start of every run so only an unsupported operation reported in
				// this run stops the retries.
				flagTerminate[0] = false;
				count++;
				final IAgent agent = getAgent();
				getLog(agent).debug(kModule,
				          "Running the background deep instrumentation process for class "+className+
				          " after a delay of :"+fRedfineServiceDelay+" ms");
				IDynamicInstrumentationTransformer t =
					agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
					// The callback only traces each redefined class and flags an unsupported
					// operation; it does not change the result stored here.
					final boolean succeded = t.redefineClassTree(className,
					new IClassRedefinitionCallback()
					{
						public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream)
						{
							if (getLog(agent).isTraceEnabled(kModule))
							{
								getLog(agent).trace(kModule, "Redefined " + redefinedClass.getName());
							}
						}

						public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream)
						{
							flagTerminate[0] = true; // stop retrying
						}
					}, false, false);
				// Example: runs one to three return the redefinition result; the fourth run, or
				// any run whose callback flagged an unsupported operation, logs and returns true
				// regardless of succeded.
				if ((count <= kMaxRetry) && !flagTerminate[0])
				{
					return succeded;
				}

				getLog(agent).info(kModule,"The background instrumentation process for deep inheritance support has failed "+
				          count + " times; won't retry");
				return true;
			}
		};
    }

    public static final IAgent getAgent()
    {
		try
		{
			// On AgentNotAvailableException the stack trace is printed and null returned, so
			// callers get null rather than an exception.
			return AgentShim.getAgent();
		} catch (AgentNotAvailableException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public final void noticeFoundAnnotationRoot(IClassName rootName, IClassName annotationName)
	{
		IAgent agent = getAgent();
		if (getLog(agent).isTraceEnabled(kModule))
        {
			getAgent().IAgent_getModuleFeedback().trace(kModule, "Found annotation root " + rootName + " for annotation " + annotationName);
        }

		// True only when this annotation had no roots before; a further root for an annotation
		// already known is stored but triggers no redefinition.
		if (storeAnnotationRelation(rootName, annotationName))
		{
		    redefineTree(rootName);
		}
	}

	/**
	 * @return true if the class redefine should be run
	 */
	private final boolean storeAnnotationRelation(IClassName rootName, IClassName annotationName)
	{
		// this is atomic put if not exists, which will return the old value if it exists or null if the key was not found
		ConcurrentHashMap<IClassName, Boolean> classesImplementingAnnotation = new ConcurrentHashMap<IClassName, Boolean>();
		// The candidate map is filled before publication so that, if it wins putIfAbsent, readers
		// never see it empty.
		classesImplementingAnnotation.put(rootName, kTrue);

		ConcurrentHashMap<IClassName,Boolean> interfaceNames = fAnnotationMap.putIfAbsent(annotationName, classesImplementingAnnotation);
		if (interfaceNames != null)
		{
			// The annotation already had roots, so the new root is merged into the existing set.
			interfaceNames.putIfAbsent(rootName, kTrue);
			return false;
		} else {
			return true;
		}
	}

	private final void storeParentChildRelation(IClassName parentName, IClassName childName)
	{
		// this is atomic put if not exists, which will return the old value if it exists or null if the key was not found
		ConcurrentHashMap<IClassName, Boolean> childrenOfParent = new ConcurrentHashMap<IClassName, Boolean>();
		// Same publish-then-merge pattern as storeAnnotationRelation, but nothing is returned and
		// no redefinition follows.
		childrenOfParent.put(childName, kTrue);

		ConcurrentHashMap<IClassName,Boolean> oldChildrenOfParent = fParentMap.putIfAbsent(parentName, childrenOfParent);
		if (oldChildrenOfParent != null)
		{
			oldChildrenOfParent.putIfAbsent(childName, kTrue);
		}
	}

    /**
     * Only consider a shallow match: the requester matches when its direct super class or one of
     * its directly implemented interfaces is a root registered for the given annotation.
     */
    public final boolean addAnnotationShallowMatchRequest(IModeledClass requesterClass, IClassName annotationClassName)
    {
		// Unlike the deep match, this neither checks the turn-off flag nor records time.
		IAgent agent = getAgent();
		ConcurrentHashMap<IClassName,Boolean> interfaceNamesSet = fAnnotationMap.get(annotationClassName);
		if (interfaceNamesSet != null)
		{
			Set<IClassName> annotationRoots = interfaceNamesSet.keySet();

			// Iterate over all "root" classes to which parent we might match.
			// If we find direct inheritance from at least one root class, return true.
			for (IClassName c : annotationRoots)
			{
				// looselyMatches compares the root with the direct super class name; a class
				// without a super class goes straight to the interface test.
				if ((requesterClass.hasSuperClass()) && ClassFileUtilities.looselyMatches(c , requesterClass.getSuperClassName()))
				{
                    if (getLog(agent).isTraceEnabled(kModule))
                    {
                        getLog(agent).trace(kModule, "[Shallow Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
                                + "IS deep instance of " + c.getReflectionFriendlyQualifiedNameString());
                    }
                    return true;
				} 
	            else if (requesterClass.inheritsDirectlyFromInterface(c))
	
				{
					if (getLog(agent).isTraceEnabled(kModule))
					{
						getLog(agent).trace(kModule, "[Shallow Annotation] Class " + requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
								+"IS deep instance of "+c.getReflectionFriendlyQualifiedNameString());
					}
					return true;
			    } 
				else 
				{
			        if (getLog(agent).isTraceEnabled(kModule))
			        {
			            getLog(agent).trace(kModule, "[Annotation] Class "+requesterClass.getClassName().getReflectionFriendlyQualifiedNameString()
			            		            +"is not deep instance of "+c.getReflectionFriendlyQualifiedNameString());
			        }
			    }
			}
			// No root matched directly; ancestors beyond the direct super class and interfaces are
			// not examined here.
			return false;
		} else {
		    if (getLog(agent).isTraceEnabled(kModule))
		    {
		    	getLog(agent).trace(kModule, "[Annotation] tempAnnotationName not loaded yet "+requesterClass.getClassName());
		    }
		    return false;
		}
    }

	public final void noticeFoundAnnotationShallowRoot(IClassName rootName, IClassName annotationName)
	{
		IAgent agent = getAgent();
		if (getLog(agent).isTraceEnabled(kModule))
        {
			getAgent().IAgent_getModuleFeedback().trace(kModule, "Found annotation shallow root " + rootName + " for annotation " + annotationName);
        }

		// Shares storeAnnotationRelation with the deep notice, so shallow and deep roots for one
		// annotation live in the same set and whichever comes first triggers the redefinition.
		if (storeAnnotationRelation(rootName, annotationName))
		{
		    redefineTree(rootName);
		}
	}

	public final IAgedMap getClassCache()
	{
		// Returns the live cache itself, so entries added by one caller are seen by every other
		// user.
		return fClassCache;
	}

	/**
	 * 1000 ms default delay between scheduling and running a tree redefinition.
	 */
	public static int kDeepInheritanceRedefinitionServiceDelayKey_default = 1000;
	public static String kDeepInheritanceRedefinitionServiceDelayKey = "introscope.autoprobe.deepinheritance.root.redefineService.delay";
	/**
	 * Starts at 0 but is overwritten in the constructor before getInstance can return the
	 * instance.
	 */
	private volatile int fRedfineServiceDelay = 0;
}
