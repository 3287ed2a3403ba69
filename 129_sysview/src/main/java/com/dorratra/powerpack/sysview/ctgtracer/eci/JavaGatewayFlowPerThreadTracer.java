package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Instances come only from getInstance, one per thread, and carry the flags that tie a startTrace
 * call to the finishTrace call on the same thread; all configuration and encoded markers are
 * static and shared by every thread.
 */
public class JavaGatewayFlowPerThreadTracer
{

    // one tracer instance per thread
    private final static ThreadLocal<JavaGatewayFlowPerThreadTracer> threadUniqueJavaGatewayFlowTracer  = new ThreadLocal<JavaGatewayFlowPerThreadTracer>() {
        /** Override this method on a per-thread basis. */
        protected JavaGatewayFlowPerThreadTracer initialValue() {
          return null;
        }
    };
    
    /**
     * Set from introscope.ctg.tracer.inject.guid; when false, nothing is written into any commarea
     * (fixed regions are neither filled nor appended), and requests with neither commarea nor
     * channel are skipped unless IPIC support sends them down the channel route.
     */
    private static boolean guidInjectionByTracer = false;
    /**
     * Defaults to true both here and in initialize; when true, cleanup copies the returned bytes
     * back into the application's own commarea array if the tracer had swapped a larger array onto
     * the request.
     */
    private static boolean restoreOriginalCommarea = true;

	private static final String COR = "Cor";  // this prefixes the GUID key
	
	/**
	 * Passed to the component tracer both as the correlation parameter value and as the value of
	 * the extra parameter named COR followed by the UUID.
	 */
	public static final String CorCTGIDValue = "IScopeCTGID"; // (this is the value for the GUID Key).
	
	private static final String FILTER_CHECK = "filterCheck"; // Used in check for SysView tracer attribute

	
	/**
	 * Reused map of the names that passesFilter hands to the trace filters; it is cleared rather
	 * than reallocated on each check, which works because each instance is confined to one thread.
	 */
	private HashMap<String, Object> sourceParameters = null;

	/**
	 * Slot widths of the appended region: 32 bytes for the GUID, 32 for the sequence ID and 1 for
	 * the propagation flag.
	 */
	private static final int GUID_BUFFER_SIZE = 32;
	private static final int SEQUENCE_ID_BUFFER_SIZE = 32;
    private static final int PROP_FLAG_BUFFER_SIZE = 1;

	/**
	 * The removable marker brackets a region the tracer appended itself and strips on cleanup; the
	 * fixed marker brackets a region the application reserved, which is filled in and left in
	 * place. Both markers are 8 characters long, which FindEyecatcher relies on when it measures
	 * with the fixed marker's length.
	 */
	private static final String REMOVABLE_COMMAREA_EYECATCHER = "#CA/WILY";
    private static final String FIXED_COMMAREA_EYECATCHER = "@CA/WILY";
	
	private static final String IBM037 = "IBM037";
	
	/**
	 * Filled once by initialize; until then these arrays are null, and every insertion path reads
	 * them.
	 */
	private static byte [] EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = null;
    private static byte [] EBCDIC_FIXED_COMMAREA_EYECATCHER = null;
   	private static byte [] EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = null;
   	private static byte [] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = null;
   	private static byte [] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = null;

	/**
	 * Size of the whole region: two 8-byte markers plus 32 + 32 + 1, that is 16 + 65 = 81 bytes.
	 */
	private static final int CTG_TRACER_REGION_SIZE = (FIXED_COMMAREA_EYECATCHER.length() * 2) + 
													  GUID_BUFFER_SIZE +
													  SEQUENCE_ID_BUFFER_SIZE +
													  PROP_FLAG_BUFFER_SIZE;

	private static final int MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS = 32659;
	/**
	 * Largest data length that can still take the region: 32659 - 81 = 32578; a longer commarea is
	 * left undecorated.
	 */
	private static final int MAX_COMMAREA_SIZE_TO_INJECT_BUFFER = MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS - CTG_TRACER_REGION_SIZE;
    
	
	/**
	 * Names of the channel and containers the tracer creates; cleanup deletes containers by these
	 * names and removes any channel whose name matches SYSVIEW_INTEGRATION_CHANNEL.
	 */
	private static final String SYSVIEW_INTEGRATION_CHANNEL = "WILY_CHANNEL";
	private static final String SYSVIEW_INTEGRATION_GUID = "WILY_CTG_GUID";
	private static final String SYSVIEW_SEQUENCE_ID_NAME = "WILY_SEQ_ID";
	/**
	 * Sequence value written both as a container value and, EBCDIC-encoded as 3 bytes, at the
	 * start of the 32-byte sequence slot, the rest of which is blank-filled.
	 */
	private static final String SYSVIEW_SEQUENCE_ID_VALUE = "1:1";
	private static final String SYSVIEW_TT_PROP_FLAG = "WILY_PROP_FLAG";
    private static final String SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = "1";
    private static final String SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = "0";
    
    private static final String SYSVIEW_LOGGING_MODULE_NAME = "SysviewCTGFlowTracer";
    
    /**
     * Method and field names looked up by reflection on the request and channel objects; lookup
     * and invocation failures are caught and logged in the calling methods rather than thrown to
     * the agent.
     */
    private static final String kGetContainerMethodKey    = "getContainer";
    private static final String kCreateContainerMethodKey = "createContainer";
    private static final String kSetChannelMethodKey      = "setChannel";
    private static final String kDeleteContainerMethodKey = "deleteContainer";
    private static final String kCommarea_Length 		  = "Commarea_Length";
    private static final String kGetNameMethodKey  		  = "getName";
    private static final String kisCommareaOutboundLengthMethod = "isCommareaOutboundLength";
    private static final String kgetCommareaOutboundLengthMethod = "getCommareaOutboundLength";
    private static final String ksetCommareaOutboundLengthMethod = "setCommareaOutboundLength";
    private static final String kExtendMode = "Extend_Mode";
    
	/**
	 * Extra parameters added by addParameters and finishTrace; kLaunchSessionWithAgentsValue is a
	 * regular expression over agent names that is passed on as a plain string value.
	 */
	private static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
	private static final String kLaunchSessionWithAgentsValue = "(SYSVIEW.*|Cross-Enterprise.*)";
	
	private static final String kLaunchSessionSysviewTransactionName = "LaunchSessionSysviewTransactionName";
	private static final String kLaunchSessionSysviewTime = "LaunchSessionSysviewTime";
	private static final String kLaunchSessionSysviewProgramName = "LaunchSessionSysviewProgramName";
	
	/**
	 * Taken from the agent on every initialize call, even after the configuration has been loaded.
	 */
	private static IModuleFeedbackChannel feedbackChannel = null;


	private static Module module = new Module(SYSVIEW_LOGGING_MODULE_NAME);

	
	/*
	 * SYSVIEW_INTEGRATION_GUID is a unique identifier for interenterprise tracing.
	 * 
	 * SYSVIEW sequence ID is sent along with the GUID.
	 * 
	 * SYSVIEW propagation flag indicates whether this trace is a transaction trace(true)
	 *   or not
	 */
    
    
    
	private static final String PROPERTY_INJECTION_BY_TRACER =  "introscope.ctg.tracer.inject.guid";
    /**
     * Property names read once by initialize. For the program name regexes, a missing value, "*"
     * or ".*" leaves the matching Pattern null, and a null pattern lets every program through.
     */
    private static final String PROPERTY_IPIC_SUPPORTED = "ceapm.ipic.supported";
    private static final String PROPERTY_COMMAREA_SAMPLING_SUPPORTED = "ceapm.commarea.sampling.supported";
    private static final String PROPERTY_COMMAREA_PROGRAM_NAME_REGEX = "ceapm.commarea.program.name.regex";
    private static final String PROPERTY_CHANNEL_PROGRAM_NAME_REGEX = "ceapm.channel.program.name.regex";
    private static final String PROPERTY_NODATA_PROGRAM_NAME_REGEX = "ceapm.nodata.program.name.regex";
	// whether the original commarea bytes are restored after the call
	// value is true BY DEFAULT
	private static final String PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES = "ceapm.commarea.restore.bytes";

    
    /**
     * Guards the one-time load in initialize; it is set only after every step has succeeded, so an
     * exception (for example from an invalid regex) leaves it false and the next initialize call
     * retries the whole load.
     */
    private static boolean initializedConfiguration = false;
    /**
     * When true, startTrace decorates whichever trace filters exist; when false, it decorates only
     * if checkForDurationOrCTGFilter finds a suitable filter.
     */
    private static boolean injectDuringSampling = false;
    /**
     * Enables creating a channel for requests that carry neither commarea nor channel; startTrace
     * turns it off for the whole process once it sees a gateway without channel support.
     */
    private static boolean IPICisSupported = false;
    private static String commareaProgramNameRegex = null;
    private static String channelProgramNameRegex = null;
    private static String nodataProgramNameRegex = null;
    private static Pattern commareaProgramNamePattern = null;
    private static Pattern channelProgramNamePattern = null;
    private static Pattern nodataProgramNamePattern = null;
    
	// get the single instance
	private static GUIDGenerator globalIDGenerator = GUIDGenerator.getInstance();
	
    /**
     * Set the first time a request lacks any channel attribute, so the two warnings in startTrace
     * are written once per process.
     */
    private static boolean reportOldCTGErrorOnlyOnce = false;
    
    

    
	/**
	 * Loads the EBCDIC markers before the properties because every insertion path needs the byte
	 * arrays; an exception at any step skips the remaining settings, leaving them at their initial
	 * values and initializedConfiguration false.
	 */
	public static void initialize(IAgent agent)
	{
		
		
		feedbackChannel = agent.IAgent_getModuleFeedback();
		
		try {
			
			if (!initializedConfiguration)
			{
				
				EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = REMOVABLE_COMMAREA_EYECATCHER.getBytes(IBM037);
				EBCDIC_FIXED_COMMAREA_EYECATCHER = FIXED_COMMAREA_EYECATCHER.getBytes(IBM037);
				EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = SYSVIEW_SEQUENCE_ID_VALUE.getBytes(IBM037);
				EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = SYSVIEW_TT_PROP_FLAG_VALUE_TRUE.getBytes(IBM037);
				EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = SYSVIEW_TT_PROP_FLAG_VALUE_FALSE.getBytes(IBM037);

				guidInjectionByTracer = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_INJECTION_BY_TRACER);
				injectDuringSampling = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_COMMAREA_SAMPLING_SUPPORTED);
				IPICisSupported = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_IPIC_SUPPORTED);
				// The explicit default of true keeps restoring on when the property is absent.
				restoreOriginalCommarea = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES,true);


				commareaProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_COMMAREA_PROGRAM_NAME_REGEX);
				// Pattern.compile is skipped for "*", which is not a valid regular expression, and
				// for ".*", which would match everything anyway.
				if ( (commareaProgramNameRegex != null) && !(commareaProgramNameRegex.equals("*")) && !(commareaProgramNameRegex.equals(".*")) )
					commareaProgramNamePattern = Pattern.compile(commareaProgramNameRegex);
				
	
				channelProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_CHANNEL_PROGRAM_NAME_REGEX);
				if ( (channelProgramNameRegex != null) && !(channelProgramNameRegex.equals("*")) && !(channelProgramNameRegex.equals(".*")) )
					channelProgramNamePattern = Pattern.compile(channelProgramNameRegex);

				nodataProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_NODATA_PROGRAM_NAME_REGEX);
				if ( (nodataProgramNameRegex != null) && !(nodataProgramNameRegex.equals("*")) && !(nodataProgramNameRegex.equals(".*")) )
					nodataProgramNamePattern = Pattern.compile(nodataProgramNameRegex);
				

				
				initializedConfiguration = true;

			}
		
		}
		catch (Exception ex) {
			// Only the message is logged, and only at debug level, so a configuration failure
			// shows up only with debug logging enabled.
			feedbackChannel.debug(module, ex.getLocalizedMessage());
		}
		
	}
	
	
	/**
	 * Private so that instances are created only by getInstance.
	 */
	private JavaGatewayFlowPerThreadTracer() {
		
	}
	
	/**
	 * Lazily creates and registers this thread's instance; the result is never null, so the null
	 * checks in the static entry points do not skip anything.
	 */
	public static JavaGatewayFlowPerThreadTracer getInstance() {
		
		JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = threadUniqueJavaGatewayFlowTracer.get();

		if (javaGatewayFlowPerThreadTracer == null) {
			
			javaGatewayFlowPerThreadTracer = new JavaGatewayFlowPerThreadTracer();
			
			threadUniqueJavaGatewayFlowTracer.set(javaGatewayFlowPerThreadTracer);	
			
			// clear() runs on a fresh instance whose fields already hold these values; startTrace
			// clears again before each request anyway.
			javaGatewayFlowPerThreadTracer.clear();
		}
		return javaGatewayFlowPerThreadTracer;
		
	}
	
    
	
	/**
	 * Null until initialize has run at least once.
	 */
	public static IModuleFeedbackChannel getFeedbackChannel()
	{
		return feedbackChannel;
	}
    
	/*
	 * The LUW can be a group of calls all performed in an extended logical unit. This is tracked
	 * via a UUid that is cached for the lifetime of the LUW.
	 */
	public String getLuwUuid() 
	{
		return luwUuid;
	}
	
	/**
	 * True once correlation data has been written for the current request; finishTrace uses it to
	 * decide whether to report the UUID.
	 */
	public boolean isWeDecorated() {
		return weDecorated;
	}
	
	
	/**
	 * Extend mode values compared with the request's Extend_Mode field; luwState holds
	 * ECI_EXTENDED while an extended unit of work is open on this thread, and ECI_NO_EXTEND
	 * otherwise.
	 */
	public static final int ECI_NO_EXTEND = 0;
	public static final int ECI_EXTENDED = 1;
	public static final int ECI_COMMIT = 2;
	public static final int ECI_BACKOUT = 4;
	int luwState = ECI_NO_EXTEND;
    /**
     * UUID of the current request or open unit of work; clear() does not reset it, so finishTrace
     * reads the value generated during the matching startTrace.
     */
    private String luwUuid = null; 
	
    /**
     * Saved only when the request had an outbound length set; -1 means cleanup has nothing to
     * restore, and originalCommarea_Length uses the same -1 convention.
     */
    private int originalOutboundDataLength = -1;
    
    /**
     * The application's commarea array as passed to InsertBufferAndGuidAndSequence; cleanup
     * compares it by reference with the request's current array to tell whether a larger copy was
     * swapped in.
     */
    byte [] originalCommareaBytes = null;
    private int originalCommarea_Length = -1;

    /**
     * Each flag records one change made to the request, so that cleanupTraceInjections undoes only
     * those changes. addedCommarea means a commarea was created from nothing,
     * decorationWasInserted means a removable region was appended, the inserted* flags name the
     * containers created, and weAddedAChannel means the channel itself was created.
     */
    private boolean addedCommarea = false;
    private boolean decorationWasInserted = false;
    private boolean weDecorated = false;
    private boolean weAddedAChannel = false;
	private boolean insertedGUIDContainer = false;
	private boolean insertedSeqIDContainer = false;
	private boolean insertedPropFlagContainer = false;


	/*
	 * Resets the per-request state; the LUW state and UUID are kept.
	 */
	public void clear() {
	    originalOutboundDataLength = -1;
	    originalCommareaBytes = null;
	    originalCommarea_Length = -1;
	    addedCommarea = false;
	    decorationWasInserted = false;
	    weDecorated = false;
	    weAddedAChannel = false;
	    insertedGUIDContainer = false;
	    insertedSeqIDContainer = false;
		insertedPropFlagContainer = false;
	}

	

	
	/**
	 * Static entry point that routes to this thread's instance, so the start and finish of one
	 * call share flags without the caller holding the instance.
	 */
	public static void startTraceThreadSpecific(IAgent agent, int tracerIndex,  InvocationData data)
	{

		JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer =  JavaGatewayFlowPerThreadTracer.getInstance();

		if (javaGatewayFlowPerThreadTracer != null) {
			
			javaGatewayFlowPerThreadTracer.startTrace(agent, tracerIndex, data);
			
		}
		
	}
	
    /*
     * Inserts correlation data into an ECI request when it may be traced.
     */
	public void startTrace(IAgent agent, int tracerIndex,  InvocationData data)
	{
        // Flags are reset first so that a request which is not decorated cannot carry a previous
        // request's state into cleanup.
        clear();
	    try
        {
	        // Unless injection during sampling is on, a request is decorated only when a duration
	        // or name filter is configured.
	        if(!injectDuringSampling && !checkForDurationOrCTGFilter()) { 
	            return;
	        }
	        
            // The ECI request is the first invocation parameter; its class drives all the
            // reflective access below.
            Object request = data.getInvocationParameterAsObject(0);
            // map contains attributes collected by JavaGatewayNameFormatter
            Map<String, Object> attributeMap = JavaGatewayNameFormatter.getPropertiesHashMap(data);
            
            if (attributeMap != null)
            {
                
	            // Only ECI requests are decorated; the formatter records the request kind under
	            // this key.
	            Integer requestType = (Integer)attributeMap.get("CTG Code Type");
	
	            if ( requestType == JavaGatewayNameFormatter.RequestCode_ECI)
	            {
                    Object channel = attributeMap.get("channel");

                    if(channel == null && !reportOldCTGErrorOnlyOnce && !attributeMap.containsKey("channel")) {  // no channel attribute at all means a CTG version without channel support
                        feedbackChannel.warn("An older version of CTG appears to be installed. Channels are not supported in this version.");
                        feedbackChannel.warn("Programs using the COMMAREA will still be functional but for channels, CTG 7.2.0.0 or higher will have to be used.");

                        reportOldCTGErrorOnlyOnce = true; // one time is enough
                        IPICisSupported = false;  // this will turn off IPIC support (Commarea still will be swapped out for non-IPIC)
                    }
                    Object commarea = attributeMap.get( "Commarea");
                    String programName = (String)attributeMap.get("Program Name");

                    // Asks the component tracer whether the current trace should be propagated;
                    // the answer becomes the 1-byte flag in the commarea region or the flag
                    // container's value.
                    boolean propFlagEnable = agent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated();

                    insertDecoration(agent, attributeMap,  channel,  commarea, request.getClass(), request, propFlagEnable, programName);

	            }
            }
		
        } catch(Exception ex)
        {
	        	// Logged as an error, so a failed decoration shows without debug logging; the call
	        	// itself still proceeds.
	        	feedbackChannel.error(module, "Exception startTrace.  Reason: " + ex.getLocalizedMessage());
        }
		
	}



	/**
	 * Static entry point matching startTraceThreadSpecific; it reaches the same per-thread
	 * instance, so it sees the flags that startTrace set.
	 */
	public static void finishTraceThreadSpecific(ComponentTracer componentTracer, int tracerIndex,  InvocationData data)
	{
		
		JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer =  JavaGatewayFlowPerThreadTracer.getInstance();

		if (javaGatewayFlowPerThreadTracer != null) {
			
			javaGatewayFlowPerThreadTracer.finishTrace(componentTracer, tracerIndex, data);
			
		}
		
	}
	
	/*
	 * Adds the correlation parameters and cleans up encode changes that were made to Commarea if necessary
	 */
	public void finishTrace(ComponentTracer componentTracer, int tracerIndex,  InvocationData data)
	{
		try
		{
			// Only a decorated request reports the UUID, so an undecorated call leaves no
			// correlation parameter behind.
			if (weDecorated)
			{

				String uuid = getLuwUuid(); 
	        	componentTracer.addCorrelationParameter(uuid, CorCTGIDValue);  
				componentTracer.addExtraParameter(COR + uuid, CorCTGIDValue);  
	        	// Wall-clock elapsed time is scaled by 1000 into what the code treats as
	        	// microseconds, and the estimate is half of that less 250: a value of 10 gives
	        	// (10000 - 500) / 2 = 4750, and a value of 1 gives 250.
	        	long clockElapsedTimeInMicros = 1000L * data.getWallClockElapsedTime();
	        	long estimatedDurationThreshold = (clockElapsedTimeInMicros - 500L)/2L;

	        	// Without this case, zero elapsed time would give (0 - 500) / 2 = -250; any
	        	// nonzero time is at least 1000 after scaling, so the estimate is otherwise
	        	// positive.
	        	if (clockElapsedTimeInMicros == 0L) // for really fast calls, encode a duration of 0
	        	{
	        		estimatedDurationThreshold = 0L;
	        	}
	        	componentTracer.addExtraParameter( kLaunchSessionSysviewTime, String.valueOf(estimatedDurationThreshold));

			}

			// Cleanup runs whether or not weDecorated is set, because a channel may have been
			// added before decoration failed; cleanupTraceInjections checks its own flags.
			cleanupTraceInjections(data);

		} catch (Exception ex) {
			
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			
		}
		
	}
	/*
	 * addParameters
     * Copies the request attributes collected by JavaGatewayNameFormatter into the given parameters.
	 */
	public void addParameters(InvocationData data,  Map<String, String> parameters) {
		
    	String classNameOfGatewayRequest;
    	String ctgRequestType;
    	String serverName;
    	String programName;
    	String transactionName;
    	String extendModeName;
    	String communicationsMethodStr;
    	String userID;
    	String xaRequestType;
		
    	// Each attribute is copied only when present; a value that is not a String throws
    	// ClassCastException, which the empty catch swallows, leaving in place the entries already
    	// put.
    	try {
            Map<String, Object> attributeMap = JavaGatewayNameFormatter.getPropertiesHashMap(data);
            
            if (attributeMap != null)
            {
            	classNameOfGatewayRequest = (String)attributeMap.get("CTG Request Class");

            	ctgRequestType = (String)attributeMap.get("CTG Request Type");
            	
            	serverName = (String)attributeMap.get("CTG Server Name");

            	programName = (String)attributeMap.get("Program Name");
            	
            	transactionName = (String)attributeMap.get("Transaction Name");
            	
            	extendModeName = (String)attributeMap.get("CTG Extend Mode");

            	communicationsMethodStr = (String)attributeMap.get("Communication Method");
            	
            	userID = (String)attributeMap.get("User ID");
            	
            	xaRequestType = (String)attributeMap.get("XA Request Type");

            	if (classNameOfGatewayRequest != null)
            		parameters.put("CTG Request Class", classNameOfGatewayRequest);

            	if (ctgRequestType != null)
            		parameters.put("CTG Request Type", ctgRequestType);
            	
                // The program name is also published under the launch-session key, and a
                // transaction name adds both the agent-name pattern and the transaction name as
                // launch-session parameters.
                if (programName != null) {
	              	parameters.put("Program Name", programName);
	              	parameters.put(kLaunchSessionSysviewProgramName, programName);
	            }
	            
	            if (serverName != null) {
	              	parameters.put("CTG Server Name", serverName);
             	
	            }
                
                if (transactionName != null) {
                    parameters.put("Transaction Name", transactionName);
       	            parameters.put(kLaunchSessionWithAgentsKey, kLaunchSessionWithAgentsValue);
       	            parameters.put(kLaunchSessionSysviewTransactionName, transactionName);
                }  

	            if (extendModeName != null)
	             	parameters.put("CTG Extend Mode", extendModeName);
            	
	            if (communicationsMethodStr != null)
	             	parameters.put("Communication Method", communicationsMethodStr);
	            
	            if (userID != null)
	             	parameters.put("User ID", userID);

	            if (xaRequestType != null)
	            parameters.put("XA Request Type", xaRequestType);
            }
		} catch (Exception e) {
    		// NO data added  
		}
		
	}
    
    /*
     * Is a time trace or transaction filter listed with TTs?  If so, we will instrument.
     */
    private boolean checkForDurationOrCTGFilter()
    {
        // Walks the configured filters in order and returns true at the first one that is a time,
        // threshold, program name, transaction name or server name filter. AND filters are opened
        // one level deep and any other filter kind is ignored; an empty list, or an agent that is
        // not an EnterpriseAgent, yields false.
        try {
            TransactionTraceController ttc = ((EnterpriseAgent) AgentShim.getAgent()).getTransactionTraceController();
            
            for (int i = 0; i < ttc.getFilterCount(); i++) {
                ITransactionTraceFilter filter = ttc.getFilterAt(i);
                String filterName = filter.getClass().getName();
                
                // Class names are compared, ignoring case, rather than tested with instanceof, so
                // a subclass of a listed filter does not count.
                if(filterName.compareToIgnoreCase("com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter") == 0) {
                    AndTransactionTraceFilter andTransactionTraceFilter = (AndTransactionTraceFilter) filter;

                    ITransactionTraceFilter[] andFilters = andTransactionTraceFilter.getContainedTransactionFilters();
                    for ( int aFilterIndex = 0; aFilterIndex < andFilters.length; aFilterIndex++) {
                        ITransactionTraceFilter aFilter = andFilters[aFilterIndex];
                        String andFilterName = aFilter.getClass().getName();
                        if(andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0)
                        {
                            return true;
                        } else if(andFilterName.compareToIgnoreCase("com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0)  {
                            return true;
                        } else if( (andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0) ||
                                (andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0) ||
                                (andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0)

                                
                                ) {
                            return true;
                        }
                    }
                }
                else {
                    if(filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0)
                    {
                        return true;
                    } else if(filterName.compareToIgnoreCase("com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0)
                    {
                        return true;
                    } else if(
                    		(filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0) ||
                    		(filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0) ||
                    		(filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0)) 
                    		{
                                return true;
                    	
                    		}
                }
            }
       } catch (Exception e) {
        	return false;  		// assume no
   		}
        
        return false;
            
    }
    
    /*
     * Checks whether a transaction and program name pass any of the current transaction trace filters.
     */
    private boolean passesFilter( String transactionName, String programName)
    {
        try {
                    
            // Builds a synthetic component named FILTER_CHECK that carries only the transaction
            // and program names, then asks the filters whether it would pass; any exception counts
            // as not passing.
            TransactionTraceController ttc = ((EnterpriseAgent) AgentShim.getAgent()).getTransactionTraceController();
            
            if(sourceParameters == null) {
                sourceParameters = new HashMap<String, Object>();
            } else
            {
                sourceParameters.clear();
            }

            sourceParameters.put("Transaction Name", transactionName);
            sourceParameters.put("Program Name",  programName);
            
            TransactionComponentData tcde = new TransactionComponentData( FILTER_CHECK, 12345L, 123L, sourceParameters);
            
            return filterCheck(tcde, ttc);
            
         } catch (Exception e) {
            return false;
        }
    } 
    

    /*
     * MAKE SURE THERE ARE MATCHING FILTERS THAT PASS CHECK
     */
    private boolean filterCheck(TransactionComponentData tcde, TransactionTraceController ttc)
    {
        boolean passesFilter = false;
    
        // Returns true as soon as one filter passes, so the filters act as alternatives; with no
        // filters configured the result is false.
        for (int i = 0; i < ttc.getFilterCount(); i++) {
            ITransactionTraceFilter filter = ttc.getFilterAt(i);
            if(filter.ITransactionTraceFilter_passesFilter(tcde))
            {
                passesFilter = true;
                break;
            }
        }

        return passesFilter;
            
    }
    
	/*
	 * Removes the commarea buffer, channel containers and channel that were inserted by this tracer.
	 */
    public void cleanupTraceInjections(InvocationData data) {
		Method deleteContainerMethod = null;
		Method getNameMethod = null;
		Method setChannelMethod = null;
		
		// Does nothing unless this request appended a region, created a GUID container or created
		// a channel; a fixed region filled in place is left as written.
		if (decorationWasInserted || insertedGUIDContainer || weAddedAChannel) {    		
		    
		    try {
		    	Object request = data.getInvocationParameterAsObject(0);  
		    	Class<? extends Object> classOfEciRequest = request.getClass();
		    	// Reset before any reflective step, so even if a step below throws, the flag no
		    	// longer claims an appended region.
		    	decorationWasInserted = false;
		    
	             	// getDeclaredField finds only fields declared on the request's own class, not
	             	// inherited ones.
	             	Object commarea = classOfEciRequest.getDeclaredField("Commarea").get(request);
	 
	             	if (commarea != null) {
	             		
                        byte commareaBytes[] = (byte[])commarea;
                        // At this point Commarea_Length still holds the enlarged length set during
                        // insertion, which FindEyecatcher needs to locate the region; the length
                        // is restored only further down.
                        int commarea_Length = (Integer)classOfEciRequest.getDeclaredField(kCommarea_Length).getInt(request);

	            		if (addedCommarea == true) {
	             		
		                	// A commarea the tracer created from nothing is removed entirely, so
		                	// the request again has none.
		                	classOfEciRequest.getDeclaredField("Commarea").set(request,null);

		                	addedCommarea = false;
	            		} else {
						
	                        // Locates the appended region by its removable markers at both ends;
	                        // for a length of 181 it returns 100, and the zero fill below wipes
	                        // bytes 100 to 180 so no tracer data remains after the application's
	                        // data.
	                        int newCommarea_Length = FindEyecatcher(commareaBytes, commarea_Length, EBCDIC_REMOVABLE_COMMAREA_EYECATCHER);
							
	                        if (newCommarea_Length >= 0) {
	                            
	                            PadBufferWithZeros(commareaBytes,newCommarea_Length,commarea_Length);

	                        }
	                        
	                        // When insertion copied the data into a larger array, the returned
	                        // bytes are copied back into the application's original array, cut to
	                        // that array's size or zero-padded if the current array is shorter,
	                        // and the original array is set back on the request.
	                        if (restoreOriginalCommarea && (originalCommareaBytes != commareaBytes) ) {
	                            
	                            if ( originalCommareaBytes != null ) {
	                                
	                                if (commareaBytes.length >= originalCommareaBytes.length) {
	                                    
	                                    System.arraycopy(commareaBytes,0,originalCommareaBytes,0,originalCommareaBytes.length);
	                                    
	                                } else {
	                                    
	                                    System.arraycopy(commareaBytes,0,originalCommareaBytes,0,commareaBytes.length);
	                                    PadBufferWithZeros(originalCommareaBytes,commareaBytes.length, originalCommareaBytes.length);
	                                }
	                            }
	                            try {
	                                
	                                classOfEciRequest.getDeclaredField("Commarea").set(request,originalCommareaBytes);

	                            } catch (Exception ex) {
	                                feedbackChannel.debug(module, ex.getLocalizedMessage());
	                            }
	                            
						}
	             		}
	             			             		
	         		originalCommareaBytes = null;
	            	
	            	// restore Commarea_Length to what it was if we added a buffer
	            	if (originalCommarea_Length >= 0) {
	            		
	            		try {
	            			
		                	classOfEciRequest.getDeclaredField(kCommarea_Length).set(request,originalCommarea_Length);

	            		} catch (Exception ex) {
	                        feedbackChannel.debug(module, ex.getLocalizedMessage());
	            		}
	                	
	                	originalCommarea_Length = -1;
	            	}

	            	// restore CommareaOutBoundLength to what it was if we padded the buffer
	            	if (originalOutboundDataLength >= 0) {
	            		
	            		try {
	            			// Puts back the outbound length the application had set, replacing the
	            			// enlarged length that insertion used.
	            			Method setCommareaOutboundLengthMethod =classOfEciRequest.getMethod(ksetCommareaOutboundLengthMethod, new Class[] {int.class});
	            			setCommareaOutboundLengthMethod.invoke(request, Integer.valueOf(originalOutboundDataLength));
	                		

	            		} catch (Exception ex) {
	                        feedbackChannel.debug(module, ex.getLocalizedMessage());
	            		}
	                	
	                	originalOutboundDataLength = -1;
	            	}
	            	
		         }
	             	
	             	
	             	
	             // Channel cleanup runs separately from the commarea branch, because a request may
	             // have had containers or a channel added instead.
	             Object channel = classOfEciRequest.getDeclaredField("channel").get(request);


	 		if (channel != null) {
	 			
				// Containers are deleted only for the names this request created, so containers
				// the application supplied under the same names stay.
				if (insertedGUIDContainer || insertedSeqIDContainer || insertedPropFlagContainer ) {
					deleteContainerMethod = channel.getClass().getMethod(kDeleteContainerMethodKey, new Class[] {String.class});

					if (insertedGUIDContainer) {
						try {

							deleteContainerMethod.invoke(channel, new Object[]{ SYSVIEW_INTEGRATION_GUID});

						} catch (Exception e) {
	                        feedbackChannel.debug(module, e.getLocalizedMessage());
						}

					}

					if (insertedSeqIDContainer) {
						try {

							deleteContainerMethod.invoke(channel, new Object[]{ SYSVIEW_SEQUENCE_ID_NAME});

						} catch (Exception e) {
	                        feedbackChannel.debug(module, e.getLocalizedMessage());
						}

					}
					if (insertedPropFlagContainer) {
						try {

							deleteContainerMethod.invoke(channel, new Object[]{ SYSVIEW_TT_PROP_FLAG});

						} catch (Exception e) {
	                        feedbackChannel.debug(module, e.getLocalizedMessage());
						}

					}
		            
				}
				
				
	           	// The channel is removed by its name, not by weAddedAChannel: any channel named
	           	// SYSVIEW_INTEGRATION_CHANNEL, ignoring case, is set to null on the request.
	           	getNameMethod = channel.getClass().getMethod(kGetNameMethodKey, new Class[] {});
	           	String channelName = (String)getNameMethod.invoke(channel, new Object[] {});
	           	
	           	if (channelName.compareToIgnoreCase(SYSVIEW_INTEGRATION_CHANNEL) == 0) {
		            setChannelMethod = classOfEciRequest.getMethod(kSetChannelMethodKey, new Class[] {channel.getClass()});

	            	try {

			            // remove the channel we added by setting it to null
			            setChannelMethod.invoke(request, new Object[] { null });

	            	} catch (Exception e) {
	                    feedbackChannel.debug(module, e.getLocalizedMessage());
	            	}
		            
	           	}
	            
	         }
            
	        }catch (Exception ex) {
	        	
	            feedbackChannel.debug(module, ex.getLocalizedMessage());
	            
	        } 
        }
    }


    /*
     * If the fixed eyecatchers are present in the commarea, the GUID and sequence are filled in there.
     * Otherwise a removable buffer holding them is appended, if injection by the tracer is enabled.
     */
	private boolean CheckAndInsertGUIDAndSequence(Map<String, Object> attributeMap, Class<? extends Object> classOfEciRequest, 
			Object request, Object commarea, String uuid, boolean propFlagEnable) {
		
		int commarea_Length;
		
		byte commareaBytes[] = (byte[])commarea;
		int eyeCatcherStart=-1;
		
		try {
			
			// A failure to read the length ends the commarea path with false, leaving the request
			// untouched.
			commarea_Length = (Integer)classOfEciRequest.getDeclaredField("Commarea_Length").getInt(request);

		} catch (Exception ex) {
			
			feedbackChannel.debug(module, "Failure getting Commarea_Length" + ex.getLocalizedMessage());
			
			return false;
		}

		// we have a buffer, now see if we can find the eyecatchers
		eyeCatcherStart = FindEyecatcher(commareaBytes,commarea_Length, EBCDIC_FIXED_COMMAREA_EYECATCHER);

		if (eyeCatcherStart < 0) {  // no fixed eyecatchers in place
			
			if (!guidInjectionByTracer) {
				return false;  // not proceed further since we are not supposed to fill in the commarea
			} else { // we need to apply the guid


				InsertBufferAndGuidAndSequence(attributeMap, classOfEciRequest, request, commareaBytes, commarea_Length, uuid, propFlagEnable);
				
				
				
			}
		
		} else {
			
                    FillInGuidAndSequence(commareaBytes,eyeCatcherStart, uuid, propFlagEnable );

                    if (attributeMap != null) {
                        
                        attributeMap.put("Communication Method", "CommArea Static");
                    }
		}

		// Returns true both when a fixed region was filled and when appending was attempted, even
		// if InsertBufferAndGuidAndSequence gave up part way.
		return true;	
		
	}

	private void InsertBufferAndGuidAndSequence(Map<String, Object> attributeMap, Class<? extends Object> classOfEciRequest,
	                                            Object request, byte commarea[], int commarea_Length, String uuid, boolean propFlagEnable) {

		byte newCommarea[] = null;
		
		// Worked layout for a commarea_Length of 100: newCommarea_Length is 181, the leading
		// marker takes bytes 100 to 107, the GUID slot 108 to 139, the sequence slot 140 to 171,
		// the flag byte 172 and the trailing marker 173 to 180, which is what FindEyecatcher
		// expects.
		int newCommarea_Length = commarea_Length + CTG_TRACER_REGION_SIZE;

		if (commarea_Length > MAX_COMMAREA_SIZE_TO_INJECT_BUFFER)
			return;  // the commarea plus the added buffer must not exceed the maximum commarea size

		//only allocate a new buffer if necessary
		if (commarea == null) {
			// With no commarea, commarea_Length is 0, so a fresh 81-byte array holds only the
			// region, and addedCommarea tells cleanup to drop it.
			newCommarea = (byte[])new byte[newCommarea_Length];

			addedCommarea = true;
			
		} else {
			addedCommarea = false;
			// Kept so that cleanup can put the application's own array back. A larger array is
			// allocated only when the existing one cannot hold the region; otherwise the region is
			// written into the spare capacity of the application's array.
			originalCommareaBytes = commarea;
			if (commarea.length < newCommarea_Length)
			{
				newCommarea = new byte[newCommarea_Length];
				System.arraycopy(commarea,0,(byte[])newCommarea,0,commarea.length);

			} else
			{
				newCommarea = (byte[])commarea;
			}
		}
		
		// the buffer is appended after the existing commarea data
		int endOfArray = commarea_Length;
		
		// The leading marker is written at the old end of the data, so the region directly follows
		// the application's bytes.
		System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER,0,(byte[])newCommarea,endOfArray,REMOVABLE_COMMAREA_EYECATCHER.length());
		endOfArray = endOfArray + REMOVABLE_COMMAREA_EYECATCHER.length();
		
		try
		{
			// Writes as many encoded bytes as the UUID has characters; the offset then moves by
			// the full 32-byte slot whatever the UUID's length.
			System.arraycopy(uuid.getBytes(IBM037),0,(byte[])newCommarea,endOfArray, uuid.length());
	        endOfArray = endOfArray + GUID_BUFFER_SIZE;
		
		} catch (Exception ex) {
			
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			
		} 
		
        
		System.arraycopy(EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE,0,(byte[])newCommarea,endOfArray, SYSVIEW_SEQUENCE_ID_VALUE.length());
        endOfArray = endOfArray + SEQUENCE_ID_BUFFER_SIZE;
        
        // The blank range ends at the end of the sequence slot. It runs before the flag byte is
        // written, so the flag is not left as a blank.
        int endOfSequenceIDBuffer = endOfArray;  
        int startOfSequenceIDBuffer = (endOfSequenceIDBuffer - SEQUENCE_ID_BUFFER_SIZE) + EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length;  

        PadBufferWithBlanks((byte[])newCommarea, startOfSequenceIDBuffer, endOfSequenceIDBuffer);  // this will flush the right side of the sequence buffer

        if (propFlagEnable) {
            
            // Only the first encoded byte of "1" or "0" is used, filling the single flag slot.
            newCommarea[endOfArray] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
            
        } else {

            newCommarea[endOfArray] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];

        }

        endOfArray = endOfArray + PROP_FLAG_BUFFER_SIZE;
        
		System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER,0,(byte[])newCommarea,endOfArray,REMOVABLE_COMMAREA_EYECATCHER.length());
		endOfArray = endOfArray + REMOVABLE_COMMAREA_EYECATCHER.length();
		
		// remember the original outbound length if one is set
		try
		{
		    // If the application set an outbound length, it is saved and later replaced with the
		    // enlarged length so the appended region is sent. Bytes between the old outbound
		    // length and the end of the data are zeroed first: an outbound length of 40 with 100
		    // bytes of data zeroes bytes 40 to 99, and the outbound length becomes 181.
		    Method isCommareaOutboundLengthMethod = classOfEciRequest.getMethod(kisCommareaOutboundLengthMethod, new Class[] {});

		    Object result = isCommareaOutboundLengthMethod.invoke(request, new Object[] {});
		    boolean isCommareaOutboundLengthSet = ((Boolean) result).booleanValue(); 

		    if (isCommareaOutboundLengthSet) {
		        
		        Method getCommareaOutboundLengthMethod = classOfEciRequest.getMethod(kgetCommareaOutboundLengthMethod, new Class[] {});

		        Integer outBoundLen = (Integer)getCommareaOutboundLengthMethod.invoke(request, new Object[] {});

		        originalOutboundDataLength = outBoundLen.intValue();
		        if (originalOutboundDataLength < commarea_Length) {
		            
		            PadBufferWithZeros((byte[])newCommarea,originalOutboundDataLength,commarea_Length);

		        }
		    }  
		} catch (Exception ex) {
		    feedbackChannel.debug(module, ex.getLocalizedMessage());
		    // Returning here leaves decorationWasInserted and weDecorated false, so neither
		    // cleanup nor finishTrace acts on this region.
		    return;
		} 
		
		try
		{

			// The request field is replaced only when a new array was allocated; a reused array
			// already carries the region.
			if (newCommarea != (byte[])commarea) {

				classOfEciRequest.getDeclaredField("Commarea").set(request,newCommarea);

			}
		} catch (Exception ex) {
			
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			return;
			
		} 
		
		try
		{

			
			// The enlarged length makes the gateway send the region; the previous length is saved
			// only after the set succeeds, so cleanup restores it only in that case.
			classOfEciRequest.getDeclaredField(kCommarea_Length).setInt(request,newCommarea_Length);
			originalCommarea_Length = commarea_Length; 
			

		} catch (Exception ex) {
			
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			return;
			
		}
		
		try
		{
			if (originalOutboundDataLength >= 0) {
	
			    Method setCommareaOutboundLengthMethod =classOfEciRequest.getMethod(ksetCommareaOutboundLengthMethod, new Class[] {int.class});
	
			    setCommareaOutboundLengthMethod.invoke(request, new Object [] {Integer.valueOf(newCommarea_Length)});
			}
		} catch (Exception ex) {
			
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			return;
			
		} 
		// These flags are set only when every step above succeeded, so cleanup strips the region,
		// and finishTrace reports the UUID, only after a complete insertion.
		decorationWasInserted = true;
		weDecorated = true;
		if (attributeMap != null)
        {
            
            attributeMap.put("Communication Method", "CommArea Dynamic");
        }

	}

	private void FillInGuidAndSequence(byte commarea[], int eyeCatcherStart,String uuidString, boolean propFlagEnable) {
        
		// The region begins right after the fixed marker: for a marker at 100, the GUID goes to
		// bytes 108 onward, the sequence slot spans 140 to 171 with 143 to 171 blanked, and the
		// flag sits at 172.
		int bufferStart = eyeCatcherStart + FIXED_COMMAREA_EYECATCHER.length();
		byte uuid[] = null;  // will hold uuid in their desired format

		// Set before the conversion, so an encoding failure still marks the request as decorated
		// even though nothing was written.
		weDecorated = true;
		// convert to ebcdic
		try
		{
			uuid = uuidString.getBytes("IBM037");
		} catch (Exception ex) {
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			return;
		} 
        System.arraycopy(uuid,0,(byte[])commarea,bufferStart,uuid.length);
		byte sequence[] = null;  // will hold sequence in their desired format
		int sequenceLength = -1;

		try
		{
			
			sequence = EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE;
			
			// Caps the sequence copy at the 32-byte slot.
			if (sequence.length > SEQUENCE_ID_BUFFER_SIZE) {
				
				sequenceLength = SEQUENCE_ID_BUFFER_SIZE;
				
			} else
			{
				sequenceLength = sequence.length;
			}
		} catch (Exception ex) {
			
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			
		} 
        
		System.arraycopy(sequence,0,(byte[])commarea,bufferStart+GUID_BUFFER_SIZE, sequenceLength);
        
        int endOfSequenceIDBuffer = bufferStart + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE;  
        int startOfSequenceIDBuffer =  (endOfSequenceIDBuffer - SEQUENCE_ID_BUFFER_SIZE) + EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length;  

        PadBufferWithBlanks((byte[])commarea, startOfSequenceIDBuffer , endOfSequenceIDBuffer);  // this will flush the right side of the sequence buffer

        if (propFlagEnable) {
            
            commarea[bufferStart + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
            
        } else {
            
            commarea[bufferStart + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];
            
        }
	}

	private int FindEyecatcher(byte mainArray[], int commarea_Length, byte [] subSequence) {
		

		// A region needs at least 81 bytes of data and an array at least as long as the stated
		// data length; otherwise the result is -1.
		if ((commarea_Length < CTG_TRACER_REGION_SIZE) || (mainArray.length < commarea_Length))
			return -1;
		int i;

		int j = 0;
		int endPoint = commarea_Length;

		// match the eyecatcher at the tail of the data
		for (i= (commarea_Length - FIXED_COMMAREA_EYECATCHER.length()) ;
				 i < endPoint;
				 i++,j++)
		{
			// Compares the last 8 data bytes with the marker; the loop length comes from the fixed
			// marker, which has the same length as the removable one.
			if (mainArray[i] != subSequence[j])
			{
				return -1; // string doesn't match
			}
		}

	
		// If we got this far, the string matched so far
		// let's try to match the same substring, 
		// this time from the head of the array.
		j=0;
		int headIndex;
		// The second check looks for the same marker 81 bytes back from the end of the data, where
		// the region's leading marker must begin; for a commarea_Length of 181 that is bytes 100
		// to 107, and 100 is returned.
		endPoint = commarea_Length - CTG_TRACER_REGION_SIZE + FIXED_COMMAREA_EYECATCHER.length();
	
		
		for (headIndex=(commarea_Length - CTG_TRACER_REGION_SIZE);
			 headIndex < endPoint;
			 headIndex++,j++)
		{
			if (mainArray[headIndex] != subSequence[j])
			{
				return -1; // substring doesn't match
			}
		}
		return (commarea_Length - CTG_TRACER_REGION_SIZE);
	 
	}
	
	/**
	 * Both pad helpers write from start inclusive to end exclusive; when start is not below end,
	 * they write nothing.
	 */
	private void PadBufferWithBlanks(byte array[], int start, int end) {
		
		int i;
		
		// fill with EBCDIC blanks (spaces)
		for (i=start ; i < end; i++) {
            
        	array[i] = 0x40;
        
		}
		
	}
	private void PadBufferWithZeros(byte array[], int start, int end) {
		
		int i;
		
		// fill with zeros
		for (i=start ; i < end; i++) {

        	array[i] = 0x00;
        
		}
		
	}

    /*
     * Returns the UUID for the request.
     * 
     * A request with Extend_Mode 1 starts an extended logical unit of work; all following requests
     * share its UUID until a request with Extend_Mode commit (2) or backout (4) ends it.
     * Any other request gets a new UUID.
     */
    String generateUUIDforLUW(Class<? extends Object> classOfEciRequest, Object request) {
    	
    	int extendMode;
    	
    	try {
    		
			extendMode = (Integer)classOfEciRequest.getDeclaredField(kExtendMode).getInt(request);

	    	
		} catch (Exception e) {
			// If Extend_Mode cannot be read, the request is treated as standalone and any unit
			// open on this thread is abandoned, so it gets a fresh key.
			extendMode = ECI_NO_EXTEND;  
			
			// fail gracefully if we get extend mode wrong
			luwState = ECI_NO_EXTEND;  
		}
    	
    	// Trace on one thread: a mode 1 request finds no open unit, opens one and gets a new key
    	// U1; a next mode 1 request returns U1; a commit (mode 2) also returns U1 and closes the
    	// unit; a following mode 0 request gets a new key U2.
    	if (luwState == ECI_EXTENDED) {
    		
	    		
	    		// A commit or backout still reports the unit's UUID, so the closing request
	    		// correlates with the rest of the unit.
	    		if ((extendMode == ECI_COMMIT) || (extendMode == ECI_BACKOUT)) {

	        		luwState = ECI_NO_EXTEND;  // the LUW ends with this request
	        		
	    		} 
	
	    		if (luwUuid == null)
	    		{
	    			
	    			luwUuid = globalIDGenerator.generateKey();  // something went wrong setting values so fix 
	    		}
	    	return luwUuid;
	
    	} 
        
        if (extendMode == ECI_EXTENDED)  { // LUW is finally established
            
            luwState = ECI_EXTENDED;

        } 
        
        // Runs for every request outside an open unit, including the one that opens it, whose key
        // then serves the rest of the unit.
        luwUuid = globalIDGenerator.generateKey();
        
    	return luwUuid;
    	
    }



    /*  
	 * Places the correlation data into the request: through channel containers when there is no commarea,
	 * otherwise into the commarea.
	 */
	private void insertDecoration(IAgent agent, Map<String, Object> attributeMap,  Object channel,  Object commarea,Class<? extends Object> classOfEciRequest, Object request, 
	        boolean propFlagEnable, String programName) {
		
	    String uuid;
        Method createContainerMethod;
		Method getContainerMethod;
      	
		try {

				// The route depends on what the request carries: with neither commarea nor channel
				// it gets an added commarea or, with IPIC support, a new channel; a channel gets
				// containers; a commarea gets a fixed or an appended region.
				if (commarea == null) {

	            	if (channel == null)
	            	{
	                   // check we have IPIC supported:  if no channelProgramNameRegex set, then all were allowed but if set, must verify match
	                    if (!IPICisSupported) {  /// if we are not using IPIC, we can still get the UUID inserted if that property is set
	                        if (!guidInjectionByTracer) {

	                            return;
	                        } else {
	                            
	                            // A configured no-data pattern must match the whole program name;
	                            // a null pattern lets every program through.
	                            if (nodataProgramNamePattern != null) {
	                                
	                                if (!nodataProgramNamePattern.matcher(programName).matches()) {
	                                    
	                                    return;
	                                }
	                            }
	                        }
	                        
	                        // no commarea and no channel: add a commarea holding the buffer and UUid
	                        uuid = generateUUIDforLUW(classOfEciRequest, request);
	                        // Passes a null array and a length of 0, so the request receives an
	                        // 81-byte commarea holding only the region.
	                        InsertBufferAndGuidAndSequence(attributeMap, classOfEciRequest, request, null, 0, uuid, propFlagEnable);
	                        return;
	                    } else {
	                        
	                        if (channelProgramNamePattern != null ) {
	                            if (!channelProgramNamePattern.matcher(programName).matches())
                                    return;
	                        }

	                        try
	                        {
	                            //there's no channel, so we create it
	                            Constructor<?> channelConstructor =JavaGatewayNameFormatter.loadChannelConstructor(request);
	                            Object newChannelInsertedByTracer = channelConstructor.newInstance(new Object[] { SYSVIEW_INTEGRATION_CHANNEL });

	                            // now put in place in the ECI request (1st parameter in request)
	                            Method setChannelMethod = request.getClass().getMethod(kSetChannelMethodKey, new Class[] { newChannelInsertedByTracer.getClass() });
	                            setChannelMethod.invoke(request, new Object []{ newChannelInsertedByTracer});

	                            channel = newChannelInsertedByTracer;  // now set up to treat like a channel

	                            weAddedAChannel = true; // in case we fail, we know to delete the new channel we put in place
	                            // below logic will add containers to the new one

	                        }  catch (Exception ex) {
	                            
	                            feedbackChannel.debug(module, ex.getLocalizedMessage());
	                            
	                            return;   
	                            
	                        } catch (NoClassDefFoundError t) {
	                            
	                            feedbackChannel.debug(t);
	                            
	                            return;
	                        }
	            	} 

                   
	            	} else {
                    
	                    if (channelProgramNamePattern != null) {
	                        
	                        if (!channelProgramNamePattern.matcher(programName).matches()) {
	                            
	                            return;

	                        }
                    
	                    }

	            	}

				// add the GUID, sequence ID and propagation flag containers unless they are already present

	            Class [] getContainerParms = new Class[1];
	            getContainerParms[0] = String.class;

	            // Methods are looked up on the channel's runtime class. getContainer throwing is
	            // taken to mean the container is absent, and only then is the container created,
	            // so a container already present under one of these names is not overwritten.
	            getContainerMethod = channel.getClass().getMethod(kGetContainerMethodKey, getContainerParms);

	            createContainerMethod = channel.getClass().getMethod(kCreateContainerMethodKey, new Class[] { String.class, String.class});
	            
	            try
	            {
	            	getContainerMethod.invoke(channel, new Object[]{ SYSVIEW_INTEGRATION_GUID});
	            
	            }catch (Exception e) {

                    // A UUID is generated, and the unit-of-work state advanced, only when the GUID
                    // container is actually created; if it already exists, weDecorated stays false
                    // and finishTrace reports nothing.
                    uuid = generateUUIDforLUW(classOfEciRequest, request);

	            	createContainerMethod.invoke(channel, new Object[]{ SYSVIEW_INTEGRATION_GUID, uuid});
	            	insertedGUIDContainer = true;
	            	weDecorated = true;
	            	
	            }

	    		
	            try
	            {
	            	getContainerMethod.invoke(channel, new Object[]{ SYSVIEW_SEQUENCE_ID_NAME});
	            
	            }catch (Exception e) {
	            	
	            	createContainerMethod.invoke(channel, new Object[]{ SYSVIEW_SEQUENCE_ID_NAME, SYSVIEW_SEQUENCE_ID_VALUE});
	            	insertedSeqIDContainer = true;
            	
	            }
                
                try
                {
                    getContainerMethod.invoke(channel, new Object[]{ SYSVIEW_TT_PROP_FLAG});

                }catch (Exception e) {

                    if (propFlagEnable) {

                        // Container values are passed as plain strings; the EBCDIC byte arrays are
                        // used only on the commarea paths.
                        createContainerMethod.invoke(channel, new Object[]{ SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_TRUE});

                    } else {

                        createContainerMethod.invoke(channel, new Object[]{ SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_FALSE});

                    }
                    insertedPropFlagContainer = true;

                }

                
                if (attributeMap != null)
                {
                    
                    attributeMap.put("Communication Method", "CTG Channel");
                }
                

				} else {  // put in commarea
						if (!guidInjectionByTracer) {
							return;
						} else {
						    
	                        if (commareaProgramNamePattern != null) {
	                            
	                            if (!commareaProgramNamePattern.matcher(programName).matches()) {
	                                
	                                return;
	                            }
	                        }
                        }

                        // Generated before the fixed-or-appended decision, so the UUID and
                        // unit-of-work state advance even when CheckAndInsertGUIDAndSequence then
                        // writes nothing.
                        uuid = generateUUIDforLUW(classOfEciRequest, request);
						// update the existing correlation buffer or insert one if it is not there
						CheckAndInsertGUIDAndSequence(attributeMap, classOfEciRequest, request, commarea, uuid, propFlagEnable);

					}
			} catch (Exception ex) {
				
				// Logged as an error, unlike the debug-level messages in the helpers; the request
				// goes ahead undecorated or partly decorated, and finishTrace's cleanup removes
				// what the flags record.
				feedbackChannel.error(module, "Failed to insert decoration.  Check DEBUG log settings for more detail: " + ex.getLocalizedMessage());
				
			}
		
	}

}
