package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

/**
 * This class acts a central location for initialization and access to the cross process
 * 'correlation' stuff used in tracing calls between different JVMs.
 */

public class CrossProcessCorrelationAdmin {
	
	/**
	 * SharedCrossProcessData containing a string, when computing this string the first time run, will
	 * leave it cached for later possibly calls.  For best performance, call getTransactionId only when
     * you need the transaction id and not just to draw in it into other structures because the value
     * is lazy loaded and cached.
	 */
	public static class TransactionIdProvider implements CrossCorrelationStringParameterProvider {
		/**
		 * The id is the base followed by the counter value; base B with counter 42 gives "B42".
		 */
		String coretxnuid;
		int next;
		String computedString = null;
		/**
		 * The builder is reused for each id; the provider comes from the
		 * TransactionIdProviderFactory.
		 */
		final WilyStringBuilder sb = new WilyStringBuilder(256);
		
		void setValues(String base, int value)
		{
			// Drops the cached string so the next getTransactionId rebuilds it from the new
			// values.
			computedString = null;
			coretxnuid = base;
			next = value;
		}
		
		String getTransactionId()
		{
			if (computedString == null)
			{
				// Empties the reused builder before appending.
				sb.replace(0, sb.length(), "");
				computedString = sb.append(coretxnuid).append(next).toString();
			}
			return computedString;
		}
		
		
        /**
         * An id set here is returned as is; coretxnuid and next are ignored until setValues clears
         * it.
         */
        public void setTransactionId(String transactionId)
        {
            computedString = transactionId;
        }
        
		/* (non-Javadoc)
		 * @see com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider#getParam(java.lang.String)
		 */
		@Override
		public String getParam(String paramName) {
			if (paramName == "TxnTraceId")
				return getTransactionId();
			return null;
		}
		
	}
	
	
	final static Module kModule = new Module("CrossProcessCorrelationAdmin");
	
	/**
	 * Log level satellite for Correlation Diagnostic Logging
	 */
	private static final String kLogConfigPropertyName = "introscope.agent.log.level.IntroscopeAgent";
	
	/**
	 * Flag indicating whether tracing should be performed.  Set by TraceLogConfigurationProperty.
	 */
	private static volatile boolean isAgentTraceEnabled = false;

	/**
	 * ConfigurationProperty used for correlation diagnostic logging.
	 */
	public final static class TraceLogConfigurationProperty extends StringSetConfigurationProperty {

		private TraceLogConfigurationProperty(String name, String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer, IAgent agent) {
			super(name, descriptionKey, feedback, module, localizer);
		}

		/**
		 * The value passed in is ignored; the flag follows the agent's trace state. If no agent is
		 * available, the flag keeps its previous value.
		 */
		@Override
		public final void set(final Object value) {
			try
			{
				CrossProcessCorrelationAdmin.isAgentTraceEnabled = AgentShim.getAgent().IAgent_getModuleFeedback().isTraceEnabled();	
			}			
			catch (AgentNotAvailableException anae)
			{
				/*
				 * Keep the current trace setting.
				 */
				
			}

		}
	}
	
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
	
	/**
	 * This base is shared across threads and is replaced once the counter passes 10000.
	 */
	private static volatile String coretxnuid = sGuidGenerator.generateKey();
	private static volatile IGuaranteedCounter counter;

	/**
	 * Without an agent, counter stays null, and every id then gets a fresh GUID base with 0
	 * appended. sCacheProviderFactory is also left unassigned in that case. Its declaration below
	 * has no initializer, so the assignment made here is kept.
	 */
	static
	{
		IGuaranteedCounter tempCounter;
		try {
			tempCounter = AgentShim.getAgent().IAgent_getGuaranteedCounter();
			sCacheProviderFactory = InvocationData.getCacheHelper();
		
		} catch (AgentNotAvailableException e) {
			tempCounter = null;
		}
		counter = tempCounter;
	}


	public static ITransactionCacheProviderFactory sCacheProviderFactory;

	private static IInvocationDataParameterCallback sInvocationDataCallback;
	private static ITransactionEventListener sTransactionEventListener;
	
	static {
		sInvocationDataCallback = new VirtualElementCallback();
		
		sTransactionEventListener = new ITransactionEventListener()
		{
			@Override
			public void preTransactionEndCallback(IAgent agent,
					IStackElement removeComponent) {
				// Installed before the transaction ends so the correlation parameters are added
				// when this element reports its parameters.
				removeComponent.setParameterCallback(sInvocationDataCallback);				
			}

			@Override
			public void postTransactionEndCallback(IAgent agent,
					IStackElement firstAddedComponent) {
			}

			@Override
			public void transactionComponentAddCallback(IAgent agent,
					IStackElement addedCompoent) {
				componentGotPushedNotification(agent, addedCompoent);
			}

			@Override
			public void transactionComponentRemoveCallback(IAgent agent,
					IStackElement removedComponent) {
				// do nothing for now
			}

			@Override
			public void transactionStartedCallback(IAgent agent,
					IStackElement firstAddedComponent) {
				prepForNewTransaction(agent, firstAddedComponent);
			}
		};
		
		
		
	}

	/**
	 * Each call registers another cross-process callback. That callback creates a TxnTraceId only
	 * when none is present, e.g. when a snapshot is forced.
	 */
	static public void registerEventListenerToTxnStructure(ITransactionStructure txnStructure) {
		txnStructure.registerTxnEventListener(sTransactionEventListener);
		
		SharedCrossProcessData.addCrossProcessDataCallback(new SharedCrossProcessData.ICrossProcessDataCallBack() {
			@Override
			public void prepareOptionalParameters(
					SharedCrossProcessData sharedCrossProcessData) {
				SharedCrossProcessData sharedData = getCrossProcessCorrelationCache();
				String txnId = sharedData.getStringParamOut("TxnTraceId");
				if (txnId == null) {
					// if for example we force the snapshot creation. This parameter do need to be set on initiation of the snapshot
					// so we need to fill the data when this data is not already there
					setNewTransactionTraceId(sharedData);
				}

			}
		});
	}
	
	
	/**
	 * Uses the OrNull lookup so that no cache is created just to clear it.
	 */
	public static void invalidateCrossProcessDataCache()
	{
		SharedCrossProcessData sharedData = getCrossProcessCorrelationCacheOrNull();
		if (sharedData != null) {
			sharedData.clear();
		}
	}
	
	static public SharedCrossProcessData getCrossProcessCorrelationCache() {
		return  (SharedCrossProcessData)sCacheProviderFactory.getExternalThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories.CrossProcessFactory);
	}

	static public SharedCrossProcessData getCrossProcessCorrelationCacheOrNull() {
		return  (SharedCrossProcessData)sCacheProviderFactory.getExternalThreadLocalObjectOrNull(IThreadLocalObjectFactory.ThreadLocalFactories.CrossProcessFactory);
	}

	static public TransactionIdProvider getTransactionIdProvider() {
		return (TransactionIdProvider) sCacheProviderFactory.getExternalThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories.TransactionIdProviderFactory);
	}

	static {
		// getCrossProcessCorrelationCache and getTransactionIdProvider rely on these factories
		// being registered.
		IThreadLocalObjectFactory.ThreadLocalFactories.CrossProcessFactory.setFactory(new IThreadLocalObjectFactory() {
			@Override
			public Object makeNewThreadLocalObject(Runnable runnable) {
				return new SharedCrossProcessData();
			}
		});
		
		IThreadLocalObjectFactory.ThreadLocalFactories.TransactionIdProviderFactory.setFactory(new IThreadLocalObjectFactory() {
			@Override
			public Object makeNewThreadLocalObject(Runnable runnable) {
				return new TransactionIdProvider();
			}
		});
	}
	
	/**
	 * Registers the appropriate agent/satellite configuration properties required for correlation.
	 * 
	 * @param agent the agent whose configuration manager receives the properties
	 */
	public static void initializeProperties(IAgent agent)
	{
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		
		/*
		 * Define configuration property to allow Introscope Log to be set to TRACE level, or to similar.
		 */
		cm.add(new TraceLogConfigurationProperty(kLogConfigPropertyName,
				null,
				null,
				agent.IAgent_getModule(),
				agent.IAgent_getStringLocalizer(),
				agent));
	}


	private static void prepForNewTransaction()
	{
        try
        {			
		    // This method may be called very early in the agent startup, and before the instance is obtained.
		    // Everything is prepared to accept a null agent instance in prepForNewTransaction() below, and a null agent will be permitted.
            IAgent agent = AgentShim.getAgent();
		    // If no agent is available, no id is prepared.
		    prepForNewTransaction(agent, null);
        }
        catch (AgentNotAvailableException anae)
        {
            /*
            * We can run without the txn trace id for correlation.
            */	
        }
	}
	
    /**
     * Mediate generation of a new transaction trace id.
     */

	public static void prepForNewTransaction(IAgent agent, IStackElement elem)
	{
        /*
		 * If we already have something from the other App, just use this.
		 * This ensures correlation on both threads sides.
		 */
        
        SharedCrossProcessData sharedData = null;
        
        // Data attached to the element takes precedence over the thread's cache.
        if (elem != null && elem instanceof InvocationData) {
        	sharedData = ((InvocationData) elem).getSharedCrossProcessData();
        }
        
        if (sharedData == null) {
	        sharedData = getCrossProcessCorrelationCache();
        }		
        		

		// An incoming id is reused so both sides of the call carry the same TxnTraceId.
		String txnId = sharedData.getStringParamOut("TxnTraceId");
		if (txnId != null) {
            // just reusing an existing id that was probably cached in some sort of store and forward
            getTransactionIdProvider().setTransactionId(txnId);
			
			if (agent != null) {
				if (isAgentTraceEnabled)
				{
					agent.IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin re-using existing correlation TxnId " + txnId);
				}
			}
        }
		else
		{			
			setNewTransactionTraceId(sharedData);
			
			if (agent != null) {
				if (isAgentTraceEnabled)
				{
					agent.IAgent_getModuleFeedback().trace(
								"CrossProcessCorrelationAdmin added new correlation TxnId " +
								sharedData.getStringParamOut("TxnTraceId"));
				}
			}
		}
	}

	/**
	 * With a counter, the id is the shared base plus counter.next(). When next is 10001, this id
	 * still uses the old base with 10001; the base is replaced and the counter reset for later
	 * calls.
	 */
	private static void setNewTransactionTraceId(SharedCrossProcessData sharedData) {
		String uidBase = coretxnuid;
		int next = 0;
		if (counter != null) {
			next = counter.next();
			// Start a new base id once the counter passes the threshold.
			if (next > 10000) {
				coretxnuid = sGuidGenerator.generateKey();
				counter.reset();
			} 
		} else {
			uidBase = sGuidGenerator.generateKey();
		}

		TransactionIdProvider transactionIdProvider =  getTransactionIdProvider();
		transactionIdProvider.setValues(uidBase, next);
		
		// The provider itself is stored rather than a string, so the id text is built only when it
		// is read.
		sharedData.addParamOut("TxnTraceId", transactionIdProvider);
	}
	
	public static void componentGotPushedNotification()
	{
		componentGotPushedNotification(null, null);
	}

    /**
     * For a cross process data, this method returns the correct "bucket" to tie it into. If the element is a 
     * wrapped invocation data, it should be put with the wrapped data so when it goes out the wrapped dta is
     * linked with it. 
     */
	public static SharedCrossProcessData getCrossProcessCorrelationCacheFromStackElement(IStackElement stackElement) {
		// Lookup order: the invocation's own data, then its collection status cache, then the
		// thread-local cache. A WrappedInvocationData is resolved to the data it wraps.
		SharedCrossProcessData crossProcessData = null;
		
		InvocationData invocationData = null;
		if (stackElement instanceof InvocationData) {
			invocationData = (InvocationData)stackElement;
		} if (stackElement instanceof WrappedInvocationData ) {
			 invocationData = ((WrappedInvocationData)stackElement).getInvocationData();
		}
		
		if (invocationData != null) {
			crossProcessData = invocationData.getSharedCrossProcessData();
			if (crossProcessData != null) {
				return crossProcessData;
			}
			
			TransactionCollectStatus tcs = invocationData.getTransactionCollectionStatus();
			if (tcs != null) {
				crossProcessData = tcs.cache;
			}
			
			if (crossProcessData != null) {
				return crossProcessData;
			}
		}
		
		// if invocation data is not present we use the thread local storage to pick up the correct data
		return getCrossProcessCorrelationCache();
		
	}
	
	public static void componentGotPushedNotification(IAgent agent, IStackElement stackElement)
	{
        SharedCrossProcessData crossProcessData = getCrossProcessCorrelationCacheFromStackElement(stackElement);
        
        if (crossProcessData != null) {
        	// The thread's provider is attached to whichever data the element maps to.
        	crossProcessData.addParamOut("TxnTraceId", getTransactionIdProvider());
        }
	}

	/**
	 * Assumes that the TXn trace id has been generated at the time of the txn trace start.  If txn trace isn't
     * generated for this (e.g. certain rules), this will return a null.
	 * @return null for bad luck (Transaction Trace not initiated)
	 */
	public static String getTransactionIdFromCacheForSnapshot(IStackElement stackElement)
	{
		SharedCrossProcessData crossProcessData = getCrossProcessCorrelationCacheFromStackElement(stackElement);
        
		// The value is a String when an incoming id was reused, or a TransactionIdProvider
		// otherwise.
		Object o = crossProcessData.getObjectParamOut("TxnTraceId");
        String txid = null;
        if (o instanceof String) {
        	txid = (String)o;
        }
        else if (o instanceof TransactionIdProvider) {
        	txid = ((TransactionIdProvider)o).getTransactionId();
        }
        
		if (txid != null) {
            // Once this is set, prepCorrelationParamsBeforeTxnEnd adds TxnTraceId to the trace
            // parameters.
            crossProcessData.setSnapshotGenerated(true);        // save to optimize creation
        }
        
		return txid;
	}
	
    /**
     * If no correlation id is present yet, will construct a new GUID. It will persist this for future calls.
     */
	public static String getCorrelationIdFromCacheForSnapshot(IStackElement stackElement)
	{
		SharedCrossProcessData crossProcessData = getCrossProcessCorrelationCacheFromStackElement(stackElement);
		
		String corid = crossProcessData.getCorrelationID();
        if (corid == null)
        {
            // The value is read back so the caller gets whatever the data actually holds.
            crossProcessData.setCorrelationID(sGuidGenerator.generateKey(), true);
            
			// need final correlation id for cross process
			corid = crossProcessData.getCorrelationID();
        }
		return corid;	
	}
	
	/**
	 * This method is invoked just before txn trace ends
	 */
	private static void prepCorrelationParamsBeforeTxnEnd(Map parameters)
	{
        try
        {
            SharedCrossProcessData data = getCrossProcessCorrelationCache();
            if (data != null)
            {
                if (data.isSnapshotGenerated())
                    parameters.put("TxnTraceId", getTransactionIdProvider().getTransactionId());
                
                // The caller and timing parameters are added only when a correlation id exists;
                // TxnTraceId is then put again.
                String corid = data.getCorrelationID();
                if (corid != null)
                {
                    parameters.put("CorCrossProcessData", corid);
                    SequenceId seqId = data.getSeqID();
                    if (seqId != null)
                    {
                        final String seqid = seqId.getSequenceId();
                        if (seqid != null)
                            parameters.put("SeqNoCrossProcessData", seqid);
                    }
                    
                    /*
                    * Ascertain which thread/txn is currently the parent.
                    */			
                    String txnTraceId= data.getStringParamIn("TxnTraceId");
                    if (isAgentTraceEnabled)
                    {			
                        // If the agent is unavailable here, the catch below skips the rest of the
                        // parameters.
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my Caller TxnId " + txnTraceId);
                    }
                    if (txnTraceId != null)
                        parameters.put("CallerTxnTraceId", txnTraceId);
                    
                    if (isAgentTraceEnabled)
                    {			
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my GUID " + getTransactionIdProvider().getTransactionId());
                    }	
                    parameters.put("TxnTraceId", getTransactionIdProvider().getTransactionId());
                    
                    String callerTxnTime = data.getStringParamIn("CallerTimestamp");
                    if (isAgentTraceEnabled)
                    {			
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my Caller's timestamp " + callerTxnTime);
                    }	
                    if (callerTxnTime != null)
                        parameters.put("CallerTimestamp", callerTxnTime);
                    
                    String nonBlockTxn = data.getStringParamIn("NBThreadTxn");
                    if (isAgentTraceEnabled)
                    {			
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin current Txn Non Blocking = " + nonBlockTxn);
                    }
                    if (nonBlockTxn != null)
                        parameters.put("NBThreadTxn", nonBlockTxn);	
                }
            }
        }
        catch (AgentNotAvailableException anae)
        {
            /*
            * We can run without this correlation data.
            */			
        }											
	}
	
	/**
     * The parameter callback set on the last removed component before the transaction ends; it adds the
     * correlation parameters.
	 */ 
	private static class VirtualElementCallback implements IInvocationDataParameterCallback, ICrossProcessCallback
	{
		/**
		 * Both overloads ignore the element and read the thread's correlation cache.
		 */
		@Override
		public void IInvocationDataParameterCallback_addParameters(
				InvocationData invocationData, Map parameters)
				{
					prepCorrelationParamsBeforeTxnEnd(parameters);
				}
		
		@Override
		public void IInvocationDataParameterCallback_addParameters(IStackElement stackElement, Map parameters) {
			prepCorrelationParamsBeforeTxnEnd(parameters);
		}
		
	}
}
