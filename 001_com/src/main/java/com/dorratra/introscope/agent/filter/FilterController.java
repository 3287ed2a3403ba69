package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.IThreadStackSnapshotHelper;
import com.dorratra.introscope.agent.filter.sampling.SamplingManager;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.INoParameterTransactionTraceFilter;
import com.dorratra.introscope.agent.transactiontrace.ISamplingResult;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.URLSamplingTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITailParameterTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import java.util.AbstractMap.SimpleEntry;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class FilterController
{
	/**
	 * Transient filters mapped to their encoding.
	 * @see SimpleEntry
	 */
	private static final ConcurrentHashMap<ITransactionTraceFilter, Long>	 	fFilters 			= new ConcurrentHashMap<ITransactionTraceFilter, Long>();

	/**
	 * Make this a set since it will be an ordered agregation of Entry<ITransactionTraceFilter,Long>
	 * 
	 */
	private static final CopyOnWriteArraySet<Entry<ITransactionTraceFilter, Long>> fFilterArray        = new CopyOnWriteArraySet<Entry<ITransactionTraceFilter, Long>>();

	/**
	 * Essentially indicates whether any filters are defined at all
	 */
	private static volatile boolean 										sDynamicFilterPresence					= false;

	/**
	 * Indicates whether any tail filters are defined
	 */
	private static volatile boolean 										sTailFilterPresence			= false;

	/**
	 * Indicates whether any error filters are defined
	 */
	private static volatile boolean 										sErrorFilterPresence		= false;

	/**
	 * Indicates whether transient head filters are defined
	 */
	private static volatile boolean 										sTransientHeadFilterPresence		= false;

	
	/**
	 * Indicates max number of components the agent should send when a tt is triggered
	 */
	private static volatile int fComponentCountClamp;
	
	/**
	 * Indicates max number of components to bufer at head filter state
	 */
	private static volatile int fHeadFilterClamp;
	
	/**
	 * Whether to continue collecting tailfilters parameters
	 */
	private static volatile boolean fTailFilterPropagate;

	/**
	 * Flag to enable sustainability metrics
	 */
	private static volatile boolean fSustainabilityMetricEnabled		  = false;
	
	/**
	 * Last update time of permanent filters
	 */
	private static volatile long lastFetchedPermanentFilters;
	
	/*
	 * Stat accumulator 
	 * 
	 * */
	private static DataAccumulatorFactory dataAccumulator = null;
	
	private static final String kTransactionTraceFilterDebugMetricsEnabledProperty = "com.dorratra.introscope.agent.sustainabilitymetrics.trace.filter.enabled";
	
	/*
	 *  Sustainability Metric for number of transient filters
	 */
	private static String sFilterCountMetricName = "Agent Stats|Sustainability|Transaction Trace Filter:Transient Filter Count";

	/*
	 *  Permanent trace filters mapped to their encoding.
	 *  The map is replaced as a whole whenever the permanent filters are updated.
	 */
	private static volatile HashMap<ITransactionTraceFilter, Long> sPermanentFilters = new HashMap<ITransactionTraceFilter, Long>();
	
	/**
	 * Counts no. of transient filters
	 */
	private static AtomicInteger transientFilterCount = new AtomicInteger(0);
	
	/**
	 * This is null until init creates it.
	 */
	private static SamplingManager sSampler;
	
	/**
	 * Public interface for filtering supress trace filters
	 *
	 */
	public static interface ISupressTraceFilter {
		/** 
		 * Checks whether the trace is supressed
		 * @param trace The list of ITransactionInstances from the trace.
		 * @param tcs The TransactionCollectStatus to check.
		 * @return Returns true if the trace is to be supressed / discarded, false otherwise. 
		 */
		public boolean isTraceSupressed ( List<ITransactionInstance> trace, TransactionCollectStatus tcs );	
	}
	
	private static final CopyOnWriteArrayList<ISupressTraceFilter> sSupressTraceFilters = new CopyOnWriteArrayList<ISupressTraceFilter>();
	
	/**
	 * Adds a supression trace filter, which can be used to stop excessive or unreqd traces from being processed.
	 * @param filter the ISupressTraceFilter to add.
	 */
	public static void addSupressTraceFilter ( ISupressTraceFilter filter ) {
		sSupressTraceFilters.add ( filter );
	}
	
	/**
	 * Tests if a trace should be suppressed, according to the registered supression trace filters.
	 * @param trace the Trace to testFilter.
	 * @param tcs the TransactionCollectStatus to test.
	 * @return true if the trace is suppressed, false otherwise. 
	 */
	public static boolean isTraceSupressed(List<ITransactionInstance> trace, TransactionCollectStatus tcs) {
		// The copy-on-write list lets filters be added while a check is iterating. With no filters
		// registered, nothing is suppressed.
		for ( ISupressTraceFilter filter : sSupressTraceFilters ) {
			if ( filter.isTraceSupressed( trace, tcs ) )
				return true;
		}
		return false;
	}
	
	
	public static TransactionCollectStatus updateTransactionCollectStatus ( IStackElement data, boolean stopTracingFlag, boolean stopCheckingFlag,  int headComponentCount ) {
		TransactionCollectStatus tcs = new TransactionCollectStatus();
		
    	// The cross-process data comes from the invocation data, or from the one it wraps. Only
    	// when neither supplies any is the process-wide correlation cache used.
    	SharedCrossProcessData cache = null;
    	if ( data instanceof InvocationData)
    		cache = ((InvocationData)data).getSharedCrossProcessData();
 		if ( data instanceof WrappedInvocationData)
 			cache = ((WrappedInvocationData)data).getInvocationData().getSharedCrossProcessData();
 		if ( cache == null)
 			cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
 		tcs.cache = cache;

		resetTransactionCollectStatusValues ( tcs, stopTracingFlag, stopCheckingFlag, headComponentCount );

		data.setTransactionCollectStatus ( tcs );
		
		return tcs;
	}

	public static void resetTransactionCollectStatusValues ( TransactionCollectStatus tcs, boolean stopTracingFlag, boolean stopCheckingFlag, int headComponentCount ) {
		tcs.stopCheckingFlag=stopCheckingFlag;
		tcs.startedTrackingOnStartTransaction = false;
		tcs.stopTracingFlag=stopTracingFlag;
		tcs.doTraceFlag=false;
		tcs.setTraceCollectionReason(null);
		tcs.setSampled(null);
		tcs.setSamplingEvaluated(false);
		tcs.headComponentCount = headComponentCount;
		tcs.fComponentCountInTT=0;
		tcs.fComponentClampAlreadyHitForTT=false;
		tcs.fTriggerHeadFilterPass = false;
		// Each reset gets its own map, so parameters collected for one transaction never show up
		// in the next.
		tcs.filterParameters = new HashMap<String, Object> ();
	}

	public static void prepareFiltersForTransaction(TransactionCollectStatus status, IAgent agent )
	{		
		status.stopCheckingFlag=false;
		status.stopTracingFlag=false;
		status.doTraceFlag=false;
		status.setTraceCollectionReason(null);
		
		// The permanent filters are refreshed before the pending list is filled, so this
		// transaction sees the latest permanent set. Filter state is initialized last because it
		// walks the pending arrays that were just filled.
		updatePermanentFilters(agent);
		status.addPendingFilters(fFilterArray);
		initializePendingFilterStatus(status);
	}

	public static void triggerTxnTraceCollectionAtHeadFilterTime() {

		TransactionCache transactionCache = VirtualStack.getTransactionCache();
		transactionCache.setfTriggerHeadFilterPass(true);
	}
	
	public static void resetTxnTraceCollectionAtHeadFilterTime() {

		TransactionCache transactionCache = VirtualStack.getTransactionCache();
		transactionCache.setfTriggerHeadFilterPass(false);
	}

	public static boolean shouldTraceTransactionInstances() {
		return shouldTraceTransaction ( VirtualStack.getTransactionCollectStatus() );
	}
	
	public static boolean shouldTraceTransactionInstances(IStackElement data) {
		return shouldTraceTransaction ( data.getTransactionCollectionStatus() );
	}
	
	public static boolean shouldTraceTransactionInstances(ITransactionCache cache) {
		return shouldTraceTransaction ( cache.getTransactionCollectionStatus() );
	}
	
	private static boolean shouldTraceTransaction(TransactionCollectStatus tcs) {
		// A null status falls back to the current thread's status.
		if ( tcs == null )
			tcs = VirtualStack.getTransactionCollectStatus();
		
		// if there is no TransactionCollectStatus, this is indicative of a transactionless path.
		if ( tcs != null)
			return !tcs.stopTracingFlag;
		else
			return true;
	}
	
	public static void supressTransactionTrace(IStackElement data) {
		supressTransactionTrace ( data.getTransactionCollectionStatus() );
	}

	public static void supressTransactionTrace(ITransactionCache cache) {
		supressTransactionTrace ( cache.getTransactionCollectionStatus() );
	}
	
	private static void supressTransactionTrace(TransactionCollectStatus tcs) {
		if ( tcs == null )
			tcs = VirtualStack.getTransactionCollectStatus();
		if ( tcs != null ) {
			tcs.setDoTraceFlag(false);
			tcs.setStopTracingFlag(true);
			tcs.setStopCheckingFlag(true);
			tcs.setSampled(null);
			// Marking sampling as evaluated with no result stops a later sampling pass from
			// turning tracing back on.
			tcs.setSamplingEvaluated(true);
			tcs.fTriggerHeadFilterPass = false;
		}
	}
	
	public static final boolean canCurrentTransactionBeMarkedForCollection(ITransactionCache cache) {
		return canTransactionBeMarkedForCollection ( cache.getTransactionCollectionStatus() );
	}
	public static final boolean canCurrentTransactionBeMarkedForCollection(IStackElement data) {
		return canTransactionBeMarkedForCollection ( data.getTransactionCollectionStatus() );
	}
	public static final boolean isCurrentTransactionMarkedForCollection ( ) {
		return canTransactionBeMarkedForCollection ( VirtualStack.getTransactionCollectStatus() ) ;
	}
	private static boolean canTransactionBeMarkedForCollection ( TransactionCollectStatus tcs ) {
		if ( tcs == null )
			tcs = VirtualStack.getTransactionCollectStatus();
		// With no status at all, nothing counts as marked for collection, while
		// shouldTraceTransaction still allows tracing.
		if ( tcs != null ) 
			return tcs.getDoTraceFlag();
		else
			return false;
	}
	
	public static void addFilter( ITransactionTraceFilter filter) 
		{
			if (filter instanceof AndTransactionTraceFilter) {
				AndTransactionTraceFilter af = (AndTransactionTraceFilter) filter;
	        
				boolean isThreadDumpSession = false;
				// The defaults are a 1000 ms interval (replaced by any threshold filter's value)
				// and a fixed 10*60*1000 = 600000 ms (ten minute) duration.
				long interval = 1000l;
				long duration = 10*60*1000l;
				int minStack = 0;
				int maxStack = 0;
				boolean isInstrumented = true;
				boolean isNotInstrumented = true;
				String namePattern = ".*";
				String state = "ALL";
		        
				for (ITransactionTraceFilter f : af.getContainedTransactionFilters()) {
					if (f instanceof ThresholdTransactionTraceFilter) {
						ThresholdTransactionTraceFilter tf = (ThresholdTransactionTraceFilter) f;
						interval = tf.getThresholdInMillis();
					}
					if (f instanceof ParameterValueTransactionTraceFilter) {
						ParameterValueTransactionTraceFilter pf = (ParameterValueTransactionTraceFilter) f;
						// A filter whose parameter name is "httpsession.attribute.stack" turns the
						// whole AND filter into a thread dump session request instead of a trace
						// filter. The value is split on single spaces as: name pattern, min stack,
						// max stack, instrumented flag, not-instrumented flag, state. For example
						// "com.acme.* 5 50 true false RUNNABLE" gives minStack 5 and maxStack 50.
						// Missing trailing fields keep the defaults set above.
						if ("httpsession.attribute.stack".equals(pf.getParameterName())) {
							//TODO fix to handle exceptions
							String value = pf.getParameterValue();
							String[] params = value.split (" ");
							namePattern = params[0];
							if (params.length > 1)
								minStack = Integer.parseInt(params[1]);
							if (params.length > 2)
								maxStack = Integer.parseInt(params[2]);
							if (params.length > 3)
								isInstrumented = Boolean.parseBoolean(params[3]);
							if (params.length > 4)
								isNotInstrumented = Boolean.parseBoolean(params[4]);
							if (params.length > 5)
								state = params[5];
							isThreadDumpSession = true;
						}
					}
				}
				if (isThreadDumpSession) {
			        	IThreadStackSnapshotHelper helper = ErrorFeature.sThreadStackHelper;
			        	helper.startThreadDumpSession(namePattern, state, interval, duration, minStack, maxStack, isInstrumented, isNotInstrumented);
			        	// A thread dump session is never registered as a filter, so it does not
			        	// touch fFilters, the counter or sampling.
			        	return;
				}
			}
			//put it in fast filter list
			categorizeAndAddFilter(FilterController.fFilters, filter);
		
			Iterator<Entry<ITransactionTraceFilter, Long>> itr = FilterController.fFilters.entrySet().iterator();
			while(itr.hasNext()) {
				Entry<ITransactionTraceFilter, Long> e = itr.next();
				// Every fFilters entry is offered again on each add. The set rejects entries it
				// already holds, so the counter rises only for entries not yet in the array.
				if(fFilterArray.add(new SimpleEntry<ITransactionTraceFilter,Long>(e.getKey(),e.getValue()))){
					transientFilterCount.incrementAndGet();
				}
			}
			
			// as soon as we have a filter, we will trace.  This disables sampling until all the filters are removed
			sSampler.updateMasterEnabled( SamplingManager.DisableReason.TraceSession , false);
			
			updateHeadAndTailFilterPresenceStatus ( ) ;
			updateErrorFilterPresenceStatus();
			
			updateTransientFilterSustainabilityMetric();
	 	}
	

    public static void removeFilter( ITransactionTraceFilter filter) 
    {
    	if (filter instanceof AndTransactionTraceFilter) {
    		AndTransactionTraceFilter af = (AndTransactionTraceFilter) filter;
			for (ITransactionTraceFilter f : af.getContainedTransactionFilters()) {
				if (f instanceof ParameterValueTransactionTraceFilter) {
					ParameterValueTransactionTraceFilter pf = (ParameterValueTransactionTraceFilter) f;
					// This mirrors the check in addFilter: removing the same AND filter stops the
					// thread dump session and leaves the filter maps untouched.
					if ("httpsession.attribute.stack".equals(pf.getParameterName())) {
						IThreadStackSnapshotHelper helper = ErrorFeature.sThreadStackHelper;
						helper.stopThreadDumpSession();
						return;
					}
				}
			}
    	}
    	Object value;
    	// The lookup key is wrapped the same way categorizeAndAddFilter wrapped it on add, so it
    	// has the same form as the stored key.
    	if ( filter instanceof IFailFastTransactionTraceFilter )
        	value = FilterController.fFilters.remove(filter);
    	else
    		value = FilterController.fFilters.remove( new AFailFastTransactionTraceFilter(filter) );
    	// retainAll also drops every permanent entry, because permanent filters are never stored
    	// in fFilters. That is why they are added back on the next line.
    	fFilterArray.retainAll(FilterController.fFilters.entrySet());
    	//re-add permanent filters to fFilterArray
    	//TODO: if two permanent filters has equals, filter using entry.key
    	fFilterArray.addAll(sPermanentFilters.entrySet());
    	
    	// The counter and sampling are only touched when an entry was actually removed. Removing
    	// an unknown filter leaves both alone.
    	if ( value != null ) {
    		// if the filter is removed we know there is at least one filter get the
    		//  number of dynamic filters that are present if this turns zero we will turn sampling back on.
    		int remaining = transientFilterCount.decrementAndGet();
    		// if we remove all the other filters we might have to turn sampling back on.
    		if ( remaining == 0 ) {
    			sSampler.updateMasterEnabled( SamplingManager.DisableReason.TraceSession, true  );
    		}
    	}
    	
		updateHeadAndTailFilterPresenceStatus ( ) ;
		updateErrorFilterPresenceStatus();
		
		updateTransientFilterSustainabilityMetric();
    }

    public static boolean shouldCurrentTraceBePropagated()
	{
		TransactionCache tc = VirtualStack.getTransactionCache();
		return shouldTraceBePropagated ( tc.getTransactionCollectionStatus(), tc.getAutoTracingCollectStatus() );
	}
    
    public static boolean shouldCurrentTraceBePropagated(IStackElement data)
   	{
   		TransactionCache tc = VirtualStack.getTransactionCache();
   		return shouldTraceBePropagated ( data.getTransactionCollectionStatus(), tc.getAutoTracingCollectStatus() );
   	}
    
    
    public static boolean shouldCurrentTraceBePropagated(ITransactionCache cache)
   	{
   		return shouldTraceBePropagated ( cache.getTransactionCollectionStatus(), cache.getAutoTracingCollectStatus() );
   	}
    
	private static boolean shouldTraceBePropagated( TransactionCollectStatus tcs, AutoTracingCollectStatus atcs ) 	{
		
		if ( tcs == null )
			tcs = VirtualStack.getTransactionCollectStatus();
		
		// this is the case of a virgin InvocationData I.e. none present, so return false
		if ( tcs != null ) {

			// An already marked transaction always propagates. Otherwise it propagates only while
			// tracing is not stopped, tail filters exist and tail filter propagation is enabled
			// (the default is true).
			return tcs.getDoTraceFlag() || (!tcs.getStopTracingFlag() && 
					( fTailFilterPropagate && getTailFilterPresence()) );
		} else {
			return false;
		}
	}
	
	

    /**
     * Scans collection of filters and gets status about what kind of filters exist.
     */
    private static void updateHeadAndTailFilterPresenceStatus()
    {
    	// All flags are cleared first, so that removing the last transient filter leaves them
    	// false. Only transient filters are scanned; permanent ones never set these flags.
    	sDynamicFilterPresence = false;
    	sTailFilterPresence = false;
    	sTransientHeadFilterPresence = false;
    	
		// if any transient filters exist set flag
    	Iterator<Entry<ITransactionTraceFilter, Long>> itr = fFilters.entrySet().iterator();
        while(itr.hasNext()) 
    	{
        	sDynamicFilterPresence = true;
    		
        	Entry<ITransactionTraceFilter, Long> entry = itr.next();
    		ITransactionTraceFilter filter = entry.getKey();
    		
    		if(filter.isHeadFilter()){
    			sTransientHeadFilterPresence = true;
    		} else {
    			sTailFilterPresence =  true;
    		}
    		
			// do not need to iterate further that first instance found.
    		if ( sTransientHeadFilterPresence && sTailFilterPresence )
    			break;
    	}
    }
    
    /**
     * Scans collection of transient filters and gets status about if any error filters exists.
     */
    private static void updateErrorFilterPresenceStatus()
    {
    	Iterator<Entry<ITransactionTraceFilter, Long>> itr = fFilters.entrySet().iterator();
        while(itr.hasNext()) 
    	{
    		Entry<ITransactionTraceFilter, Long> entry = itr.next();
    		ITransactionTraceFilter filter = entry.getKey();
    		int type = filter.ITransactionTraceFilter_getFilterType();
    		
        	// type 4 marks an error filter
        	if ( type == 4 ) 
        	{
        		// short circuit return as we've found one instance.
        		sErrorFilterPresence = true;
        		return;
        	}
    	}
        sErrorFilterPresence = false;
    }
   
    /**
     * essentially indicates whether any filters are defined at all
     * 
     * @return true if any filters at all are defined
     */
    public static boolean getDynamicFilterPresence ( )
    {
    	return sDynamicFilterPresence; 
    }        
    
    /**
     * indicates whether any tail filters are defined
     * 
     * @return true if tail filters exist
     */
    public static boolean getTailFilterPresence ( )
    {
    	return sTailFilterPresence; 
    }
        
    /**
     * indicates whether any permanent filters are or may be defined
     * 
     * @return true if permanent filters exist or have been updated since the last fetch
     */
	public static boolean getPermanentFilterMayBePresent(IAgent agent) {
		long lastPermanentFiltersUpdated = agent.IAgent_getTransactionTraceController().getLastUpdatedPermanentFilters();
		// This is also true when the controller holds an update newer than the last fetch, even if
		// the current map is empty. In that case callers still have to go through
		// prepareFiltersForTransaction.
		return sPermanentFilters.size()>0 || lastFetchedPermanentFilters < lastPermanentFiltersUpdated; 
	}

   
	   /**
     * indicates whether error filters are defined
     * 
     * @return true if error filters exist
     */
    public static boolean getErrorFilterPresence ( )
    {
    	return sErrorFilterPresence; 
    }
    
    /**
     * indicates whether head filters are defined
     * 
     * @return true if head filters exist
     */
    public static boolean getTransientHeadFilterPresence ( )
    {
    	return sTransientHeadFilterPresence; 
    }
    
    private static void categorizeAndAddFilter(Map<ITransactionTraceFilter,Long> filterMap, ITransactionTraceFilter filter)
    {
    	// The stored key is always fail-fast: any other filter is wrapped, and the encoding is
    	// computed from the unwrapped filter.
    	long encoding = FilterEncodeHelper.getFilterEncoding(filter);
    	if ( filter instanceof IFailFastTransactionTraceFilter )
    		filterMap.put(filter, encoding);
    	else
    		filterMap.put(new AFailFastTransactionTraceFilter(filter), encoding);
    }
    
    
    private static String formatTraceCollectionReason(ITransactionTraceFilter filter) {
		String reason = filter.toString() ;

		return reason ;    		
    }
    
    /**
     * Executes the sampling decision to trace or not to trace the current transaction.  Once this decision
     * has been made, all subsequent filters will have no impact on the sampling decision. The filters
     * can still stop the collection of data.
     * 
     * @param filterEnablerKey
     * @param agent
     * @return the sampling result, or null if no sampling decision applies
     */
	public static ISamplingResult samplingExecute(long filterEnablerKey,
			ITransactionInstanceProvider instanceProvider, IStackElement data, IAgent agent) {
		
		// If there exists an instance provider and some data, then check if we have enough instances for sampling. 
		//  If we do, then return the result.
		if ( instanceProvider != null && data != null ) {
			ISamplingResult preSample = instanceProvider.preSample ( data );
			// A presample result from the instance provider takes precedence over the trace
			// session sampler.
			if ( preSample != null )
				return preSample.derivativeSamplingResult ( );
		}
		
		// Otherwise, check to see if there are any traceSession filters active.  If so, use those to determine the state of the trace.
		if ( FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(4L,  filterEnablerKey))
			return sSampler.shouldSample();

		// Finally, if neither of the above are true, then just return null
		return null;
	}
	   
    /**
     * Executes all ERROR type filters, if present. This should be invoked iff
     * getErrorFilterPresence() returns true.
     * 
     * @param the current Transaction Component Data to apply filters to
     * @return true if any filter(s) match the current component
     */
    public static boolean errorFilterExecute(TransactionComponentData root)
    {
        boolean ret = false;

		// only intervene for above if filters exist or might exist
		if ( sErrorFilterPresence ) 
		{
			Iterator<Entry<ITransactionTraceFilter, Long>> itr = fFilters.entrySet().iterator();
	        while(itr.hasNext()) 
	    	{
	    		Entry<ITransactionTraceFilter, Long> entry = itr.next();
	    		ITransactionTraceFilter filter = entry.getKey();
	    		int type = filter.ITransactionTraceFilter_getFilterType();
	    		
	        	if ( type == 4 )
		        	if ( filter.ITransactionTraceFilter_passesFilter( root )) 
		        	{
		           		// short circuit return as we've found one instance.
	    		    	return true;
			        }
	    	}
		}
        return ret;
    }
    
	public static boolean optimisticFilterExecute(long filterEnablerKey, TransactionCollectStatus tcs, IStackElement data, IAgent agent )
		{
			Map.Entry<ITransactionTraceFilter, Long> filterEntries[] = tcs.getPendingFilters();
			Object filterStatus[] = tcs.getPendingFilterStatus();

	        if ( !tcs.anyPendingHeadFilters() )
				return false;

	        // parameters and extended parameters are really complicated and time-consuming to merge.  So we will create them once, and only once, here if needed
	        // then, we will just pass them on to the filters.
	        Map<String, Object> parameters = null;
        
	        for(int i = 0; i < filterEntries.length; i++) 
	        {
	        	Entry<ITransactionTraceFilter, Long> entry = filterEntries[i];
	        	if(entry != null){
	        		IFailFastTransactionTraceFilter filter = (IFailFastTransactionTraceFilter) entry.getKey();
	        		// let a filterless transaction instance pass through without caring about parameters
	        		if (!( filter instanceof INoParameterTransactionTraceFilter ) )
	        			if ( parameters == null ) {

	        				parameters = tcs.getParameters ( data );
	        				VirtualStack.addParameterCallbacks ( parameters, data );
	        			}

	        		long filterencoding = entry.getValue();

	        		// if the filter is not marked as a head filter, check for whether it should be promoted to a head filter
	            	if ( !filter.isHeadFilter())
	            	{
	            		// if the filter kind of filter is an AND or OR filter list filter, it can have parameter filters.  
	            		//  thus, it can be checked for head filter collection
	            		if (filter instanceof AndTransactionTraceFilter) {
		        			// Filters are evaluated only if their encoding passes the enabler-key
		        			// check. Otherwise they stay pending unchanged.
		        			if ( FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding,filterEnablerKey) ) {
	    	                    // add to the Set of Filters for tail time check and remove from the pending list
	    	                	Boolean headFilterResult = shouldCollectHead ( filter, parameters, filterStatus[i] );
    	                    	// A null result means the filter is undecided and stays pending.
    	                    	// For an AND filter, true moves it to the tail check and false
    	                    	// drops it.
    	                    	if ( headFilterResult != null ) {
    	                    		if ( headFilterResult ) {
    		                    		tcs.addFilterForTailCheck ( filter );
		                    			tcs.removePendingHeadFilter ( i );
    	                    		} else {
    	                    			// this saves passes on the tail filter.
    		                    		tcs.removePendingHeadFilter ( i );
    	                    		}
    	                    	}
    	        			}
	            		} else if (filter instanceof OrTransactionTraceFilter) {
	            			if ( FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding,filterEnablerKey) ) {
	            				// if the filter kind of to be headfilter candidate is an OR list filter, check its kind of promoted filter which is OR filter's leaf filter.
		    	                // check filter promoted to a head filter
	    	                 	Boolean headFilterResult = shouldCollectHead ( filter, parameters, filterStatus[i] );
	    	                 	// An OR filter is the reverse: a pass is enough to trace now,
	    	                 	// while a failure still leaves the tail check.
	    	                 	if ( headFilterResult != null ) {
	    	                 		if ( headFilterResult ) {
	                         	        tcs.setTraceCollectionReason ( formatTraceCollectionReason ( filter ) );
	    			        		    return true;
		                    		} else {
	    	                    		// add to the Set of Filters for tail time check and remove from the pending list
		                    			tcs.addFilterForTailCheck ( filter );
		                    			tcs.removePendingHeadFilter ( i );
	                    			} 
	    	                	 }
    	        			}
	        			} else {
	        				// if the filter kind of to be headfilter candidate is neither And filter nor OR filter, it is the old filter. we mark it as tail filter, and only apply tail filter execution.
	                    	tcs.addFilterForTailCheck ( filter );
                			tcs.removePendingHeadFilter ( i );
	        			}
	        		} else {
	        			// check filter promoted to a head filter
	                 	if ( FilterMaskEnablerUtil.checkIfFilterBitEnabledInField(filterencoding,filterEnablerKey) ) {
		                 	// Head filters: true traces now, false drops them from pending, and
		                 	// null leaves them for finalFiltersExecute.
		                 	Boolean headFilterResult = shouldCollectHead ( filter, parameters, filterStatus[i] );
		                 	if ( headFilterResult != null ) {
		                 		if ( headFilterResult ) {
		                         	tcs.setTraceCollectionReason ( formatTraceCollectionReason ( filter ) );
		                         	return true;
	                     		} else {
			                    	tcs.removePendingHeadFilter ( i );
		                    	}
	                 		}
	                 	}
	        		}
	        	}
	        }
			return false;
		}

	
	private static boolean updatePermanentFilters(IAgent agent) {
		long lastPermanentFiltersUpdated = agent.IAgent_getTransactionTraceController().getLastUpdatedPermanentFilters();
		// Work is done only when the controller reports a newer update time than the last one
		// fetched, so most transactions skip the rebuild.
		if (lastFetchedPermanentFilters < lastPermanentFiltersUpdated) {
			lastFetchedPermanentFilters = lastPermanentFiltersUpdated;	
			Collection<ITransactionTraceFilter> permanentFiltersSet = agent.IAgent_getTransactionTraceController().getPermanentFilters();
			List<ITransactionTraceFilter> permanentFiltersWeWantToConsider = new ArrayList<ITransactionTraceFilter>();
			
			// Only getting permanent filters we care about
			Iterator<ITransactionTraceFilter> i = permanentFiltersSet.iterator();
			while (i.hasNext()) {
				ITransactionTraceFilter o = i.next();
				// we don't care about sampling filters
				
				if ( ! ( o instanceof URLSamplingTransactionTraceFilter) )
					permanentFiltersWeWantToConsider.add(o);
			}
			
			// create a hashmap of filter to encoding
			HashMap<ITransactionTraceFilter,Long> newPermanentFilters = new HashMap<ITransactionTraceFilter,Long> ( );
			for ( int j = 0; j < permanentFiltersWeWantToConsider.size(); j++ ) 
				categorizeAndAddFilter(newPermanentFilters,permanentFiltersWeWantToConsider.get(j));
			
			// A new map is built and then published through the volatile field in one step.
			// Readers see either the old map or the new one, and the shown code never modifies a
			// map after publishing it.
			sPermanentFilters = newPermanentFilters;
			
			// update FFilterArray
			fFilterArray.retainAll(fFilters.entrySet());
			fFilterArray.addAll (sPermanentFilters.entrySet());
		}
		return sPermanentFilters.size()>0;
	}
	
	private static void initializePendingFilterStatus(TransactionCollectStatus tcs) {
		// intialize the state for all filters
		Entry<ITransactionTraceFilter, Long> filterEntries[] = tcs.getPendingFilters();
		if( filterEntries == null){ //there is no registered Filter
			return;
		}
		
		Object filterStatus[] = tcs.getPendingFilterStatus();
		// Both array lengths bound the loop. Null slots are skipped. Stateful filters receive the
		// slot's previous value and return the state to store.
		for( int i=0; i < filterEntries.length && i < filterStatus.length; i++ )
		{
			Entry<ITransactionTraceFilter, Long> filterEntry = filterEntries[i];	
			if ( filterEntry != null) {
				ITransactionTraceFilter filter = filterEntries[i].getKey(); 
				if( filter instanceof IStatefulTransactionTraceFilter ){
					filterStatus[i] = ((IStatefulTransactionTraceFilter)filter).initializeFilterState( filterStatus[i] );
				}
			}
		}
	}

	// calls either traditional shouldCollectHead or shouldCollectHead w/ statefulFilter
	private static Boolean shouldCollectHead( IFailFastTransactionTraceFilter filter, Map parameters, Object status){
		// Stateful filters get their per-transaction slot from the pending status array. Stateless
		// filters ignore it.
		if( filter instanceof IStatefulTransactionTraceFilter ){
			return ((IStatefulTransactionTraceFilter)filter).shouldCollectHead(parameters, status);
		}
		else
			return filter.shouldCollectHead(parameters);
	}
	
	// calls either traditional shouldCollectFinal or shouldCollectFinal w/ statefulFilter
	private static boolean shouldCollectFinal ( IFailFastTransactionTraceFilter filter,Object status) {
		if( filter instanceof IStatefulTransactionTraceFilter ){
			return ((IStatefulTransactionTraceFilter)filter).shouldCollectFinal(status);
		}
		else
			return filter.shouldCollectFinal();
	}
	
	/**
     * Executes all (required) filters once again.  Note that for stateless filters being processed, shouldCollectHead=shouldCollectFinal.
     * @param tcs
     * @return true if any filter passes
     */
	public static boolean finalFiltersExecute( TransactionCollectStatus tcs ) 
		{
			Entry<ITransactionTraceFilter, Long> filterEntries[] = tcs.getPendingFilters();
			Object filterStatus[] = tcs.getPendingFilterStatus();

			if ( !tcs.anyPendingHeadFilters() )
				return false;

			for(int i = 0; i < filterEntries.length; i++) 
	        {
	    		Entry<ITransactionTraceFilter, Long> entry = filterEntries[i];
	    		// filter may have been previously resolved
	    		if(entry != null){
	    			IFailFastTransactionTraceFilter filter = (IFailFastTransactionTraceFilter) entry.getKey();

	        		// These are the filters still left pending after optimisticFilterExecute. Each
	        		// now gets a final verdict through shouldCollectFinal, which cannot return
	        		// undecided.
	        		if ( !filter.isHeadFilter()) {
	        			// A passing AND filter only guarantees a tail check entry. A failing one
	        			// is left as it is.
	        			if ( filter instanceof AndTransactionTraceFilter) {
		                 	Boolean headFilterResult = shouldCollectFinal ( filter, filterStatus[i] );
		                 	if ( headFilterResult == true ) {
		                    	// add to the Set of Filters for tail time check 
		                    	// just in case they has not been moved to tail					
	                    		tcs.addFilterForTailCheckIfMissing ( filter );
	                    	} 
	        			} else if (filter instanceof OrTransactionTraceFilter) {
		                 	// if this is a OR list filter, check its kind of leaf filter promoted as the head filter.
		                 	Boolean headFilterResult = shouldCollectFinal ( filter, filterStatus[i] );
		                 	if ( headFilterResult == true ) {
		                 		tcs.setTraceCollectionReason ( formatTraceCollectionReason ( filter ) );
		                 		return true; // end early
	                		} else {
	                    		// add to the Set of Filters for tail time check
	                			tcs.addFilterForTailCheckIfMissing ( filter );
	                    	} 
	        			}
	    			} else {
	                 	Boolean headFilterResult = shouldCollectFinal ( filter, filterStatus[i] );
	                 	if ( headFilterResult==true) {
	                         tcs.setTraceCollectionReason ( formatTraceCollectionReason ( filter ) );
		                     return true;
	                 	}
	                }
	    		}
	        }
			return false;
		}
	
	
	/**
	 * Executes the filters marked for tail check against the root component
	 * to determine whether the transaction should be marked for collecting.
	 * 
	 * @param rootTcdData
	 * @return true if the is a match
	 */
	public static boolean pessimisticLegacyFiltersExecute( TransactionComponentData rootTcdData, TransactionCollectStatus tcs ) 
	{
		if ( !tcs.anyPendingTailFilters() )
			return false;

		ITransactionTraceFilter[] filters = tcs.getFiltersForTailCheck ( ) ;
		
        if ( filters == null || filters.length==0)
        	return false;

        boolean filterResult = false;
        
        for( int i = 0; i < filters.length; i++ ) 
        {
            ITransactionTraceFilter filter = filters[i];
            if( filter != null ) 
            {
            	// Filter lists are tested through their tail-specific check; any other filter uses
            	// its plain filter check against the component tree.
            	if(filter instanceof AFilterListTransactionTraceFilter) {
            		filterResult = ((AFilterListTransactionTraceFilter)filter).passesTailFilter( rootTcdData );
            	}
            	else{ 
            		filterResult = filter.ITransactionTraceFilter_passesFilter( rootTcdData );
            	}
	           	if ( filterResult==true) {
	                 tcs.setTraceCollectionReason( formatTraceCollectionReason ( filter ) );
	                 return true;
	         	}
            }
        }
        
        return false;
	}

	/**
	 * Executes all client side parameter filters to determine whether the transaction should
	 * be marked for collecting.
	 * 
	 * @param tcs
	 * @return true if there is a match
	 */
	public static boolean pessimisticFiltersExecute(TransactionCollectStatus tcs ) 
	{
		if ( !tcs.anyPendingTailFilters() )
			return false;

		ITransactionTraceFilter[] filters = tcs.getFiltersForTailCheck ( ) ;
		
        if ( filters == null || filters.length==0)
        	return false;

        boolean filterResult = false;
        boolean isFilterProcessed = false;
        
        for( int i = 0; i < filters.length; i++ ) 
        {
        	isFilterProcessed = false;
            ITransactionTraceFilter filter = filters[i];
            if( filter != null ) 
            {
            	if( filter instanceof AFilterListTransactionTraceFilter ) 
            	{
            		if ( !((AFilterListTransactionTraceFilter)filter).hasCustomLegacyTailFilter() ) {
            			// process tail filter

            			isFilterProcessed = true;
                		filterResult = 
                			((ITailParameterTransactionTraceFilter)filter).ITailParameterTransactionTraceFilter_passesFilter(tcs.getFilterParameters());
            		}
            	}
            	else if ( filter instanceof AFailFastTransactionTraceFilter )
            	{
            		// Filters that carry a custom legacy tail filter are skipped here and stay in
            		// the tail list. Only filters evaluated against the collected parameters can
            		// be removed.
            		if ( !((AFailFastTransactionTraceFilter)filter).hasCustomLegacyTailFilter() ) {
            			// process tail filter

            			isFilterProcessed = true;
                		filterResult = 
                			((AFailFastTransactionTraceFilter)filter).ITailParameterTransactionTraceFilter_passesFilter(tcs.getFilterParameters());
            		}
            	}
	           	if ( filterResult==true) {
	                 tcs.setTraceCollectionReason ( formatTraceCollectionReason ( filter ) );
	                 return true;
	         	} else {
	         		// A processed filter that failed is taken off the tail list so later calls do
	         		// not evaluate it again.
	         		if ( isFilterProcessed ) 
	         			tcs.removePendingTailFilter ( i );
	         	}
            }
        }
        
        return false;
	}

	/*
	 * Checks the transient filters, then the permanent filters, against the root component
	 * and records the reason of the first filter that passes.
	 */
	public static boolean pessimisticLegacyFiltersExecute(TransactionComponentData rootTcdData) 
		{
	        // Transient filters are checked before permanent ones. The first match writes its
	        // toString into the root's "Trace Reason" parameter, not into a collect status.
	        if(sDynamicFilterPresence) 
	        {
                Iterator<Entry<ITransactionTraceFilter, Long>> itr = fFilters.entrySet().iterator();
	            while(itr.hasNext()) 
	        	{
		    		Entry<ITransactionTraceFilter, Long> entry = itr.next();
		    		ITransactionTraceFilter filter = entry.getKey();
		            	boolean filterResult = filter.ITransactionTraceFilter_passesFilter( rootTcdData );
		            	if( filterResult==true) 
			            {
		                      rootTcdData.setParameterValue("Trace Reason", filter.toString() );
    		            	return true;
			            }
	        	}
	        }
			
			
	        if(!sPermanentFilters.isEmpty()) 
	        {
	            Set<ITransactionTraceFilter> set = sPermanentFilters.keySet();
	            Iterator<ITransactionTraceFilter> itr = set.iterator();

	            while(itr.hasNext()) 
	            {
	            	ITransactionTraceFilter filter = itr.next();
	            	boolean filterResult = filter.ITransactionTraceFilter_passesFilter( rootTcdData );
	            	if( filterResult==true) 
	            	{
	            			rootTcdData.setParameterValue("Trace Reason",filter.toString());
	            			return true;
	            	}
	            }
	        }
	        return false;
		}

	/**
	 * Max number of components send in a transactional trace
	 * @return returns the transactional trace parameters threshold
	 */
	public static int getComponentCountLimit(){
		return fComponentCountClamp;
	}
	
	/**
	 * Max number of components to buffer at head filter mode
	 * @return returns the threshold for number of components to buffer at headfilter mode
	 */
	public static int getHeadFilterComponentLimit(){
		return fHeadFilterClamp;
	}
	
	/**
	 * check if the flag to enable trace filter metric is enabled
	 * @return true if sustainability metrics for trace filter is enabled
	 */
	private static boolean isSustainabilityMetricsEnabled() {
		return fSustainabilityMetricEnabled;
	}
	 	 
	 private static void updateTransientFilterSustainabilityMetric() {
		// dataAccumulator is still null while init runs defineConfigurationProperties, so the
		// property setter's first call ends here.
		if ( dataAccumulator == null)
			return;

		// check if flag to send metrics to backend and update it if enabled
		 
		if ( !isSustainabilityMetricsEnabled() )
			 return;

		//should we update the metric?
		if ( !SustainabilityService.areSustainabilityMetricsEnabled() )
			 return;

		dataAccumulator.safeGetIntegerFluctuatingCounterDataAccumulator(sFilterCountMetricName).IIntegerCounterDataAccumulator_setValue(transientFilterCount.intValue());
	}
	 
	public static void init(IAgent agent)
	{
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		if(cm != null){
			defineConfigurationProperties(cm, agent.IAgent_getModule(), agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
			
			// The sampler and accumulator are created only once and only when a configuration
			// manager exists. addFilter and removeFilter use sSampler, so init must have run with
			// one.
			if ( sSampler == null ) {
				sSampler = new SamplingManager ( agent );
				sSampler.configure ( );
			}
			//Initialize dataAccumulator
			if ( dataAccumulator == null ){
				dataAccumulator = agent.IAgent_getDataAccumulatorFactory();
			}
			
		}else {
			agent.IAgent_getModuleFeedback().warn("Filter Controller properties could not be initialized because the configuration manager was not found");
		}
	}

	private static void defineConfigurationProperties(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		// Both clamps default to 5000 components per trace and 30 components buffered in head
		// filter mode. They must be positive.
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.componentCountClamp",
				5000,"TT_Component_Count_Limit", feedback, module, localizer) {
			public void set(Object newValue) {
				fComponentCountClamp = (Integer) newValue;
			}
		});
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.headFilterClamp",
				30,"TT_Head_Filter_Limit", feedback, module, localizer) {
			public void set(Object newValue) {
				fHeadFilterClamp = (Integer) newValue;
				// The logged flag is cleared so it does not carry over from the previous limit.
				WilyTransactionStructure.fHeadFilterClampEventLogged = false;
			}
		});
		configManager.add(new BooleanConfigurationProperty(
				"introscope.agent.transactiontracer.tailfilterPropagate.enable",
				 Boolean.TRUE,feedback,module,localizer) {
			public void set(Object newValue) {
				fTailFilterPropagate = (Boolean) newValue;
			}
		});
		configManager.add(new BooleanConfigurationProperty(
			kTransactionTraceFilterDebugMetricsEnabledProperty,
			Boolean.FALSE,feedback,module,localizer) {
				public void set(Object newValue) {
					fSustainabilityMetricEnabled = (Boolean)newValue;
					updateTransientFilterSustainabilityMetric();
				}
		});
	}

}
