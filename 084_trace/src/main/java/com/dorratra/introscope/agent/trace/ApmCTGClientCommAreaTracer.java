package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ApmCTGClientCommAreaTracer traces CICS Transaction Gateway ECI requests and extracts
 * the CORRID value from the request's CommArea.
 * 
 *          Extracts the correlation id(ie customer key) from the ECI request CommArea.
            Extracts SERVER name and PROGRAM name from the ECI request.
            Counts negative return codes as CICS connect failures.
            Publishes response time, response, threshhold and error metrics per
               SERVER/PROGRAM name to the EM if so configured.
            Publishes a transaction trace carrying the customer key value if so configured.
            Provides the following switches which controls how the trace behaves.
                PublishMetrics  - enable publishing of Metrics. Default=true
                PublishTranTrace- enable publishing of transaction trace. Default=true
                CORRIDOffset - the offset into the clients Commarea to find the CORRID data. Default=147
                CORRIDLength - the length of the CORRID data. Default=100
                RSPThreshHoldMS - the RSP threshhold to exceeded for a PROGRAM(ms).  Default=0
                ProgramNameMatch - text value to match for p ProgramName. Default=null
                ProgramNameMatchCriteria: 0=none (match all programs); 1=full name; 2=leading chars; 3= trailing chars.  Default=0
                Metrics_HLQ_Name - name qualifier for Frontend metrics in EM. Default="Frontends|Client_to_CTG_Trace"
            These values are read in by the constructor and they can be modified at
                runtime using the setters.
*******************************************************************************/
public class ApmCTGClientCommAreaTracer	extends ASingleMetricTracerFactory	{
    
    /**
     * Static, so it is cached from the first request seen by any instance. Reflective lookups
     * use the class of the request passed in, not this cached class.
     */
    private static Class<? extends Object> classOfEciRequest = null;
    
    public static final String kCommareaFieldKey = "Commarea";
    public final static String kCommareaLength = "Commarea_Length";
    public final static String kProgramField = "Program";
    public final static String kServerField = "Server";
    public final static String kServProgName = "ServerName";
    public final static String kProgramName = "ProgramName";
    public final static String kUserCorrelationID = "CorUserCorrelationID";
    public final static String kCorId = "Cor";
    public static final String IBM037 = "IBM037";
    
    // ProgramName modifier values: match-none (default),
    //   match-full ProgramName, match-start of ProgramName,
    //   match-end-of ProgramName.  This avoids issues with regexp.
    public static final int kCTG_MATCH_NONE=        0;
    public static final int kCTG_MATCH_FULLNAME=    1;
    public static final int kCTG_MATCH_START=       2;
    public static final int kCTG_MATCH_END=         3;
    
    public static final String kDefault_Client_OMAR_Metrics_HLQ = "Frontends|Client_to_CTG_Trace";
    public String Frontend_Client_Metrics_HLQ = kDefault_Client_OMAR_Metrics_HLQ;
    
    // default to publish both metrics and transaction traces.
    // Both switches control the same componentname.
    // Use both if required, or use only one.
    public boolean PublishMetrics = true;
    public boolean PublishTranTrace = true;
    
    // Option to scan the CORR-ID when the trace starts instead of when it finishes. Default=false.
    public boolean ScanCorrIdAtStartTrace = false;
    
    // flag set if need to format the correlation id value to remove special characters that can mess EM.
    public boolean CorrId_Format = true;
    
    // flag to write debug messages to the agent log.
    public boolean Debug_Tracer = false;
    
    //option to swap key and value of the correlation id transaction trace parameter.
    public boolean CorrId_Parms_Flip = false;
    
    //option to rebuild the corrid string from at most four of its underscore separated tokens.
    public boolean CorrId_Underscore_Strip = false;
    
    //option to replace further special characters with underscores in the corrid string.
    public boolean CorrId_SpecialChar_Strip = true;
    
    // configurable CommArea field offset of the CORR-ID.
    public int corridOffset = 147;
    // configurable CommArea field size of the CORR-ID.
    public int corridLength = 100;
    
    // define a margin for receiving a CICS response.  can be used to collect only cases where RSP time exceeds MS value.
    public int RSPThreshHoldValue = 0;
    // define a filter on PROGRAM names (see kCTG_MATCH_* values).
    public int progNameMatchCriteria = kCTG_MATCH_NONE;
    public String progNameMatch = null;
    
    // last invocation data seen by this tracer, available to subclasses.
    public InvocationData myInvokeData = null;
    
    // if a setting is not present, it reverts to a default value.
    public static final String PROPERTY_PUBLISH_METRICS    = "introscope.ctg.trantracer.publish.metrics";
    public static final String PROPERTY_PUBLISH_TRANTRACE  = "introscope.ctg.trantracer.publish.trantrace";
    public static final String PROPERTY_CORRIDSCAN_OFFSET  = "introscope.ctg.trantracer.corridscan.offset";
    public static final String PROPERTY_CORRIDSCAN_LENGTH  = "introscope.ctg.trantracer.corridscan.length";
    public static final String PROPERTY_CORRID_FORMAT      = "introscope.ctg.trantracer.corrid.format.id";
    public static final String PROPERTY_CORRIDSCAN_STARTTRACE = "introscope.ctg.trantracer.corridscan.starttrace";
    public static final String PROPERTY_RSPTHRESHHOLD_VALUE = "introscope.ctg.trantracer.rspthreshhold.value";
    public static final String PROPERTY_PROGRAM_NAME = "introscope.ctg.trantracer.program.name";
    public static final String PROPERTY_PROGRAM_MATCH_CRITERIA = "introscope.ctg.trantracer.program.match.criteria";
    public static final String PROPERTY_METRIC_HLQ_NAME = "introscope.ctg.trantracer.metric.HLQname";
        
    // use only if there are problems that need cured.
    public static final String PROPERTY_DEBUG_ENABLE = "introscope.ctg.trantracer.debug";
    // swap key and value of the CORR-ID transaction trace parameter?
    public static final String PROPERTY_CORRID_PARMS_FLIP = "introscope.ctg.trantracer.corrid.parmsflip";
    // Rebuild formatted CORR-ID from at most four underscore separated tokens?
    public static final String PROPERTY_CORRID_UNDERSCORE_STRIP = "introscope.ctg.trantracer.corrid.underscorestrip";
    // replace further special characters in formatted CORR-ID?
    public static final String PROPERTY_CORRID_SPECIALCHAR_STRIP = "introscope.ctg.trantracer.corrid.specialcharstrip";
    
    public ApmCTGClientCommAreaTracer(IAgent agent,
                                        AttributeListing parameters,
  	    		                            ProbeIdentification probe,
  	    		                            Object sampleTracedObject
                                      ) 	{
        super(agent, parameters, probe, sampleTracedObject);
        
        Frontend_Client_Metrics_HLQ = kDefault_Client_OMAR_Metrics_HLQ;
        myInvokeData = null;
        
        PublishMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_METRICS, true);
        PublishTranTrace = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_TRANTRACE, true);
        Debug_Tracer = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_DEBUG_ENABLE, false);
        
        // Offset plus length must fit inside the CommArea, or every scan returns null.
        corridOffset = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_OFFSET, 147);
        corridLength = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_LENGTH, 100);
        CorrId_Format = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_FORMAT, true);
        ScanCorrIdAtStartTrace = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRIDSCAN_STARTTRACE, false);
        
        RSPThreshHoldValue = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_RSPTHRESHHOLD_VALUE, 0);
        
        // No default is given, so this may be null. A null name leaves program filtering off
        // whatever the criteria value is.
        progNameMatch = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_PROGRAM_NAME);
        progNameMatchCriteria = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_PROGRAM_MATCH_CRITERIA, 0);
        
        Frontend_Client_Metrics_HLQ = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_METRIC_HLQ_NAME);
        // getProperty has no default argument, so a missing setting falls back here to the
        // built-in qualifier.
        if (Frontend_Client_Metrics_HLQ == null)
            Frontend_Client_Metrics_HLQ = kDefault_Client_OMAR_Metrics_HLQ;
        
        CorrId_Parms_Flip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_PARMS_FLIP, false);
        CorrId_Underscore_Strip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_UNDERSCORE_STRIP, false);
        CorrId_SpecialChar_Strip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_SPECIALCHAR_STRIP, true);
        
        if (Debug_Tracer)   {
            getModuleFeedback().warn("CTG APMclnt: constructor completed startup");
        }
    }
    // Getters and setters to allow push/pull control, independant of any properties. --------------------
    public boolean getPublishMetricsEnable()    {   return PublishMetrics;  }
    public boolean getPublishTranTraceEnable()  {   return PublishTranTrace;  }
    public void setPublishMetricsEnable(boolean enable_it)   {   PublishMetrics = enable_it;  }
    public void setPublishTranTraceEnable(boolean enable_it) {   PublishTranTrace = enable_it;  }
    
    public int getUserCorrIdOffset()    {   return corridOffset; }
    public int getUserCorrIdLength()    {   return corridLength; }
    public int getMatchProgramNameCriteria()    { return progNameMatchCriteria; }
    public String getMatchProgramNameValue()    {   return progNameMatch; }
    public int getRSPTimeThreshhold()   { return RSPThreshHoldValue; }
    public String getMetricHLQ()        { return Frontend_Client_Metrics_HLQ; }
    public boolean getScanCorrIdAtStartTrace()  {   return ScanCorrIdAtStartTrace;  }
    public void setUserCorrIdOffset(int offsetVal)    {  corridOffset = offsetVal; }
    public void setUserCorrIdLength(int lengthVal)    { corridLength = lengthVal; }
    public void setMatchProgramNameCriteria(int match_criteria)  { progNameMatchCriteria = match_criteria; }
    public void setMatchProgramNameValue(String ProgName)   { progNameMatch = ProgName; }
    public void setRSPTimeThreshhold(int rspTimeThreshhold) {    RSPThreshHoldValue = rspTimeThreshhold; }
    public void setMetricHLQ(String HLQvalue)   {   Frontend_Client_Metrics_HLQ = HLQvalue; }
    public void setScanCorrIdAtStartTrace(boolean scanvalue)    { ScanCorrIdAtStartTrace = scanvalue;  }
    
    public String getUserCorrId(InvocationData data)    {   return (String)data.get(kUserCorrelationID); }
    public String getProgramName(InvocationData data)    {  return (String)data.get(kProgramName);  }
    public String getServerName(InvocationData data)    {   return (String)data.get(kServProgName);  }
    
    // last InvocationData seen by this tracer.
    public InvocationData GetInvocationData()   {   return myInvokeData; }
    
    // Methods to scan the CommArea.
    
    // do matching for match-none/full/start/end of program name.
    public boolean programNameMatches(String rcvdProgName, int matchCriteria)    {
        // Matching is case-sensitive. kCTG_MATCH_NONE and any unknown criteria value return false,
        // so callers must treat NONE as match-all themselves, as startTrace does. For START and
        // END, progNameMatch must be non-null.
        boolean result = false;
        if (matchCriteria == kCTG_MATCH_FULLNAME)    {
            if (rcvdProgName.equals(progNameMatch))
                result = true;
        }   else if (matchCriteria == kCTG_MATCH_START)  {
            if (rcvdProgName.startsWith(progNameMatch))
                result = true;
        }   else if (matchCriteria == kCTG_MATCH_END)  {
            if (rcvdProgName.endsWith(progNameMatch))
                result = true;
        }
        return result;
    }
    
    public String extractUserCorrId(InvocationData data, String programName, Object eciRequest)  {
        
        String corrId = null;
        try {
                // Formatting runs only if extraction did not throw. Any exception from reflection
                // or decoding ends in a null CORR-ID, not a failed trace.
                corrId = extractUserCORRIDFromCommArea(data, programName, eciRequest);
                if (CorrId_Format == true)  {
                    corrId = formatCorrelationId(corrId);
                }
            
        }	catch (Exception exc)	{
        if (Debug_Tracer)    {
            getModuleFeedback().error("CTG APMclnt: ApmCTGClientCommAreaTracer.extractUserCorrId() FAILED with exception", exc);
        }
        }
        return corrId;
}
    
    /**
     * Extract the CORR-ID value from the Commarea field of the ECI request.
     * The CORR-ID is read at the configured offset and length and decoded as IBM037.
     * 
     * @param data Invocation Data.
     * @param programName ProgramName Name
     * @param eciRequest the ECI request holding the Commarea.
     * @return the CORR-ID, or null if there is no program name, no Commarea or the Commarea is too short.
     */
    private String extractUserCORRIDFromCommArea(InvocationData data, String programName, Object eciRequest)
        throws Exception	{
        
        // Without a program name there is nothing to attribute the CORR-ID to, so the CommArea is
        // not read.
        if ((programName == null)
                ||  programName.equals(""))
            return null;

        if (classOfEciRequest == null) {
            classOfEciRequest = eciRequest.getClass();
        }

        // A missing field or a non-byte[] value throws, and extractUserCorrId catches it.
        byte[] commarea = (byte[])eciRequest.getClass().getDeclaredField(kCommareaFieldKey).get(eciRequest);
        if (commarea == null)    {
            if (Debug_Tracer)    {
                getModuleFeedback().verbose("CTG APMclnt: got NULL COMMAREA from \"" + kCommareaFieldKey + "\" field from Program="+programName);
            }
            return null;
        }

        // A CommArea shorter than offset plus length gives no CORR-ID at all rather than a partial
        // one. With the defaults 147 and 100 it must hold at least 247 bytes, so a 246-byte
        // CommArea yields null.
        int eci_Commarea_Length = commarea.length;
	// is Commarea too short to find CORRID?
        if (eci_Commarea_Length < this.corridOffset + this.corridLength)   {
            if (Debug_Tracer)   {
                getModuleFeedback().info("CTG APMclnt: extractUserCORRIDFromCommArea() - "
                    + "Total \"" + kCommareaFieldKey + "\" is too short from Program="+programName
                    + ". CommArea Length=" + eci_Commarea_Length
                    + ". Configured CorrId_Offset=" + this.corridOffset
                    + ". CorrId_Length=" + this.corridLength);
            }
            return null;
        }
	// copy from offset position
        byte[] customer_corrid_bytes = new byte[corridLength];
        
        // With the defaults this copies bytes 147 through 246. IBM037 is a single-byte code page,
        // so the decoded string has exactly corridLength characters. Trailing blanks are kept, and
        // formatCorrelationId does not remove them either.
        System.arraycopy(commarea, corridOffset, customer_corrid_bytes, 0, corridLength);
        
        // the CommArea is EBCDIC encoded.
        String customer_correlation_id = new String(customer_corrid_bytes, IBM037);
        return customer_correlation_id;
    }
    
    private static final int kMaxWhitespaceTokens = 4;
    public String formatCorrelationId(String corId)   {
        // Null and empty input both return null, so callers see one "no CORR-ID" value.
        if ((corId == null)
            ||  corId.equals(""))
            return null;
        
        if (Debug_Tracer)    {
            getModuleFeedback().warn("CTG APMclnt: formatCorrelationId RAW input="+corId);
        }
        
        // list of possible replacements (characters that dont play well with wily).
        int numOfTokens = kMaxWhitespaceTokens;
        // Replacements must come before tokenizing, because every character mapped to '_' becomes
        // a token separator when CorrId_Underscore_Strip is on.
        corId = corId.replace(':', '_');
        corId = corId.replace('-', '_');
        corId = corId.replace('+', '_');
        corId = corId.replace('(', '_');
        corId = corId.replace(')', '_');
        corId = corId.replace('[', '_');
        corId = corId.replace(']', '_');
        corId = corId.replace('*', '_');
        corId = corId.replace('\"', '_');
        corId = corId.replace('~', '_');
        corId = corId.replace('^', '_');
        corId = corId.replace('?', '_');
        
        // optionally replace further special characters.
        if (CorrId_SpecialChar_Strip)    {
        corId = corId.replace('\\', '_');
        corId = corId.replace('/', '_');
        corId = corId.replace('{', '_');
        corId = corId.replace('}', '_');
        corId = corId.replace('|', '_');
        corId = corId.replace(',', '_');
        corId = corId.replace('.', '_');
        corId = corId.replace(';', '_');
            corId = corId.replace('=', '_');
        corId = corId.replace('\'', '_');
        corId = corId.replace('<', '_');
        corId = corId.replace('>', '_');
        }
        
        // user has decided to collapse the underscore tokens of the formatted CORR-ID?
        if (CorrId_Underscore_Strip == false)    {
            if (Debug_Tracer)    {
                getModuleFeedback().warn("CTG APMclnt1: formatCorrelationId final result="+corId);
            }
            // Without underscore stripping, the result keeps its full length including blanks,
            // only with characters replaced.
            return corId;
        }
        
        if (Debug_Tracer)    {
            getModuleFeedback().warn("CTG APMclnt: formatCorrelationId REPLACE results="+corId);
        }
        
        ///change formatted correlation ID into tokens separated by this underscore tokens.
        StringTokenizer st = new StringTokenizer(corId, "_");
        
        List listOfTokens = new ArrayList();
        int i = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.length() > 0)   {
                listOfTokens.add(i++, token);
            }
        }
        
        if (listOfTokens.size() < numOfTokens)  {
            numOfTokens = listOfTokens.size();
        }
        
        // re-assemble the correlation id value from at most, kMaxWhitespaceTokens number of words.
        StringBuffer stBuff = new StringBuffer();
        // At most four tokens are joined, each followed by '_'. "AB_CD__EF" gives "AB_CD_EF_" here
        // and "AB_CD_EF" after the trim below. "A_B_C_D_E" gives "A_B_C_D".
        for (int j = 0; j < numOfTokens; j++)   {
            stBuff.append((String)listOfTokens.get(j)).append("_");
        }
        
        String newCorrId = null;
        // Each append adds at least two characters, so a length above 1 just means at least one
        // token. An input made only of separators returns null.
        if (stBuff.length() > 1)   {
            newCorrId = stBuff.substring(0, stBuff.length()-1);
        }
        if (Debug_Tracer)    {
            getModuleFeedback().warn("CTG APMclnt2: formatCorrelationId final result="+newCorrId);
        }
        st = null;
        listOfTokens = null;
        stBuff = null;
                
        return newCorrId;
    }

    private String extractProgramNameFromCommArea(InvocationData data, Object eciRequest)    {
        
        if (classOfEciRequest == null) {
            classOfEciRequest = eciRequest.getClass();
        }

        String result = null;
        try	{
            String programName = (String)eciRequest.getClass().getDeclaredField(kProgramField).get(eciRequest);
            if (programName == null)    {
                if (Debug_Tracer)    {
                    getModuleFeedback().warn("CTG APMclnt: DID NOT find Program Name from \"" + kProgramField + "\" field");
                }
                result = null;
            }	else	{
                // ':' becomes '-' so the name cannot add a second ':' to accumulator names, which
                // are built as component + ":" + suffix.
                result = StringUtils.replaceCharAndTrim(programName, ':', '-');
            }
        }	catch (Exception ex)	{
            if (Debug_Tracer)   {
                getModuleFeedback().error("CTG APMclnt: extractProgramNameFromCommArea() failed to extract Program Name "+ex);
            }
        }
        return result;
    }
        
    private String extractServerNameFromClientRequest(InvocationData data, Object eciRequest)  {
        
        if (classOfEciRequest == null) {
            classOfEciRequest = eciRequest.getClass();
        }
        
        String serverName = null;
        try	{
            Field serverField = eciRequest.getClass().getDeclaredField(kServerField);
            if (serverField == null)    {
                if (Debug_Tracer)   {
                    getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - got Server Field equals to null");
                }
                return null;
            }
            serverName = (String) serverField.get(eciRequest);
            
            if (serverName == null)    {
                if (Debug_Tracer)    {
                    getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - DID NOT find Server Name in \"" + kServerField + "\" field");
                }
                serverName = null;
            }	else	{
                // Same ':' to '-' rule as for the program name, since the server name is also part
                // of the component name.
                serverName = StringUtils.replaceCharAndTrim(serverName, ':', '-');
            }
            
            if (Debug_Tracer)    {
                getModuleFeedback().info("CTG APMclnt: extractServerNameFromCommArea() - Found Server="+serverName);
            }
        }	catch (Exception ex)	{
            if (Debug_Tracer)   {
                getModuleFeedback().error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause="+ex);
            }
        }
        return serverName;
    }
    
    @Override
    protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
        // Metrics are fetched per component by the get*DataAccumulator methods, so no accumulator
        // is built from the formatted name.
        return null;
    }
    public IIntegerAggregatingDataAccumulator getAvgeDataAccumulator(String componentName)   {
        
        // Example: "Frontends|Client_to_CTG_Trace|SRV1|PROG1:Average Response Time (ms)". The
        // other getters differ only in the suffix.
        String respTimeName = componentName + ":" + "Average Response Time (ms)";
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(respTimeName);    }
    
    public ILongIntervalCounterDataAccumulator getCounterDataAccumulator(String componentName)   {
        
        String counterName = componentName + ":" + "Responses Per Interval";
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);    }
    
    public ILongIntervalCounterDataAccumulator getThreshholdDataAccumulator(String componentName)   {
        
        String counterName = componentName + ":" + "Threshhold Exceeded Per Interval";
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);    }
    
    public ILongIntervalCounterDataAccumulator getErrorDataAccumulator(String componentName)   {
        
        String counterName = componentName + ":" + "Errors Per Interval";
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);    }
    
    public ILongIntervalCounterDataAccumulator getConnectFailDataAccumulator(String componentName)   {
        
        String counterName = componentName + ":" + "Errors Per Interval - CICS Connect Failed";
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);    }
    
    // record response time, response count, threshhold and error metrics.
    public void publishMetricsToEM(String componentName, int elaspsedTime, boolean threshholdExceeded, boolean reportError, BlameStackSnapshot snapshot)  {
                
        getAvgeDataAccumulator(componentName).IIntegerAggregatingDataAccumulator_recordDataPoint(elaspsedTime, snapshot);
        
        getCounterDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);    
        
        if (threshholdExceeded)   {
            getThreshholdDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
        }
        
        if (reportError)    {
            getErrorDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
        }
    }
    
    // queue a transaction trace component carrying server name, program name and CORR-ID.
    public void writeTranTraceToEM(InvocationData data, String componentName, String serverName, String programName, String userCorrId, boolean foundError)  {
        
        long startTime = data.getWallClockStartTime();
        // Both ends are wall-clock times stored on data, so the duration is in the same units as
        // the start time.
        long duration = data.getWallClockFinishTime() - startTime;
        
        Map<String,String> eventData = new HashMap();
        
        String parm_Name = "httpsession.attribute." + kServProgName;
        eventData.put(parm_Name, serverName);
        
        parm_Name = "httpsession.attribute." + kProgramName;
        eventData.put(parm_Name, programName);
        
        // value for corr-id might have been formatted to turn into underscores.
        if (userCorrId != null) {
            parm_Name = "" + kUserCorrelationID;
            // optionally swap key and value of the corr-id parameter.
            if (CorrId_Parms_Flip)  {
                // The key becomes "Cor" plus the CORR-ID and the value the fixed name. For "AB_CD"
                // this gives "CorAB_CD" -> "CorUserCorrelationID".
                eventData.put( (kCorId + userCorrId), parm_Name);
            }	else	{
                eventData.put(parm_Name, userCorrId);
            }
        }
        
        eventData.put("Trace Type", "Normal");
        if (foundError) {
            Throwable thr = data.getInvocationThrownException();
            // The only caller in this class passes foundError as true only when an exception was
            // thrown. The message itself may be null, which HashMap accepts.
            eventData.put("Error Message", thr.getMessage());
        }
        
        TransactionComponentData tcData = new TransactionComponentData(componentName, startTime, duration, eventData);
        
        this.getAgent().IAgent_queueEvent(tcData);
        
        if (Debug_Tracer)    {
            getModuleFeedback().info("CTG APMclnt: ITracer_finishTrace() - Completed TranTrace send to EM.  corrid=" + userCorrId);
        }
        
        eventData = null;
        tcData = null;
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)	{
        
        // With both switches off nothing is recorded. finishTrace makes the same check, so the two
        // stay in step.
        if (! ( PublishMetrics ||  PublishTranTrace ) )  {
            return; // switching off the PME cycle.
        }
        
        // only record traces where the first parameter is an ECIRequest
        Object ecigwRequest = null;
        Object invokeObject = data.getInvocationObject();
        
        try	{
            if ( data.getInvocationParameterCount() <= 0)	{
                if (Debug_Tracer) {
                    getModuleFeedback().error("CTG APMclnt: startTrace flow() with 0 parameters. Skipped.");
                }
                return;
            }
            
        // get parm is zero based
        ecigwRequest = data.getInvocationParameterAsObject(0);
        
            // Only the first parameter is inspected. A call with a null first argument is not
            // traced.
            if (ecigwRequest == null)	{
                if (Debug_Tracer) {
                    getModuleFeedback().error("CTG APMclnt: startTrace - flow() first parameter EciRequest is NULL");
                }
                return;
            }

            Class<? extends Object> parm_Class = ecigwRequest.getClass();
            if (parm_Class == null)   {
                return;
            }
            
            // The class is compared by exact name. Subclasses of ECIRequest are therefore skipped,
            // and this class needs no compile-time reference to the CTG client classes.
            String parm_ClassName = parm_Class.getName();
            if (parm_ClassName == null)    {
                return;
            }
            
            // not an ECI request.
            if (! parm_ClassName.equals("com.ibm.ctg.client.ECIRequest"))    {
                if (Debug_Tracer) {
                    getModuleFeedback().info("CTG APMclnt: startTrace - not an ECI request. Parm="+parm_ClassName+"  invoke_Object="+invokeObject);
                }
                return;
            }
        }	catch (Exception ex)	{
            if (Debug_Tracer)    {
                getModuleFeedback().error("CTG APMclnt: startTrace - Reflection failed. invoke_Object="+invokeObject+"  Cause="+ex);
            }
        }
        // Set before the server and program checks, so it holds the latest call that passed the
        // parameter check even if it is not traced further.
        myInvokeData = data;
        
        // record the startTime for the elapsed time in finishTrace
        data.storeWallClockStartTime();
        
        /**
         * Extract the SERVER and PROGRAM name from the ECI request.
         */
        String serverName = extractServerNameFromClientRequest(data, ecigwRequest);
        if (serverName == null)    {
            return;
        }
        
        String programName = extractProgramNameFromCommArea(data, ecigwRequest);
        if (programName == null)    {
            return;
        }

        // Filtering applies only when both a criteria value and a name are set. The null check
        // also keeps startsWith and endsWith from getting a null argument.
        if ( ( progNameMatchCriteria != kCTG_MATCH_NONE )
                && ( progNameMatch != null ) )   {
            boolean name_matches = programNameMatches(programName, progNameMatchCriteria);
            if (name_matches == false)   {
                return;
            }
        }

        // customize the metric componentname
        String componentName = Frontend_Client_Metrics_HLQ + "|" + serverName + "|" + programName;

        // scan of CommArea can be combined with calls to any of the extender routines using startTrace_Extender.
        String userCorrId = null;
        if ( (programName != null)
                && (this.corridLength > 0 )
                && ( ScanCorrIdAtStartTrace == true ) )   {
            // Scanning here reads the CommArea before the call runs. Otherwise finishTrace reads
            // it after the call has returned, when it holds whatever the call left in it.
            userCorrId = extractUserCorrId(data, programName, ecigwRequest);
        }

        // If the extender returns false, nothing is stored in data. finishTrace then finds no
        // program name and skips all publishing.
        boolean continue_tracing = startTrace_Extender(data, componentName, serverName, programName, userCorrId);
        if (continue_tracing == false)  {
            return; // a Extend-Routine has expressed desire to not trace this call...
        }

        // The name is stored per tracer index so that finishTrace reads back the same name, both
        // to remove the component and to key metrics. Example:
        // "Frontends|Client_to_CTG_Trace|SRV1|PROG1".
        data.setComponentNameAt(componentName, tracerIndex);
        ComponentTracer componentTracer = getComponentTracer();
        componentTracer.addComponent(componentName);

        // load some invocation constants into the invoke-data block for finishTrace.

        data.put(ApmCTGClientCommAreaTracer.kServProgName, serverName);
        data.put(ApmCTGClientCommAreaTracer.kProgramName, programName);
        // note: NULL is ok here.  CommArea may not have customer correlationID in it.
        if (userCorrId != null)
            data.put(ApmCTGClientCommAreaTracer.kUserCorrelationID, userCorrId);
        userCorrId = null;

              
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        
        if (!PublishMetrics
            &&
            !PublishTranTrace) {
            return; // switching off the PME cycle
        }
        
        // metrics are recorded against the empty blame snapshot.
        BlameStackSnapshot snapshot = null;
        snapshot = BlameStackSnapshot.kEmptyBlameStackSnapshot;

        if (data.hasMethodResultAvailable())    {
            // Only a present Integer result is checked. A null result is treated as 0, which is
            // not a connect failure.
            Integer retCode = (Integer) data.getInvocationReturnValueAsObject();
            int cics_RetCode = 0;
            if (retCode != null)  {
                cics_RetCode = (int) retCode;
            }   else {
                cics_RetCode = 0;
            }
            // This runs before the start-time and program-name checks, so a negative return code
            // is counted for any finished call with an Integer result, even one startTrace
            // filtered out. The metric hangs off the HLQ alone, e.g.
            // "Frontends|Client_to_CTG_Trace:Errors Per Interval - CICS Connect Failed".
            if (cics_RetCode < 0)    {
                String componentName = Frontend_Client_Metrics_HLQ;
                // this is a general CTG module error, Not specific to a server-id+program name.
                getConnectFailDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
            }
        }
        
        // copy out for reference.
        myInvokeData = data;
        
        // A start time of -1 is taken to mean startTrace returned before recording it, so there is
        // no elapsed time to publish.
        if (data.getWallClockStartTime() == -1) {
            return;
        }
        
        String serverName = (String) data.get(ApmCTGClientCommAreaTracer.kServProgName);
        String programName = (String) data.get(ApmCTGClientCommAreaTracer.kProgramName);

	// startTrace stores the program name only after the filters, the extender and addComponent
	// have all passed. A null here therefore means the call was not traced and no component was
	// added, which keeps addComponent and removeComponent paired.
	if (programName == null)    {
            return;
        }
        
        // the first parameter is the ECI request.
        if (data.getInvocationParameterCount() > 0)    {
            // get parm is zero based
            Object ecigwRequest = data.getInvocationParameterAsObject(0);
            String userCorrId = null;
            // With ScanCorrIdAtStartTrace the value comes from startTrace and may be absent. A
            // corridLength of 0 or less disables the CORR-ID in both places.
            if ( (programName != null)
                    && (this.corridLength > 0 ) )   {
                // use the CORR-ID stored at start trace, otherwise scan the CommArea now.
                if (ScanCorrIdAtStartTrace)  {
                    userCorrId = (String) data.get(ApmCTGClientCommAreaTracer.kUserCorrelationID);
                }   else    {
                    userCorrId = extractUserCorrId(data, programName, ecigwRequest);
                }
            }
        
        String componentName = data.getComponentNameAt(tracerIndex);
        ComponentTracer componentTracer = getComponentTracer();
        componentTracer.removeComponent(componentName);
        
        // record the response time.
        int elaspseTime = data.getWallClockElapsedTimeAsInt();       
        // a thrown exception is taken as an error.
        boolean foundError = false;
        // Only a thrown exception counts as an error. The response threshold has no effect on
        // error counting.
        if (data.hasInvocationThrownException()) {
            foundError = true;
        }
        
        // if user has set a limit on the tracking threshhold (by setting RSPThreshHoldValue to non-zero,
        //   note this this threshhold does NOT apply to error-reporting.
        boolean threshholdExceeded = false;
        // Only a positive threshold is checked, and the elapsed time must be strictly greater.
        // With 500 ms, a 500 ms call does not count and a 501 ms call does.
        if (this.RSPThreshHoldValue > 0)   {
            if (elaspseTime > this.RSPThreshHoldValue)   {
                threshholdExceeded = true;
            }
        }

        // an extender can suppress sending the metrics and the trace.
        boolean sendStuff = finishTrace_Extender(data, componentName, serverName, programName, userCorrId, elaspseTime, threshholdExceeded, foundError, snapshot);

        if (sendStuff)  {
            // default for basic monitoring is to record msec response time and errors.
            if (PublishMetrics) {
                publishMetricsToEM(componentName, elaspseTime, threshholdExceeded, foundError, snapshot);
            }

            if (PublishTranTrace)    {
                // we only send trantraces for those that exceed the RSPTime threshhold.   value = zero disables threshhold (sends all).
                if ( ( this.RSPThreshHoldValue == 0 )
                        || (threshholdExceeded) )
                    writeTranTraceToEM(data, componentName, serverName, programName, userCorrId, foundError);
            }
        }
        userCorrId = null;
        return;
        }
        if (Debug_Tracer) {
            getModuleFeedback().error("CTG APMclnt: finishTrace flow() with 0 parameters. Skipped.");
        }
    }
    
    // Hook methods allowing augmentation by subclasses; returning false stops the trace.
    public boolean startTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName,
            String UserCorrId)  {
        return true;
    }
    
    // returning false suppresses sending metrics and transaction trace.
    public boolean finishTrace_Extender(InvocationData data, String ComponentName, String ServerName,
            String ProgramName, String UserCorrId, int ElaspsedTime, boolean ThreshholdExceeded, boolean ReportError,
            BlameStackSnapshot Snapshot)    {
        return true;
    }
    
}
