/*
 * Keeps the ordered list of transaction trace filters, hands a fresh array snapshot of it to the
 * blame stack allocator after each change, and limits how many finished traces are passed on to
 * the downstream listener. Filters are either permanent (sampling and cross-JVM filters added on
 * first need, plus any passed to addFilter) or transient (added by addEMFilter), and stopRecording
 * strips the transient ones. Filter state, the reporting counter and the change listeners each
 * have their own lock, and listener callbacks run on a copy taken outside the lock. A heartbeat
 * clears the reporting counter every 15 seconds, and two hot configuration properties carry
 * propagation flags.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class TransactionTraceController implements ITransactionTraceListener
{
	/**
	 * Ordered filter list plus a set marking which entries are permanent; the overridden removes
	 * and the two add methods keep the set in step with the list and stamp lastUpdatedPermanent on
	 * each change, transient ones included.
	 */
	static class FilterRepository extends ArrayList<ITransactionTraceFilter> {
		private Set<ITransactionTraceFilter> permanent;
		/**
		 * Volatile so getLastUpdatedPermanentFilters can read it without holding the filter lock;
		 * the value is milliseconds since the epoch.
		 */
		public volatile long lastUpdatedPermanent = System.currentTimeMillis();
		FilterRepository() { permanent = new HashSet<ITransactionTraceFilter>(); }
		@Override
		public ITransactionTraceFilter remove(int index) {
			lastUpdatedPermanent = System.currentTimeMillis();
			ITransactionTraceFilter removed = super.remove(index);
			// The set removes by equals, so a filter equal to the removed one stops being
			// permanent as well.
			permanent.remove(removed);
			return removed;
		}
		@Override
		public boolean remove(Object o) {
			lastUpdatedPermanent = System.currentTimeMillis();
			boolean isRemoved = super.remove(o);
			permanent.remove(o);
			return isRemoved;
		}
		public void addPermanent(ITransactionTraceFilter o) {
			lastUpdatedPermanent = System.currentTimeMillis();
			super.add(o);
			permanent.add(o);
		}
		public void addTransient(ITransactionTraceFilter o) {
			lastUpdatedPermanent = System.currentTimeMillis();
			super.add(o);
			// Taking the filter out of the permanent set means a filter first added as permanent
			// becomes transient here and will be dropped by removeTransient.
			permanent.remove(o);
		}			
		public Set<ITransactionTraceFilter> getPermanentFilters() { return permanent; }
		/**
		 * Returns the index of the first list entry not in the permanent set, or size() when the
		 * list is empty or every entry is permanent; for [sampler(P), crossJVM(P), emFilter(T)] it
		 * returns 2, but a permanent filter added by addFilter after emFilter still sits behind
		 * that index.
		 */
		public int getFirstNonPermanentFilterIndex() {
			for(int i = 0; i < size(); ++i) {
				if (!permanent.contains(get(i))) return i;
			}
			return size();
		}
		public void removeTransient() {
			// Removing through the iterator avoids a ConcurrentModificationException, and the
			// timestamp changes only when at least one filter is actually removed.
			Iterator<ITransactionTraceFilter> i = iterator();
			while(i.hasNext()) {
				ITransactionTraceFilter filter = i.next();
				if (!permanent.contains(filter)) {
					lastUpdatedPermanent = System.currentTimeMillis();
					i.remove();
				}
			}
		}
		
		public String toString() {
			return super.toString() + ", permanent: " + permanent + ", last updated: " + lastUpdatedPermanent; 
		}
	}
	
    /**
     * Incremented by each addEMFilter and decremented by each removeFilter, whatever kind of
     * filter is removed; stopRecording leaves it unchanged.
     */
    private volatile int fDynamicFilterCount;
    
	/**
	 * Registered on the heartbeat in the constructor, so the reporting counter starts again every
	 * 15 seconds.
	 */
	private final class ReportingLimitResetBehavior implements ITimestampedRunnable
	{
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			resetReportedTransactionCount();
		}
	}

	private final TransactionRecordingBlameStackAllocator fAllocator;
	private final Object fFilterLock = new Object();
	private final Object fReportingLock = new Object();
	private final Object fListenerLock = new Object();
	private final ITransactionTraceListener fListener;
	private final MetricRecordingAdministrator fAdministrator;
	private final IntervalHeartbeat fHeartbeat;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final ITransactionEnvironment fTransactionEnv;
	private       FilterRepository fFilterRepository;
	/**
	 * Maximum number of traces forwarded per 15-second period; set once from configuration, 200 by
	 * default.
	 */
	private 	  int	fReportingLimit;
	/**
	 * Traces forwarded so far in the current period, guarded by fReportingLock and zeroed by
	 * resetReportedTransactionCount.
	 */
	private 	  int	fReportedTransactions;
	/**
	 * Makes the limit-reached message appear at most once per period.
	 */
	private 	  boolean fLoggedOverLimit;
	/**
	 * Guarded by fListenerLock; the notifiers copy its keys under the lock and call the listeners
	 * after releasing it.
	 */
	private 	WeakHashSet fFilterChangeListeners;
	private final Set fSupportedFilterTypes;
    private IAgent fAgent;
    private volatile boolean fAreFiltersInitialized;
    
    /**
     * Static, so it is shared by all instances: it is set when any instance first hits its limit
     * in a period and cleared by each reset.
     */
    private static boolean fbHasBeenClamped = false;
    
    // constants
    private static final int kReportingLimitPeriodInSeconds = 15;
    private static final int kDefaultReportingLimit = 200;
    /**
     * Static and assigned in the constructor, because both nested property constructors read it;
     * it must be set before they are built.
     */
    private static Module fModule;
    
    public TransactionTraceController(ConfigurationManager configManager, Module module, ITransactionTraceListener listener, IAgent agent, MetricRecordingAdministrator administrator, ComponentTracer componentTracer, IntervalHeartbeat heartbeat, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {

    	super();
    	this.fAreFiltersInitialized = false;  //filter repository not initialized when ctor called
    	this.fAgent = agent;
		// The allocator starts with an empty filter array and receives real filters only when
		// updateAllocator runs, after the permanent filters are initialized or a filter is added.
		this.fAllocator = new TransactionRecordingBlameStackAllocator(agent, configManager, module, feedback, localizer, this, new ITransactionTraceFilter[0], componentTracer);
		this.fListener = listener;
		this.fAdministrator = administrator;
		this.fHeartbeat = heartbeat;
		this.fFeedback = feedback;
		this.fLocalizer = localizer;
		this.fTransactionEnv = componentTracer;
		// Reads the reporting limit from the agent's properties, so fAgent must already be
		// assigned.
		loadConfiguration(fAgent.IAgent_getIndexedProperties());
		// 15000 ms matches kReportingLimitPeriodInSeconds, the period named in the log messages.
		fHeartbeat.addBehavior(new ReportingLimitResetBehavior(), "Reporting Limit Reset Behavior", true, 15000L, true);
		fFilterRepository = new FilterRepository();        
		this.fReportedTransactions = 0;
		this.fLoggedOverLimit = false;
		this.fDynamicFilterCount = 0;
		this.fSupportedFilterTypes = new HashSet();
		addDefaultFilterTypes();
		this.fFilterChangeListeners = new WeakHashSet();
		fModule = module;
        fIsTailFilterPropagateEnabledProperty = new TransactionPropagationConfigurationProperty(agent);

        fAgent.IAgent_getConfigurationManager().add( fIsTailFilterPropagateEnabledProperty, true );
        SessionIdPropagationConfigurationProperty sessionIdPropagateProperty = new SessionIdPropagationConfigurationProperty(agent);
        fAgent.IAgent_getConfigurationManager().add(sessionIdPropagateProperty, true);
    }
    
    private void addDefaultFilterTypes() {
    	
    	// Copies the built-in filter types into a mutable set so
    	// registerTransactionTraceFilterType can add more later.
    	for (int i = 0; i < KTransactionTraceConstants.kAgentTransactionTraceFilterTypes.length; i++) {
    		
    		fSupportedFilterTypes.add(KTransactionTraceConstants.kAgentTransactionTraceFilterTypes[i]);
    	}
    }
    
    public void registerTransactionTraceFilterChangeListener(ITransactionTraceFilterChangeListener listener) {
    	
    	synchronized(getListenerLock()) {
    		
    		fFilterChangeListeners.add(listener);
    	}
    }
    
    public boolean unregisterTransactionTraceFilterChangeListener(ITransactionTraceFilterChangeListener listener) {
    	
    	boolean res = false;
    	
    	synchronized(getListenerLock()) {
    		
    		res = fFilterChangeListeners.remove(listener);	    		
    	}
    	
    	return res;
    }
    
    public int getFirstNonPermanentFilterIndex() {
    	synchronized (getFilterLock()) {
			return fFilterRepository.getFirstNonPermanentFilterIndex();
		}
    }
    
    public ITransactionTraceFilter getFilterAt(int index) {
    	synchronized (getFilterLock()) {
    		// Only the upper bound is checked here; a negative index fails inside ArrayList.get
    		// instead.
    		if (index >= fFilterRepository.size())
    			throw new ArrayIndexOutOfBoundsException();
    		return fFilterRepository.get(index);
    	}
    }
    
    public long getLastUpdatedPermanentFilters() {
    	// Returns 0 until the permanent filters exist, and reads the volatile timestamp without
    	// taking the filter lock.
    	return fAreFiltersInitialized ? fFilterRepository.lastUpdatedPermanent : 0l;
    }
    
    public Set<ITransactionTraceFilter> getPermanentFilters() {
    	// Returns a copy, so callers cannot change the repository's permanent set; before
    	// initialization the result is empty.
    	return fAreFiltersInitialized ? new HashSet<ITransactionTraceFilter>(fFilterRepository.getPermanentFilters()) : new HashSet<ITransactionTraceFilter>();
    }
    
    /**
     * Adds the sampling and cross-JVM permanent filters, as configured,
     * the first time it is called.
     */
    void initializePermanentFilters() {
    	synchronized (getFilterLock()) {
	    	if (!fAreFiltersInitialized) {
	    		getModuleFeedback().debug("Initializing Permanent Filters");
	    		// Both switches default to true when the property is not set.
	    		boolean shouldSample = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.enabled", true, fFeedback, fLocalizer);
	    		boolean shouldAddCrossJVMFilter = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty("introscope.agent.transactiontracer.crossjvm.enabled", true, fFeedback, fLocalizer);
	    		
	    		if (shouldSample) {
	    			// Added first, so with an empty repository the sampler sits at index 0, where
	    			// ITransactionTraceListener_reportTransaction looks for it.
	    			fFilterRepository.addPermanent(new URLSamplingTransactionTraceFilter(fFeedback, fLocalizer, fAgent));                	
	    			fFeedback.info("Started transaction sampling service");
	    		}
	    		if (shouldAddCrossJVMFilter) {
	    			fFilterRepository.addPermanent(new CrossJVMSympatheticTransactionTraceFilter(fFeedback, fTransactionEnv));
	    		}
	    		// The flag is written inside the lock; it is volatile so the lock-free getters see
	    		// it.
	    		fAreFiltersInitialized = true;
	    		// The allocator is updated only when filters were just added, which is why
	    		// restartRecording calls updateAllocator again itself.
	    		updateAllocator();
	    	}
    	}
    }

    /**
     * Always returns false.
     */
    public boolean isTransactionTracingSetInAgent()
    {
    	boolean retValue = false;

    	return retValue;
    }

    private IModuleFeedbackChannel getModuleFeedback()
    {
        return fFeedback;
    }

    private IStringLocalizer getStringLocalizer()
    {
        return fLocalizer;
    }
    
    private Object getFilterLock() {
        return fFilterLock;
    }
    
    private Object getReportingLock() {
        return fReportingLock;
    }

    public static boolean getHasBeenClamped()
    {
    	// Reflects whether some instance has hit its limit in its current period; read without a
    	// lock.
    	return fbHasBeenClamped;
    }
    
    private Object getListenerLock() {
        return fListenerLock;
    }

    public void loadConfiguration(IndexedProperties properties)
    {
    	fReportingLimit = loadReportingLimit(properties);        
    }
    
    private int loadReportingLimit(IndexedProperties properties)
    {
    	int reportingLimit = kDefaultReportingLimit;

    	// The limit is changed and the info message logged only when the property is present;
    	// otherwise the default of 200 stays.
    	if(properties.getProperty("introscope.agent.transactiontracer.antifloodthreshold") != null)
    	{
    		// Passes 200 as the fallback to the property reader.
    		reportingLimit = properties.safeGetPositiveIntProperty("introscope.agent.transactiontracer.antifloodthreshold", kDefaultReportingLimit, getModuleFeedback(), getStringLocalizer());
    		getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Reporting_Limit_Configured", String.valueOf(reportingLimit), String.valueOf(kReportingLimitPeriodInSeconds)));
    	}
    	
    	return reportingLimit;
    }
    
    public void registerTransactionTraceFilterType(int type) {
    	
    	fSupportedFilterTypes.add(type);
    }
    
    public Set getSupportedTransactionTraceFilterTypes() {
    	
    	// A read-only view: types registered later still show through it.
    	return Collections.unmodifiableSet(fSupportedFilterTypes);
    }

    public int getFilterCount() {
    	
    	synchronized(getFilterLock())
    	{
    		return fFilterRepository.size();
    	}
    }
    
    public ITransactionTraceFilter[] getCurrentlyActiveTransactionTraceFilters() {
    	
    	ITransactionTraceFilter[] res = null;
    	
    	synchronized(getFilterLock()) {
    		    		
    		int size = 0;
    		
    		if (fFilterRepository != null) {
    			
    			size = fFilterRepository.size();
    		}
    		
    		// The array is filled under the filter lock so callers can iterate it without holding
    		// the lock.
    		res = new ITransactionTraceFilter[size];
    		
    		for (int i = 0; i < size; i++) {
    			
    			res[i] = fFilterRepository.get(i);
    		}
    	}
    		
		return res;
	}
    
	public void addFilter(ITransactionTraceFilter filter)
    {
		if (getModuleFeedback().isDebugEnabled()) {
			getModuleFeedback().debug("addFilter: " + filter);
		}
    	synchronized(getFilterLock())
        {
    		// Filters added here are permanent, so stopRecording keeps them; change listeners are
    		// not told and the dynamic count does not change.
    		fFilterRepository.addPermanent(filter);
            updateAllocator();
        }      
    }

	public void addEMFilter(ITransactionTraceFilter filter)
    {
		if (getModuleFeedback().isDebugEnabled()) {
			getModuleFeedback().debug("addEMFilter: " + filter);
		}
		initializePermanentFilters(); // make sure we add these permanent filters *before* adding transient ones (in case stopRecording is called, permanent filters will really be permanent)
    	// initializePermanentFilters was called above without this lock held; it takes the same
    	// lock itself.
    	synchronized(getFilterLock())
        {
    		fFilterRepository.addTransient(filter);
            updateAllocator();
            fDynamicFilterCount++;
        }      
        // Listeners are copied under the listener lock and called outside it, so a listener can
        // register or unregister during its callback without a concurrent modification of the set.
        Set iterateOn = null;

        synchronized (getListenerLock()) {
        	
        	if (fFilterChangeListeners.size() > 0) {
            	
            	iterateOn = new HashSet(fFilterChangeListeners.keySet());
            }
        }
        	
        if (iterateOn != null) {
        	  
            for (Iterator it = iterateOn.iterator(); it.hasNext();) {
          	
            	ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener) it.next();
                listener.sessionFilterAdd(filter);	                                            	               
            }
        }
    }
    
    public void removeFilter(ITransactionTraceFilter filter)
    {
    	if (getModuleFeedback().isDebugEnabled()) {
    		getModuleFeedback().debug("removeFilter: " + filter);
    	}
    	synchronized(getFilterLock())
        {
    		// If the filter is absent the list stays as it is, but the count is still decremented
    		// and the listeners are still told.
    		fFilterRepository.remove(filter);
            updateAllocator();
            fDynamicFilterCount--;
        }
        Set iterateOn = null;

        synchronized (getListenerLock()) {
        	
        	if (fFilterChangeListeners.size() > 0) {
            	
            	iterateOn = new HashSet(fFilterChangeListeners.keySet());
            }
        }
        	
        if (iterateOn != null) {
        	  
            for (Iterator it = iterateOn.iterator(); it.hasNext();) {
          	
            	ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener) it.next();
                listener.sessionFilterRemove(filter);	                                            	               
            }
        }
    }
    
	// Tells whether there are any dynamic filters in the filter repository
	public boolean getDynamicFilterPresence(){
		boolean dynamicPresenceStatus = false;
		// Reads the volatile count under the filter lock, so it is consistent with a concurrent
		// add or remove.
		synchronized(getFilterLock()){
			if (fDynamicFilterCount>0)
			dynamicPresenceStatus = true;
		}
		return dynamicPresenceStatus;
	}
    
    public void stopRecording() {
		getModuleFeedback().debug("stopRecording");
		synchronized(getFilterLock()) {
			// Only transient filters leave the repository, but the allocator gets an empty array,
			// so the remaining permanent filters stay inactive until restartRecording or another
			// change pushes a new snapshot.
			fFilterRepository.removeTransient();
			fAllocator.setFilters(new ITransactionTraceFilter[0]);
		}
        Set iterateOn = null;
        synchronized (getListenerLock()) {
        	if (fFilterChangeListeners.size() > 0) {
            	iterateOn = new HashSet(fFilterChangeListeners.keySet());
            }
        }
        if (iterateOn != null) {  
            for (Iterator it = iterateOn.iterator(); it.hasNext();) {	
            	ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener) it.next();
                listener.sessionFilterReset();
            }
        }
    }
    
    public void restartRecording() {
		getModuleFeedback().debug("restartRecording");
		synchronized(getFilterLock()) {
			// Java monitors are reentrant, so initializePermanentFilters can take the filter lock
			// again while it is held here.
			initializePermanentFilters(); // adds the permanent filters if not yet added
			updateAllocator();
		}
    }

    /**
     * Callers hold the filter lock; the allocator receives a separate array, so later list changes
     * do not reach it until the next call.
     */
    private void updateAllocator()
    {
        if (getModuleFeedback().isDebugEnabled())
        {
            getModuleFeedback().debug("Update Allocator with Filter Repository: " + fFilterRepository);  
        }
        
        ITransactionTraceFilter[] snapshot = new ITransactionTraceFilter[fFilterRepository.size()];
        snapshot = fFilterRepository.toArray(snapshot);
        
        fAllocator.setFilters(snapshot);
        
    }
    
    // implementation of ITransactionTraceListener interface

    public void ITransactionTraceListener_reportTransaction(TransactionComponentData root)
    {
        // While the global shut-off is on, traces are dropped without touching the counter or
        // logging.
        if(!fAdministrator.getGlobalShutOff())
        {
            boolean willNotExceedReportingLimit = false;
            boolean shouldLog = false;
            synchronized(getReportingLock())
            {
                // With a limit of 200, the first 200 traces in a 15-second window are forwarded;
                // the 201st sets the logged and clamped flags and triggers one log message, and
                // every further trace is dropped until the heartbeat resets the counter.
                if(fReportedTransactions < fReportingLimit)
                {
                    ++fReportedTransactions;
                    willNotExceedReportingLimit = true;
                }
                else
                {
                    if(!fLoggedOverLimit)
                    {
                        shouldLog = true;
                        fLoggedOverLimit = true;
                        fbHasBeenClamped = true;
                    }
                    willNotExceedReportingLimit = false;                        
                
                    // A dropped trace of type Sampled clears its normalized URL's entry in the
                    // sampler, but only when the filter at index 0 is the URL sampler; the list is
                    // read here under the reporting lock, not the filter lock.
                    String typeValue = root.getParameterValue("Trace Type");
                    if("Sampled".equals(typeValue) && (fFilterRepository.size() > 0) && (fFilterRepository.get(0) instanceof URLSamplingTransactionTraceFilter))
                    {
                        URLSamplingTransactionTraceFilter sampler = (URLSamplingTransactionTraceFilter)fFilterRepository.get(0);
                        String url = root.getParameterValue("Normalized URL");
                        sampler.clearSingleEntry(url);                            
                    }                        
                }            
            }
            // Forwarding and logging happen after the reporting lock is released, so a slow
            // downstream listener does not hold up other reporting threads.
            if(willNotExceedReportingLimit)
            {
                fListener.ITransactionTraceListener_reportTransaction(root);
            } 
            if(shouldLog)
            {
                getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Reporting_Limit_Reached", 
                    String.valueOf(fReportingLimit), String.valueOf(kReportingLimitPeriodInSeconds)));
            }                
        }        
    }
    
    /**
     * Runs from the heartbeat behavior; all three flags are reset together under the reporting
     * lock.
     */
    private void resetReportedTransactionCount()
    {
        synchronized(getReportingLock())
        {
            fReportedTransactions = 0;
            fLoggedOverLimit = false;
            fbHasBeenClamped = false;
        }
    }

	public TransactionRecordingBlameStackAllocator getBlameStackAllocator() {
		return fAllocator; 
	}
    
	
    private static final class TransactionPropagationConfigurationProperty extends BooleanConfigurationProperty
    {
    	
    	
    	/**
    	 * Stays false until set is called, even though the default passed to the superclass is
    	 * TRUE.
    	 */
    	boolean value; 
    	
        private TransactionPropagationConfigurationProperty(IAgent agent)
        {
            super( "introscope.agent.transactiontracer.tailfilterPropagate.enable", 
            		Boolean.TRUE, 
            		agent.IAgent_getModuleFeedback(), 
            		fModule, 
            		agent.IAgent_getStringLocalizer() );
        }
        
        public final boolean isEnabled()
        {
            return value;
        }

        public void set(Object newValue)
        {
        	// newValue must be a Boolean; a null value throws NullPointerException when unboxed.
        	value = ((Boolean) newValue).booleanValue();
        }        
    }
    
    private TransactionPropagationConfigurationProperty fIsTailFilterPropagateEnabledProperty;
    
    /**
     * Tells whether tail filters are to be propagated to other JVMs.
     */
    public boolean isTailFilterPropagationEnabled()
    {
        return fIsTailFilterPropagateEnabledProperty.isEnabled();
    }
    
    /**
     * Volatile because the property's set writes it on the configuration thread while
     * isSessionIdPropagationEnabled reads it elsewhere; false until set runs.
     */
    private volatile boolean fIsSessionEnabled;
       
    /**
     * Not static, so set can write the outer instance's fIsSessionEnabled.
     */
    private final class SessionIdPropagationConfigurationProperty extends BooleanConfigurationProperty
    {
        private SessionIdPropagationConfigurationProperty(IAgent agent)
        {
            super( "introscope.agent.transactiontracer.parameter.capture.sessionid", 
            		Boolean.TRUE, 
            		"Hot_Property_Configuration_Property", 
            		true, 
            		false, 
            		agent.IAgent_getModuleFeedback(), 
            		fModule, 
            		agent.IAgent_getStringLocalizer() );
        }
                
        public void set(Object newValue)
        {     
        	fIsSessionEnabled = ((Boolean) newValue).booleanValue();
        }     
    }	
    public boolean isSessionIdPropagationEnabled() {
		return fIsSessionEnabled;
	}
}
