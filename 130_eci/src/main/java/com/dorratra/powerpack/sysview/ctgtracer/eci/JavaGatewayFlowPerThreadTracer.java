package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JavaGatewayFlowPerThreadTracer {

    // one tracer instance per thread, created on demand by getInstance()
    private static final ThreadLocal<JavaGatewayFlowPerThreadTracer> threadUniqueJavaGatewayFlowTracer =
        new ThreadLocal<JavaGatewayFlowPerThreadTracer>()
        {
            protected JavaGatewayFlowPerThreadTracer initialValue()
            {   return null;
            }
        };
        
   // when true the tracer injects the guid into the commarea
    static boolean guidInjectionByTracer = false;

// Set to true by default...  
// restores the caller's original commarea buffer after tracing
    static boolean restoreOriginalCommarea = true;
    
    //Correlation parameter names: Intent is to make them "extra" for ease of carryover to tt viewer data
    private static final String COR = "Cor"; //TODO: move into common ctg gw shared class ...
    public static final String CorCTGIDValue = "IScopeCTGID";
    private static final String FILTER_CHECK = "filterCheck";
    private HashMap<String, String> sourceParameters = null;
    
   //------ byte array constants for Sysview CTG Integration -------------------
    //---------------------------------------------------------------------------
    //byte length of GUID field in commarea
    private static final int GUID_BUFFER_SIZE = 32;         //guid
    //byte length of Sequence field in commarea
    private static final int SEQUENCE_ID_BUFFER_SIZE = 32;  //sequence
    //byte length of Propagate Flag
    private static final int PROP_FLAG_BUFFER_SIZE = 1;  //propagate flag
    //
    private static final String REMOVABLE_COMMAREA_EYECATCHER = "#CA/WILY"; //remove after tracing in commarea
    private static final String FIXED_COMMAREA_EYECATCHER = "@CA/WILY"; //remains in commarea until application rewritten
    //
    private static final String IBM037 = "IBM037"; //used to convert character to EBCDIC
    // raw bytes for Eyecatchers
    static byte[] EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = null;
    private static byte[] EBCDIC_FIXED_COMMAREA_EYECATCHER = null;
    // raw blob bytes for Sysview CTG Integration 
    private static byte[] EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = null;
    private static byte[] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = null;
    private static byte[] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = null;
    // trace size includes two eyecatchers
    static final int CTG_TRACER_REGION_SIZE = FIXED_COMMAREA_EYECATCHER.length() * 2 + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE + PROP_FLAG_BUFFER_SIZE;

    //Commarea passed in not to exceed this value when inserting a buffer 
    private static final int MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS = 32659;
    //
    private static final int MAX_COMMAREA_SIZE_TO_INJECT_BUFFER = (MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS - CTG_TRACER_REGION_SIZE);
    
 //-----------------------------------------------------------------------
 // channel and container names and values for Sysview CTG integration
    private static final String SYSVIEW_INTEGRATION_CHANNEL = "WILY_CHANNEL";
    private static final String SYSVIEW_INTEGRATION_GUID = "WILY_CTG_GUID";
    private static final String SYSVIEW_SEQUENCE_ID_NAME = "WILY_SEQ_ID";
    private static final String SYSVIEW_SEQUENCE_ID_VALUE = "1:1";
    private static final String SYSVIEW_TT_PROP_FLAG = "WILY_PROP_FLAG";
    private static final String SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = "1";
    private static final String SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = "0";
    
    private static final String SYSVIEW_LOGGING_MODULE_NAME = "SysviewCTGFlowTracer";
    
    private static final String kGetContainerMethodKey = "getContainer";
    private static final String kCreateContainerMethodKey = "createContainer";
    private static final String kSetChannelMethodKey = "setChannel";
    private static final String kDeleteContainerMethodKey = "deleteContainer";

    private static final String kCommarea_Length = "Commarea_Length";
    private static final String kGetNameMethodKey = "getName";
    
    private static final String kisCommareaOutboundLengthMethod = "isCommareaOutboundLength";
    private static final String kgetCommareaOutboundLengthMethod = "getCommareaOutboundLength";
    private static final String ksetCommareaOutboundLengthMethod = "setCommareaOutboundLength";
    
    // class name for extend mode
    private static final String kExtendMode = "Extend_Mode";

    // Tx filter configs...
    private static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
    private static final String kLaunchSessionWithAgentsValue = "(SYSVIEW.*|Cross-Enterprise.*)";
    private static final String kLaunchSessionSysviewTransactionName = "LaunchSessionSysviewTransactionName";
    private static final String kLaunchSessionSysviewTime = "LaunchSessionSysviewTime";
    private static final String kLaunchSessionSysviewProgramName = "LaunchSessionSysviewProgramName";
    
    //used for tracing messages
    private static IModuleFeedbackChannel feedbackChannel = null;
    private static Module module = new Module(SYSVIEW_LOGGING_MODULE_NAME);

    //properties
    private static final String PROPERTY_INJECTION_BY_TRACER = "introscope.ctg.tracer.inject.guid";
    private static final String PROPERTY_IPIC_SUPPORTED = "ceapm.ipic.supported";
    private static final String PROPERTY_COMMAREA_SAMPLING_SUPPORTED = "ceapm.commarea.sampling.supported";
    
    private static final String PROPERTY_COMMAREA_PROGRAM_NAME_REGEX = "ceapm.commarea.program.name.regex";
    private static final String PROPERTY_CHANNEL_PROGRAM_NAME_REGEX = "ceapm.channel.program.name.regex";
    private static final String PROPERTY_NODATA_PROGRAM_NAME_REGEX = "ceapm.nodata.program.name.regex";
    
    private static final String PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES = "ceapm.commarea.restore.bytes";
    
    private static boolean initializedConfiguration = false;
    private static boolean injectDuringSampling = false;
    private static boolean IPICisSupported = false;
    
    private static String commareaProgramNameRegex = null;
    private static String channelProgramNameRegex = null;
    private static String nodataProgramNameRegex = null;
    
    static Pattern commareaProgramNamePattern = null;	
    static Pattern channelProgramNamePattern = null;	
    static Pattern nodataProgramNamePattern = null;	
    
    private static GUIDGenerator globalIDGenerator = GUIDGenerator.getInstance();

    private static boolean reportOldCTGErrorOnlyOnce = false;

    public static void   initialize(IAgent agent) 
    {
	     // This is set before initializeConstants because a conversion failure there is reported
	     // through this channel.
	     feedbackChannel = agent.IAgent_getModuleFeedback();
	    
	    // configuration...
	    if ( initializedConfiguration == false ) {
            //first time, initialize the raw bytes into a byte array...        
            initializeConstants(); //only static constants, only once!

            // Configuration is read only on the first call; later calls only refresh the feedback
            // channel.
            guidInjectionByTracer = agent.IAgent_getIndexedProperties().getBooleanProperty(
            			PROPERTY_INJECTION_BY_TRACER);
            injectDuringSampling = agent.IAgent_getIndexedProperties().getBooleanProperty(
            		PROPERTY_COMMAREA_SAMPLING_SUPPORTED); 
            IPICisSupported = agent.IAgent_getIndexedProperties().getBooleanProperty(
            		PROPERTY_IPIC_SUPPORTED); 
            // Defaults to true when the property is absent.
            restoreOriginalCommarea = agent.IAgent_getIndexedProperties().getBooleanProperty(
        			PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES, true);

            commareaProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(
        			PROPERTY_COMMAREA_PROGRAM_NAME_REGEX);
            // "*" is not a valid regular expression and ".*" matches everything. Both leave the
            // pattern null, which accepts every program name.
            if ((commareaProgramNameRegex != null) && !commareaProgramNameRegex.equals("*") && !commareaProgramNameRegex.equals(".*")) {
            	commareaProgramNamePattern = Pattern.compile(commareaProgramNameRegex);
            }

            channelProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(
        			PROPERTY_CHANNEL_PROGRAM_NAME_REGEX);
            if ((channelProgramNameRegex != null) && !channelProgramNameRegex.equals("*") && !channelProgramNameRegex.equals(".*")) {
            	channelProgramNamePattern = Pattern.compile(channelProgramNameRegex);
            }

            nodataProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(
        			PROPERTY_NODATA_PROGRAM_NAME_REGEX);
            if ((nodataProgramNameRegex != null) && !nodataProgramNameRegex.equals("*") && !nodataProgramNameRegex.equals(".*")) {
            	nodataProgramNamePattern = Pattern.compile(nodataProgramNameRegex);
            }
            
	    	initializedConfiguration = true;
	    }    	   
    }
    
    // there is a requirement that the given byte arrays will contain raw bytes for the pertinent EBCDIC
    // strings to be searched for or inserted into all byte arrays affected...
    static void initializeConstants() 
    {    	
        // convert the eyecatchers and values to EBCDIC bytes
        try
        {
            EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = REMOVABLE_COMMAREA_EYECATCHER.getBytes(IBM037);
            EBCDIC_FIXED_COMMAREA_EYECATCHER = FIXED_COMMAREA_EYECATCHER.getBytes(IBM037);
            EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = SYSVIEW_SEQUENCE_ID_VALUE.getBytes(IBM037);
            EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = SYSVIEW_TT_PROP_FLAG_VALUE_TRUE.getBytes(IBM037);
            EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = SYSVIEW_TT_PROP_FLAG_VALUE_FALSE.getBytes(IBM037);

        }        
        catch (Exception ex) //TODO: Implement more specific exception
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
	return;
    }
    //
    // create a thread specific singleton
    //
    private JavaGatewayFlowPerThreadTracer()
	{  //Hide constructor, route through getInstance()
	}
    //
    //
    public static JavaGatewayFlowPerThreadTracer getInstance()
	{   // getInstance is just a route to a thread specific singleton...

        // initialValue returns null, so each thread's tracer is made here on first use and cleared
        // at once.
        JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = threadUniqueJavaGatewayFlowTracer.get();
        if (javaGatewayFlowPerThreadTracer == null)
        {   javaGatewayFlowPerThreadTracer = new JavaGatewayFlowPerThreadTracer();
            // put the thread-specific singleton flow tracker into the thread local
            threadUniqueJavaGatewayFlowTracer.set(javaGatewayFlowPerThreadTracer);
            javaGatewayFlowPerThreadTracer.clear();
        }
        return javaGatewayFlowPerThreadTracer;
       }
    //
    //
    //
    public static IModuleFeedbackChannel getFeedbackChannel()
    {
       return feedbackChannel;
    }
    //
    //
    public String getLuwUuid()
    {
       return luwUuid;
    }

    //
    //
    //
    public boolean isWeDecorated()
    {
       return weDecorated;
    }
    //
    // all the state variables used by the tracer
    // instance need to be cleared at the start of each trace...
    //
    public void clear()
    {
        originalOutboundDataLength = -1;
        originalCommareaBytes = null;
        tracerCommareaBytes = null;
        originalCommarea_Length = -1;
        addedCommarea = false;
        decorationWasInserted = false;
        weDecorated = false;
        weAddedAChannel = false;
        insertedGUIDContainer = false;
        insertedSeqIDContainer = false;
        insertedPropFlagContainer = false;
    }
    //
    //maintain the original commarea buffer length...
    //
    int luwState = 0; //0 is not doing a linked unit of work (LUW), 1 is doing a LUW (getting same uuid)
    public static final int ECI_NO_EXTEND = 0;
    public static final int ECI_EXTENDED = 1;
    public static final int ECI_COMMIT = 2;
    public static final int ECI_BACKOUT = 4;
    private String luwUuid = null;
    //
    //
    private int   originalOutboundDataLength = -1;
    byte[] originalCommareaBytes = null;
    byte[] tracerCommareaBytes = null;
    private int   originalCommarea_Length    = -1;
    private boolean addedCommarea = false;
    private boolean decorationWasInserted   = false;
    private boolean weDecorated = false;
    private boolean weAddedAChannel = false;
    private boolean insertedGUIDContainer = false;
    private boolean insertedSeqIDContainer = false;
    private boolean insertedPropFlagContainer = false;
    //
    // we want the tracer to have thread specific settings... so we can multi-thread reliable and safely
    //
	public static void	startTraceThreadSpecific(IAgent agent, int tracerIndex, InvocationData invocationData)
    {
        JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = getInstance();
        if (javaGatewayFlowPerThreadTracer != null)
        {   javaGatewayFlowPerThreadTracer.startTrace(agent, tracerIndex, invocationData);
        }
	}
    //
    // insert the CTG trace
    //
    public void startTrace(IAgent agent, int tracerIndex, InvocationData invocationData)
    {
       //reset state flags
       clear();
       
       try {
           // Unless injection during sampling is enabled, decoration happens only when a duration
           // or CTG name filter is configured.
           if (!injectDuringSampling && !checkForDurationOrCTGFilter()) {
               return;
           }
           
           Object eciRequestObject = invocationData.getInvocationParameterAsObject(0);
           
           Map<String,Object> propertiesTable = JavaGatewayNameFormatter.getPropertiesHashMap(invocationData);
           if ( propertiesTable != null )
           {
           Integer ctgCode = (Integer)propertiesTable.get("CTG Code Type");
            //ToDo: Maybe refactor initial test to be ecirequest class specific?
            if (ctgCode == JavaGatewayNameFormatter.RequestCode_ECI)
            { 
                // Check for channel API support...
                Object channel = propertiesTable.get("channel");
                // A properties table with no "channel" key at all is taken as a CTG level without
                // channel support. It is warned about once, and IPIC is turned off for every
                // thread.
                if (channel == null && reportOldCTGErrorOnlyOnce == false && !propertiesTable.containsKey("channel"))
                {
                    feedbackChannel.warn("An older version of CTG appears to be installed. Channels are not supported in this version.");
                    feedbackChannel.warn("Programs using the COMMAREA will still be functional but for channels, CTG 7.2.0.0 or higher will have to be used.");
                    setReportOldCtgErrorOnlyOnce(true);
                    setIpicIsSupported(false);
                }
                Object commarea = propertiesTable.get("Commarea");
                String programName = (String) propertiesTable.get("Program Name");
                // decoration property...
                boolean propFlagEnable = agent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
                insertDecoration(agent, propertiesTable, channel, commarea, eciRequestObject.getClass(), eciRequestObject, propFlagEnable, programName);
            }
       }
       }
       catch(Exception ex) {
           feedbackChannel.error(module, "Exception startTrace.  Reason: " + ex.getLocalizedMessage());
       }
   }
    public static void   finishTraceThreadSpecific(ComponentTracer componentTracer, int tracerIndex, InvocationData invocationData)
    {
        JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = getInstance();
        if (javaGatewayFlowPerThreadTracer != null)
        {   javaGatewayFlowPerThreadTracer.finishTrace(componentTracer, tracerIndex, invocationData);
        }
    }
	//
	// add the CTG correlation parameters and remove the trace injections from the request
	
    public void  finishTrace(ComponentTracer componentTracer, int tracerIndex, InvocationData invocationData)
    {
       try {
           // Correlation is added only when this tracer wrote the GUID. An application-supplied
           // GUID container does not set weDecorated.
           if ( weDecorated )
           {   String uuid = getLuwUuid();
               componentTracer.addCorrelationParameter(uuid, CorCTGIDValue);
               componentTracer.addExtraParameter(COR + uuid, CorCTGIDValue);   //just a tagging value for ease of GS -> team viewer action...
               // set exit / end time parms for Sysview to determine if it should have traced in during decoration - 
               long elapsed = 1000L * invocationData.getWallClockElapsedTime();
               // elapsed is the wall clock time scaled by 1000, and Sysview is given half of it
               // less 250. For a wall clock value of 3 this is (3000 - 500) / 2 = 1250.
               long sysviewTime = (elapsed - 500L)/2;
               // Without this, a zero elapsed time would report (0 - 500) / 2 = -250.
               if (elapsed == 0L) sysviewTime = 0L;
               componentTracer.addExtraParameter(kLaunchSessionSysviewTime, String.valueOf(sysviewTime));
           }
           
           // Runs even when nothing was decorated; the method checks the injection flags itself.
           cleanupTraceInjections(invocationData);
       }
       catch(Exception ex) {
    	   feedbackChannel.debug(module, ex.getLocalizedMessage());
       }
    }
    
    //
    // add the correlation properties to the blamer's extra parameters
    //
    public void addParameters(InvocationData invocationData, Map<String, String> extraParms){
    	
    	try{
    		
    		Map<String,Object> propertiesTable = JavaGatewayNameFormatter.getPropertiesHashMap(invocationData);
	        
	        if (propertiesTable != null){
	        	
	        	String classNameOfGatewayRequest = (String)propertiesTable.get("CTG Request Class");
	        	String ctgRequestType = (String)propertiesTable.get("CTG Request Type");
	        	String serverName= (String)propertiesTable.get("CTG Server Name");
	        	String programName = (String)propertiesTable.get("Program Name");
	        	String transactionName = (String)propertiesTable.get("Transaction Name");
	        	String extendModeName = (String)propertiesTable.get("CTG Extend Mode");
	        	String communicationsMethodStr = (String)propertiesTable.get("Communication Method");
	        	String userID = (String)propertiesTable.get("User ID");
	        	String xaRequestType = (String)propertiesTable.get("XA Request Type");
	        	
	        	if (classNameOfGatewayRequest != null){
	        	    extraParms.put("CTG Request Class", classNameOfGatewayRequest);
	        	}
	        	
	        	if (ctgRequestType != null){
	        	    extraParms.put("CTG Request Type", ctgRequestType);
	        	}
	        	
	        	if (programName != null){
	        		extraParms.put("Program Name", programName);
	        		extraParms.put(kLaunchSessionSysviewProgramName, programName);
	        	}
	        	
	        	if (serverName != null){
	        	    extraParms.put("CTG Server Name", serverName);
	        	}
	        	
	        	if (transactionName != null){
	        		extraParms.put("Transaction Name", transactionName);
	        		extraParms.put(kLaunchSessionWithAgentsKey, kLaunchSessionWithAgentsValue);
	        		extraParms.put(kLaunchSessionSysviewTransactionName, transactionName);
	        	}
	        	
	        	if (extendModeName != null){
	        		extraParms.put("CTG Extend Mode", extendModeName);
	        	}
	        	
	        	if (communicationsMethodStr != null){
	        		extraParms.put("Communication Method", communicationsMethodStr);
	        	}
	        	
	        	if (userID != null){
	        	    extraParms.put("User ID", userID);
	        	}
	        	
	        	if (xaRequestType != null){
	        	    extraParms.put("XA Request Type", xaRequestType);
	        	}
	        }
    	} catch (Exception ex){ }
    	
    	return;
    }
    
    /**
     * Looks one level into AND filters only, and matches filters by class name ignoring case. Any
     * exception counts as no such filter.
     */
    private boolean checkForDurationOrCTGFilter() {
         // return true if transaction length or CTG -only- filter config exists
        // return false otherwise, always return false on exception...
        try{
           // check for duration - can turn on encouragement of propagation 
           EnterpriseAgent agent = (EnterpriseAgent)AgentShim.getAgent();
           TransactionTraceController ttc = agent.getTransactionTraceController();
            
           for (int i= 0; i < ttc.getFilterCount(); i++)
           {
               ITransactionTraceFilter filter = ttc.getFilterAt(i);
               String filterName = filter.getClass().getName();
               if (filterName.compareToIgnoreCase("com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter") == 0) {
                   // check if it has time tracer filter in it ...
                   AndTransactionTraceFilter andTT = (AndTransactionTraceFilter)filter;
                   ITransactionTraceFilter[] andFilters = andTT.getContainedTransactionFilters();
                   for (int aFilterIndex=0; aFilterIndex < andFilters.length; aFilterIndex++) {
                        ITransactionTraceFilter aFilter = andFilters[aFilterIndex];
                        String andFilterName = aFilter.getClass().getName();
                        // we get to the duration/threshold filters... 
                        if ((andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0) ||
                            (andFilterName.compareToIgnoreCase("com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0)) {
                            return true;
                        } else if ((andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0) ||
                                (andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0) ||
                                (andFilterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0)) {
                            return true;
                        }
                   }
               } else {
                   if ((filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0) ||
                           (filterName.compareToIgnoreCase("com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0)) {
                       return true;
                   } else if ((filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0) ||
                               (filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0) ||
                               (filterName.compareToIgnoreCase("com.dorratra.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0)) {
                           return true;
                   }
               }
           }
           
           return false;
        }
        catch (Exception ex) {
            return false;
        } 
    }
    
    /**
     * Puts the transaction and program name into component data so the configured filters can be
     * asked about them. The map is reused per tracer and cleared on each call. Any exception gives
     * false.
     */
    private boolean passesFilter(String transactionName, String programName) {
        
        try{
           EnterpriseAgent agent = (EnterpriseAgent)AgentShim.getAgent();
           TransactionTraceController ttc = agent.getTransactionTraceController();

           if (sourceParameters == null) {
               sourceParameters = new HashMap<String, String>(); 
           } else {
               sourceParameters.clear();
           }
           sourceParameters.put("Transaction Name",  transactionName);
           sourceParameters.put("Program Name", programName);
           TransactionComponentData tcde = new TransactionComponentData(FILTER_CHECK, 12345L, 123L, sourceParameters);
           
           return filterCheck(tcde, ttc);
        } catch (Exception ex) {
            return false;
        }        
    }
    
    //
    // We cannot check a filter for the {time} so we should test it above ...
    //
    private boolean filterCheck(TransactionComponentData tcde, TransactionTraceController ttc ){
        // A single passing filter is enough. With no filters configured the result is false.
        boolean passesFilter = false;
        
        for (int i = 0; i < ttc.getFilterCount(); i++)
        {   ITransactionTraceFilter filter = ttc.getFilterAt(i);
           if (filter.ITransactionTraceFilter_passesFilter(tcde))
           {  passesFilter = true;
              break;
           }
        }
        return passesFilter;
   }
    //
    //
    //
    public void cleanupTraceInjections(InvocationData invocationData)
    {
	    Object eciRequestObject = invocationData.getInvocationParameterAsObject(0);
	    cleanupTraceInjectionsOfEciRequest( eciRequestObject);
	}
    
    //
    // remove the tracer region from the commarea, restore the original commarea,
    // lengths and channel, and delete the containers we inserted
    //
    void cleanupTraceInjectionsOfEciRequest(Object eciRequestObject)
    {   if (decorationWasInserted || insertedGUIDContainer || weAddedAChannel)
        {
        try
          { Class eciRequestClass = eciRequestObject.getClass();
            decorationWasInserted = false;
            // handle commarea approach ...
            Object commareaObject = eciRequestClass.getDeclaredField("Commarea").get(eciRequestObject);
            if (commareaObject != null)
            {
              byte[] commarea = (byte[])commareaObject;
              int  commarea_length = eciRequestClass.getDeclaredField(kCommarea_Length).getInt(eciRequestObject);
              // The region is located with the extended length still in the field, so this must
              // run before that length is restored below.
              int dynamicEyeCatcherStart = FindEyecatcher( commarea, commarea_length, EBCDIC_REMOVABLE_COMMAREA_EYECATCHER);
              if ( dynamicEyeCatcherStart >= 0 )
              {
                // Zeroes from the leading eyecatcher up to the extended length, so no tracer bytes
                // remain in the buffer given back.
                PadBufferWithZeros(commarea, dynamicEyeCatcherStart, commarea_length);
              }
              //
              // check if commarea buffer is Tracer changed and perform copy back and
              // return original bytes to field ...
              //
              if (originalCommareaBytes != null && restoreOriginalCommarea == true && commarea == tracerCommareaBytes)
              {
                  // Copies as much of the data as fits the caller's array. The rest of that array is
                  // zeroed so no older bytes remain past the reply.
                  int copyLength = Math.min(commarea_length, originalCommareaBytes.length);
                  if (copyLength > 0) {
                      System.arraycopy(commarea, 0, originalCommareaBytes, 0, copyLength);
                      if (copyLength < originalCommareaBytes.length){
                          PadBufferWithZeros(originalCommareaBytes, copyLength, originalCommareaBytes.length);
                      }
                      try {
                          eciRequestClass.getDeclaredField("Commarea").set(eciRequestObject, originalCommareaBytes);
                          //note we are not resetting any other state variables at this point...
                      }
                      catch (Exception ex)
                      {   feedbackChannel.debug(module, ex.getLocalizedMessage());
                      }                  
                  }
              }
              
              // the request had no commarea before the tracer added one
              if (addedCommarea)
              {   eciRequestClass.getDeclaredField("Commarea").set(eciRequestObject, null);
                  addedCommarea = false;
              }
              // Cleared on every pass so a later trace cannot restore into an old array.
              originalCommareaBytes = null;
              tracerCommareaBytes = null;
              
              //
              // restore the original commarea length
              //
              if (originalCommarea_Length >= 0)
              {   try
                  {  eciRequestClass.getDeclaredField(kCommarea_Length).set(eciRequestObject, originalCommarea_Length);
                  }
                  catch (Exception ex)
                  {   feedbackChannel.debug(module, ex.getLocalizedMessage());
                  }
                  originalCommarea_Length   = -1;
              }
              if (originalOutboundDataLength >= 0)
              {   try
                  {  Method setCommareaOutboundLengthMethod = eciRequestClass.getMethod(ksetCommareaOutboundLengthMethod, new Class[] {Integer.TYPE});
                     setCommareaOutboundLengthMethod.invoke(eciRequestObject, new Object[] {originalOutboundDataLength});
                  }
                  catch (Exception ex)
                  {   feedbackChannel.debug(module, ex.getLocalizedMessage());
                  }
                  originalOutboundDataLength   = -1;
              }
            }
            //handle channel split...
            // note we handle the Channel decoration containers separate
            // from the channel insert...
            Object channelObject = eciRequestClass.getDeclaredField("channel").get(eciRequestObject);
            if (channelObject != null)
            {
              Method deleteContainerMethod = null;
              // Only containers this tracer created are deleted; containers the application
              // supplied stay. Each delete has its own try, so one failure does not stop the
              // others.
              if (insertedGUIDContainer || insertedSeqIDContainer || insertedPropFlagContainer) // only delete the containers we inserted
              {
                // setup for containers deletions ...
                  deleteContainerMethod = channelObject.getClass().getMethod(kDeleteContainerMethodKey, new Class[] {String.class});
                if (insertedGUIDContainer)
                {  // below is somewhat speculative as we expect a well formed program...    
                    try {
                        deleteContainerMethod.invoke(channelObject, new Object[] {SYSVIEW_INTEGRATION_GUID});
                    }
                    catch (Exception ex) {
                        feedbackChannel.debug(module, ex.getLocalizedMessage());
                    }
                }
                if (insertedSeqIDContainer)
                {  
                    try {
                        deleteContainerMethod.invoke(channelObject, new Object[] {SYSVIEW_SEQUENCE_ID_NAME});
                    }
                    catch (Exception ex) {
                        feedbackChannel.debug(module, ex.getLocalizedMessage());
                    }
                }
                if (insertedPropFlagContainer)
                {
                    try {
                        deleteContainerMethod.invoke(channelObject, new Object[] {SYSVIEW_TT_PROP_FLAG});
                    }
                    catch (Exception ex) {
                        feedbackChannel.debug(module, ex.getLocalizedMessage());
                    }
                }
              }
              // remove the channel if it is the one inserted by the tracer ...
              Method getNameMethod = channelObject.getClass().getMethod(kGetNameMethodKey, new Class[] {});
              String channelName = (String)getNameMethod.invoke(channelObject, new Object[] {});
              // The channel is removed whenever its name equals the tracer channel name, ignoring
              // case.
              if (channelName.compareToIgnoreCase(SYSVIEW_INTEGRATION_CHANNEL) == 0)
              {
                  Method setChannelMethod = eciRequestClass.getMethod(kSetChannelMethodKey, new Class[] {channelObject.getClass()});
                  try {
                      setChannelMethod.invoke(eciRequestObject, new Object[] {(Object) null});
                  }
                  catch (Exception ex) {
                      feedbackChannel.debug(module, ex.getLocalizedMessage());
                  }
              }
            }
          }
        catch (Exception ex) //TODO: Implement more specific exception
          {  //we expect failures for most Commarea or IPIC exchange
             feedbackChannel.debug(module, ex.getLocalizedMessage());
          }
        }
    }

    //find GUID value in Commarea, may be setting it here if the buffer is provisioned, otherwise we are inserting it.
    private boolean CheckAndInsertGUIDAndSequence(Map<String, Object> propertiesTable, 
        Class eciRequestClass, Object eciRequestObject,
        Object commarea, String uuidString, boolean propFlagEnable
        )
    {
        int  commarea_Length = 0;
        byte[] commareaBytes = (byte[])commarea;
        int eyeCatcherStart = -1;
        //
        try
        {  commarea_Length = eciRequestClass.getDeclaredField("Commarea_Length").getInt(eciRequestObject);
        }
        catch (Exception ex)
        {   feedbackChannel.debug(module,"Failure getting Commarea_Length" + ex.getLocalizedMessage());
            // Without the length the region position is unknown, so nothing is written.
            return false;
        }
        initOriginalOutboundDataLength(eciRequestClass, eciRequestObject );
        // The larger of Commarea_Length and the outbound data length marks the end of the data,
        // and zero falls back to the whole array. The region therefore goes after all of the
        // caller's bytes.
        if (commarea_Length < originalOutboundDataLength)
        {   commarea_Length = originalOutboundDataLength;
        }
        if ( commarea_Length == 0)
        {   commarea_Length = commareaBytes.length;
        }

        // A preallocated region marked by the fixed eyecatcher is filled in place. A removable
        // region is appended only when none is found.
        eyeCatcherStart = FindEyecatcher( commareaBytes, commarea_Length, EBCDIC_FIXED_COMMAREA_EYECATCHER );
        //
        // Fill in the UUID by Mainframe specified static buffer area ...
        // otherwise insert a removable buffer
        //
        if ( eyeCatcherStart < 0 )
        {   if (guidInjectionByTracer == false)
            {  return false;
            }
            // we need to insert buffer ...
            InsertBufferAndGuidAndSequence(propertiesTable, eciRequestClass, eciRequestObject, commareaBytes, commarea_Length, uuidString, propFlagEnable);
        }
        else
        {   FillInGuidAndSequence(commareaBytes, eyeCatcherStart, uuidString, propFlagEnable);
           // set the trace type
            if ( propertiesTable != null )
                propertiesTable.put("Communication Method", "CommArea Static");
            
        }
        return true;
    }
    
    //
    // insert extra buffer area Method used when we don't have the tracer region
    // preallocated in the COMMAREA
    //
    private void InsertBufferAndGuidAndSequence(Map<String, Object> propertiesTable, 
        Class eciRequestClass, Object eciRequestObject,
        byte[] commareaBytes, int  commarea_Length, String uuidString, boolean propFlagEnable )
    {
        byte[] newCommarea_bytes = null;
        // Have to punt if we are exceeding the maximum commarea length passed to the library
        int newCommarea_Length = commarea_Length + CTG_TRACER_REGION_SIZE ;
        // Returning here leaves the request untouched and no flag set, so cleanup does nothing for
        // it. 32578 + 81 = 32659 is still accepted; 32579 is not.
        if (commarea_Length > MAX_COMMAREA_SIZE_TO_INJECT_BUFFER)
        {   return;
        }
        // we would prefer to try to reuse the buffer if possible!
        if ( commareaBytes == null )
        {   newCommarea_bytes = new byte[newCommarea_Length];
            addedCommarea = true;
        }
        else
        {   originalCommareaBytes = commareaBytes;
            // An array that is already big enough is written in place, so the Commarea field need
            // not be replaced. Otherwise the data is copied into a larger array and the caller's
            // array is kept for restoring.
            if (commareaBytes.length < newCommarea_Length)
            {   newCommarea_bytes = new byte[newCommarea_Length];
                System.arraycopy(commareaBytes, 0, newCommarea_bytes, 0, commareaBytes.length);
            }
            else
            {   newCommarea_bytes = commareaBytes;
            }
        }
        // Remembered so cleanup copies back only when the request still holds this exact array.
        tracerCommareaBytes = newCommarea_bytes;
        // endOfArray walks through the region, starting right after the caller's data.
        int endOfArray = commarea_Length;
        // insert leading eyecatcher...
        System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER, 0, newCommarea_bytes, endOfArray, REMOVABLE_COMMAREA_EYECATCHER.length());
        endOfArray += REMOVABLE_COMMAREA_EYECATCHER.length();
        // try to insert the guid
        try                
        {
        	// IBM037 encodes one byte per character, so the string length equals the encoded byte
        	// count.
        	System.arraycopy(uuidString.getBytes(IBM037), 0, newCommarea_bytes, endOfArray, uuidString.length());
        	endOfArray += GUID_BUFFER_SIZE;
        }
        catch (Exception ex)
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
        // seqence
        System.arraycopy(EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE, 0, newCommarea_bytes, endOfArray, SYSVIEW_SEQUENCE_ID_VALUE.length());
        endOfArray += SEQUENCE_ID_BUFFER_SIZE;
        // now fill out the removable section so the buffer is padded where the Sequence text is not used
        int endOfSequenceIDBuffer = endOfArray;
        // The blank range runs from just after the sequence text to the end of the sequence field,
        // so it stops ahead of the flag byte.
        int startOfSequenceIDBuffer = endOfSequenceIDBuffer - SEQUENCE_ID_BUFFER_SIZE + EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length;
        PadBufferWithBlanks(newCommarea_bytes, startOfSequenceIDBuffer, endOfSequenceIDBuffer);
        // propagation flag
        if(propFlagEnable){
        	// The field is one byte, so only the first byte of the encoded flag is used.
        	newCommarea_bytes[endOfArray] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
        } else {
        	newCommarea_bytes[endOfArray] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];
        }
        endOfArray++;
        
        // insert trailing eyecatcher...
        System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER, 0, newCommarea_bytes, endOfArray, REMOVABLE_COMMAREA_EYECATCHER.length());
        endOfArray += REMOVABLE_COMMAREA_EYECATCHER.length();
        //
        // clear the unused part of the buffer after the outbound data
        // Depends on value of Commarea outbound data length set
        // independent of Commarea Length value
        initOriginalOutboundDataLength(eciRequestClass, eciRequestObject );
        // Bytes between the outbound data length and the old commarea length are zeroed, so old
        // data there is not left ahead of the region. For Commarea_Length 100 and outbound length
        // 40, bytes 40 to 99 become zero.
        if (originalOutboundDataLength > 0 && originalOutboundDataLength < commarea_Length)
        {   PadBufferWithZeros(newCommarea_bytes, originalOutboundDataLength,commarea_Length);
        }
        //now set the byte array again
        try                             
        {   if (newCommarea_bytes != commareaBytes) {
        	    eciRequestClass.getDeclaredField("Commarea").set(eciRequestObject, newCommarea_bytes);
            }
        }
        catch (Exception ex) //TODO: Implement more specific exception
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
            return;
        }
        //now set the length ...  return if we fail...
        try                             
        {   eciRequestClass.getDeclaredField("Commarea_Length").setInt(eciRequestObject, newCommarea_Length);
            // Recorded only after the length write succeeds, so cleanup puts back a length only if
            // one was changed.
            originalCommarea_Length = commarea_Length; // used to reset length on finish processing
        }
        catch (Exception ex) //TODO: Implement more specific exception
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
            return;
        }
        //
        try                             
        {   if (originalOutboundDataLength >= 0)
            {   Method setCommareaOutboundLengthMethod = eciRequestClass.getMethod(ksetCommareaOutboundLengthMethod, new Class[] {Integer.TYPE});
                // An outbound length is raised to the new length only when the caller had set one,
                // so the region stays inside it.
                setCommareaOutboundLengthMethod.invoke(eciRequestObject, new Object[] {newCommarea_Length});
            }
        }
        catch (Exception ex) //TODO: Implement more specific exception
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
            return;
        }
        // These flags are set only after every field write succeeded. An earlier return leaves
        // them false, and cleanup then skips this request.
        decorationWasInserted = true;
        weDecorated = true;
        // set the trace type
        if (propertiesTable != null)
            propertiesTable.put("Communication Method", "CommArea Dynamic");
    }
    //
    // the static buffer approach...  fill in the guid, sequence and propagation flag
    // into the buffer which is preallocated.
    //
    private void FillInGuidAndSequence(byte[] commareaBytes, int eyeCatcherStart, String uuidString, boolean propFlagEnable)
    {
        // After the 8-byte eyecatcher come the GUID (32 bytes), the sequence (32 bytes) and the
        // flag (1 byte). For a region at 200 these start at 208, 240 and 272.
        int bufferStart = eyeCatcherStart + FIXED_COMMAREA_EYECATCHER.length();
        byte[] uuidBytes = null;
    	// mark that we are injecting into commarea
    	weDecorated = true;
        
        //fill in the guid
        try
        {   uuidBytes = uuidString.getBytes(IBM037);
        }
        catch (Exception ex) //TODO: Implement more specific exception
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
            return;
        }
        // The whole encoded GUID is copied, so it must not exceed 32 bytes or it runs into the
        // sequence field.
        System.arraycopy(uuidBytes, 0, commareaBytes, bufferStart, uuidBytes.length);
        
        //fill in the sequence
        byte[] colonAndDigitBytes = null;
        int seqSizeToWrite = -1;
        try
        {  colonAndDigitBytes = EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE;
           // The value is clamped to the 32-byte field; for "1:1" 3 bytes are written.
           if (colonAndDigitBytes.length > SEQUENCE_ID_BUFFER_SIZE)
           {
           	seqSizeToWrite = SEQUENCE_ID_BUFFER_SIZE;
           }
           else
           {
           	seqSizeToWrite = colonAndDigitBytes.length;
           }
        }
        catch (Exception ex) //TODO: Implement more specific exception
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
        
        System.arraycopy(colonAndDigitBytes, 0, commareaBytes, bufferStart + GUID_BUFFER_SIZE, seqSizeToWrite);
        //Pad the rest of the dynamic area ...
        int endOfSequenceIDBuffer = bufferStart + GUID_BUFFER_SIZE + SEQUENCE_ID_BUFFER_SIZE;
        int startOfSequenceIDBuffer = endOfSequenceIDBuffer - SEQUENCE_ID_BUFFER_SIZE + EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length;
        PadBufferWithBlanks(commareaBytes, startOfSequenceIDBuffer, endOfSequenceIDBuffer);
        
        // PROPAGATION 
        //fill in the boolean propagation flag
        
        if(propFlagEnable){
        	//"true" ---> "1"
            commareaBytes[bufferStart + GUID_BUFFER_SIZE+ SEQUENCE_ID_BUFFER_SIZE] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
        } else {
        	//"false" ---> "0"
        	commareaBytes[bufferStart + GUID_BUFFER_SIZE+ SEQUENCE_ID_BUFFER_SIZE] = EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];
        }
        return;
    }
    //
    //locate the eyecatchers of the tracer region at the end of the commarea
    // return the start of the tracer region if found; otherwise, -1;
    private int FindEyecatcher(byte[] mainArray, int commarea_Length, byte[] subSequence )
    {   
    	// A length under 81 cannot hold a region, and a length beyond the array cannot be read, so
    	// both give -1 before any byte is compared.
    	if ( (commarea_Length < CTG_TRACER_REGION_SIZE) || (mainArray.length < commarea_Length) ) {
           return -1;
        }
        //check trailing and leading eyecatchers
        int maxNumToMatch = commarea_Length;
        for (int k=commarea_Length-FIXED_COMMAREA_EYECATCHER.length(), i = 0;
        		k<maxNumToMatch; k++, i++)
        {   if (mainArray[k] != subSequence[i])
            {  return -1;
            }
        }
        //
        //now check for matching bytes of the leading eyecatcher
        maxNumToMatch = commarea_Length - CTG_TRACER_REGION_SIZE + FIXED_COMMAREA_EYECATCHER.length();
        // The leading eyecatcher must start exactly CTG_TRACER_REGION_SIZE (81) bytes before
        // commarea_Length, so a region is recognised only when it ends the used data. For a length
        // of 281 this compares bytes 200 to 207.
        for (int k=commarea_Length-CTG_TRACER_REGION_SIZE, i = 0;
        		k<maxNumToMatch; k++, i++)
        {   if (mainArray[k] != subSequence[i])
            {  return -1;
            }
        }
        //
        // return the position of the start of the eyecatcher so we know where the guid lives
        return commarea_Length - CTG_TRACER_REGION_SIZE;
    }
    //
    // read the outbound data length if it is set on the request
    // Note if error then just leave old value...
    //
    private void initOriginalOutboundDataLength(Class eciRequestClass, Object eciObject)
    {
        try
        {    Method isCommareaOutboundLengthMethod = eciRequestClass.getMethod(kisCommareaOutboundLengthMethod, new Class[] {});
             Object result = isCommareaOutboundLengthMethod.invoke(eciObject, new Object[] {});
             boolean isCommareaOutboundLengthSet = ((Boolean)result).booleanValue();
             if (isCommareaOutboundLengthSet)
             {   Method getCommareaOutboundLengthMethod = eciRequestClass.getMethod(kgetCommareaOutboundLengthMethod, new Class[] {});
                 Integer outBoundLen = (Integer)getCommareaOutboundLengthMethod.invoke(eciObject, new Object[] {});
                 originalOutboundDataLength = outBoundLen.intValue();
             }
        }
        catch (Exception ex)
        {   feedbackChannel.debug(module, ex.getLocalizedMessage());
        }
    }

    //
    // pad with EBCDIC blanks to disambiguate if the buffer is allocated but unused
    //
    private void PadBufferWithBlanks(byte[] buffer, int start, int end)
    {   for (int i = start; i < end; i++)
        {   buffer[i] = (byte)0x40;
        }
    }
    
    private void PadBufferWithZeros(byte[] buffer, int start, int end)
    {   
        for (int i = start; i < end; i++)
        {   buffer[i] = (byte)0;
        }
    }
    
    
    /**
     * Returns the uuid for this request. luwState and luwUuid survive clear(), so one linked unit
     * of work can span several traced requests on the same thread.
     */
    String generateUUIDforLUW(Class eciRequestClass, Object eciRequestObject )
    // has to deal with both Commarea and Channel approach ...
    {
        int extendMode = 0;
        
        try {
            extendMode = eciRequestClass.getDeclaredField(kExtendMode).getInt(eciRequestObject);
        } catch(Exception ex) {
            extendMode = ECI_NO_EXTEND;
            luwState = 0;
        }

        // existing luw...
        if (luwState == ECI_EXTENDED) {
            // A commit or backout ends the unit of work, but this last call still gets the shared
            // uuid. The next call starts a new one.
            if (extendMode == ECI_COMMIT || extendMode == ECI_BACKOUT) {
                luwState = 0;
            }
            if (luwUuid == null) {
                luwUuid = globalIDGenerator.generateKey();
            }
            return luwUuid;
        } else {
            // A request that opens an extended unit gets a fresh uuid and sets the state, so later
            // calls on this thread reuse it.
            if (extendMode == ECI_EXTENDED) {
                luwState = 1;
            }
            luwUuid = globalIDGenerator.generateKey();
            return luwUuid;
        }
    }
    
    //
    // insert the correlationPair into the client request
    //
    //TODO: cleanup remove redundant method parameters .. 
    void insertDecoration(IAgent agent, 
            Map<String, Object> propertiesTable, 
            Object channel, 
            Object commareaObject, 
            Class eciRequestClass, 
            Object eciRequestObject,
            boolean propFlagEnable,
            String programName)
    {
        try 
        {
        	String uuidString = null;
        	
        	// A missing program name becomes empty so the patterns can still be matched. A pattern
        	// that does not match the empty string then skips the request.
        	if (programName == null) {
        		programName = "";
        	}
        	
            if ( commareaObject == null ) //it is a Channel, could be No Data Channel Call though
            { 	
            	// After the two branches below, we are working with a channel!
            	
                if (channel == null)
                {   if (IPICisSupported == false)
                      {
                	    // If the program name isn't interesting, then just exit.
                	    if (guidInjectionByTracer == false ||
                                (nodataProgramNamePattern != null && !nodataProgramNamePattern.matcher(programName).matches()))
            	                {return;}
                        // Branch for No Data transactions - we would like to trace in a No Data transaction
                        //
                        // Get a UUID for the LUW
                        uuidString = generateUUIDforLUW(eciRequestClass, eciRequestObject );
                        //
                        // insert the buffer with the guid and sequence...
                        InsertBufferAndGuidAndSequence(propertiesTable, 
                        	eciRequestClass, eciRequestObject,
                            null, 0, uuidString, propFlagEnable);
                        return;
                      }
                	
                    // create a channel and set it on the request
                    try
                    {
                    	// If the program name isn't interesting, then just exit.
                    	if (channelProgramNamePattern != null && !channelProgramNamePattern.matcher(programName).matches())
                	        {return;}
                        // With neither a commarea nor a channel, a channel named WILY_CHANNEL is
                        // created to carry the containers. Cleanup removes it by that name.
                        Constructor acconstructor = JavaGatewayNameFormatter.loadChannelConstructor(eciRequestObject);
                        Object oInstance = acconstructor.newInstance(new Object[] {SYSVIEW_INTEGRATION_CHANNEL});
                        Method setChannelMethod =  eciRequestObject.getClass().getMethod("setChannel", new Class[] {oInstance.getClass()});
                        setChannelMethod.invoke(eciRequestObject, new Object[] {oInstance});
                        channel = oInstance;
                        weAddedAChannel = true;
                    }
                    catch (Exception ex) //TODO: Implement more specific exception
                    {   // could be any number of reasons
                        // or bad method name or bad eci object
                        // we should report these. Either permissions, etc.
                        // or this is being put on an eciObject with no such method
                        // in which case it is annoying...
                        feedbackChannel.debug(module, ex.getLocalizedMessage());
                        return;
                    }
                    catch (NoClassDefFoundError t)
                    {   // could be any number of reasons
                        // or bad method name or bad eci object
                        // we should report these. Either permissions, etc.
                        // or this is being put on an eciObject with no such method
                        // in which case it is annoying...
                        feedbackChannel.debug(t);
                        return;
                    }
                }
                else if (channelProgramNamePattern != null && !channelProgramNamePattern.matcher(programName).matches()) {
            	    // If the program name isn't interesting, then just exit.
            	    return;
                }
                
                Class[] getContainerParms = new Class[1];
                getContainerParms[0] = String.class;
                Method getContainerMethod = channel.getClass().getMethod(kGetContainerMethodKey, getContainerParms);
                Method createContainerMethod = channel.getClass().getMethod(kCreateContainerMethodKey, new Class[] {String.class, String.class});
                // try/catch for guid insert / trace adaption...
                // we need to add the guid or adopt the one injected by user. Need this to work for LUW
                try
                {  // determine if the app has inserted the guid or we are generating it...
                    // An exception from getContainer is taken to mean the container is absent. If
                    // the application already supplied the GUID, it is kept, no uuid is generated
                    // and weDecorated stays false, so finishTrace adds no correlation.
                    getContainerMethod.invoke(channel, new Object[] { SYSVIEW_INTEGRATION_GUID });
                }
                catch (Exception ex)
                {  // add the guid here...
                    uuidString = generateUUIDforLUW(eciRequestClass, eciRequestObject );
                    createContainerMethod.invoke(channel, new Object[] {SYSVIEW_INTEGRATION_GUID, uuidString});
                    insertedGUIDContainer = true;
                    weDecorated = true;
                }
                // do the Sequence next ...
                try
                {   getContainerMethod.invoke(channel, new Object[] { SYSVIEW_SEQUENCE_ID_NAME });
                }
                catch (Exception ex)
                {   // add the sequence container here...
                    // The sequence and flag containers follow the same rule and are created only
                    // when missing.
                    createContainerMethod.invoke(channel, new Object[] {SYSVIEW_SEQUENCE_ID_NAME, SYSVIEW_SEQUENCE_ID_VALUE});
                    insertedSeqIDContainer = true;
                }
                //PROPAGATION CONTAINER
                
                try 
                {
                	getContainerMethod.invoke(channel, new Object[] { SYSVIEW_TT_PROP_FLAG });
                }
                catch (Exception ex)
                {   // add the prop flag container here...
                    if(propFlagEnable){
                    	createContainerMethod.invoke(channel, new Object[] {SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_TRUE});
                    } else {
                    	createContainerMethod.invoke(channel, new Object[] {SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_FALSE});
                    }
                    insertedPropFlagContainer = true;
                }
                
                
                if (propertiesTable != null)
                    propertiesTable.put("Communication Method", "CTG Channel");
                return;
            }
            else // we have a Commarea
            {
            	// After the two branches above, we are working with a commarea!
            	
            	if (guidInjectionByTracer == false || 
            			(commareaProgramNamePattern != null && !commareaProgramNamePattern.matcher(programName).matches())) {
            	    // If the program name isn't interesting, then just exit.
                	return;
                }
            	
                uuidString = generateUUIDforLUW(eciRequestClass, eciRequestObject );
                CheckAndInsertGUIDAndSequence(propertiesTable, 
                        eciRequestClass, eciRequestObject, commareaObject, uuidString, propFlagEnable);
                return;
            }
       }
       catch(Exception ex)  // may have multiple signatures...
       { 
           feedbackChannel.error(module,"Failed to insert decoration: " + ex.getLocalizedMessage());
           return;
       }
    }

    /**
     * Static, so the change affects every thread.
     */
    private static final void setIpicIsSupported(boolean isSupported) {
        JavaGatewayFlowPerThreadTracer.IPICisSupported = isSupported;
    }

    private static final void setReportOldCtgErrorOnlyOnce(boolean reportOnce) {
        JavaGatewayFlowPerThreadTracer.reportOldCTGErrorOnlyOnce = reportOnce;
    }

}
