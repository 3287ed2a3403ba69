/*
 * Builds and parses the cross-process correlation string that links transaction traces across
 * calls. The six fixed comma-separated fields come from the base class and are kept in the shared
 * cross-process cache. This class adds a seventh field holding the optional parameter map: it is
 * serialized, Base64-encoded, compressed when large, and replaced by a marker when empty or too
 * long. Constructors start a fresh correlation, wrap an existing cache, or parse an incoming
 * string. Outgoing methods set the propagation flag, serialize the optional params and clean them
 * up, then append them to the fixed fields.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.util.AgentSerializationUtils;
import com.dorratra.util.Base64;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CorrelationId extends ABaseCorrelationId {
  public static final String CORRELATION_ATTR_NAME = "CorID";
  public static final String SSOEXT_CORRELATION_ATTR_NAME = "x-wily-guid";
  /**
   * Set only after all three properties have been created and added, so a thread that reads true
   * also sees the property fields assigned.
   */
  private static volatile boolean sPropsInitialized = false;
  
  private static final String kCompressMinLimitCrossProcessData = "introscope.agent.crossprocess.compression.minlimit";
  private static final int kDefaultCompressMinLimit = 1024;
  
  private static final String kCompressCrossProcessData = "introscope.agent.crossprocess.compression";
  private static final String kCorrelationIdMaxLimitCrossProcessData = "introscope.agent.crossprocess.correlationid.maxlimit";
  private static final int kDefaultCorrelationIdMaxLimit = 2048;
  
  private static final String kCompressCrossProcessDataNone = "none";
  private static final String kCompressCrossProcessDataLzma = "lzma";
  private static final String kCompressCrossProcessDataGzip = "gzip";
  
  /**
   * Sent in place of the encoded optional field when the encoding exceeds the max limit; on
   * receipt it triggers a throttled warning and no params are copied.
   */
  private static final String kCrossProcessDataTooLong = "DataTooLargeDropped";
  /**
   * Sent when there are no optional params; the receiver recognizes it and skips decoding.
   */
  private static final String kNoOptionalParams = "NoOptionalParams";
  
  /**
   * Remaining number of dropped-data warnings; each warning decrements it, so at most ten are
   * logged per class load.
   */
  private static int sDataDroppedLogThrottle = 10;
  
  private static CompressCrossProcessDataProperty sCompressCrossProcessDataProperty = null;
  private static CompressMinLimitCrossProcessDataProperty sCompressMinLimitCrossProcessDataProperty = null;
  private static CorrelationIdMaxLimitCrossProcessDataProperty sCorrelationIdMaxLimitCrossProcessDataProperty = null;
  
  /**
   * A NullPointerException raised while registering the properties is printed and swallowed, which
   * leaves sPropsInitialized false so a later construction tries again.
   */
  protected void initializeAgent()
  {
    try
    {
      super.initializeAgent();
      
      if(!sPropsInitialized)
      {
        synchronized (CorrelationId.class)
        {
          if(!sPropsInitialized)
          {
            sCompressCrossProcessDataProperty = new CompressCrossProcessDataProperty(sAgent);
            sAgent.IAgent_getConfigurationManager().add(sCompressCrossProcessDataProperty, true);
            
            sCompressMinLimitCrossProcessDataProperty = new CompressMinLimitCrossProcessDataProperty(sAgent);
            sAgent.IAgent_getConfigurationManager().add(sCompressMinLimitCrossProcessDataProperty, true);
            
            sCorrelationIdMaxLimitCrossProcessDataProperty = new CorrelationIdMaxLimitCrossProcessDataProperty(sAgent);
            sAgent.IAgent_getConfigurationManager().add(sCorrelationIdMaxLimitCrossProcessDataProperty, true);
            
            sPropsInitialized = true;
          }
        }  
      }
    }
    catch (NullPointerException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Starts a new correlation: initializeCache generates an ID and a fresh sequence ID only when
   * the cache has no correlation ID yet.
   */
  public CorrelationId() {
    initializeAgent();
    initializeCache();
  }
  
  /**
   * Replaces the cache that initializeAgent took from the component tracer and does not call
   * initializeCache, so the given cache must already be populated.
   */
  public CorrelationId(SharedCrossProcessData cache) {
    initializeAgent();
    this.cache = cache; 
  }
  
  public CorrelationId(String initialValue) {
    this(initialValue, false);
  }

  /**
   * resolveFixedParams fills the cache from the first six fields and returns the seventh, or null
   * when fewer than seven arrived; override selects overrideCorrelationId over setCorrelationID.
   * The incoming mark is set last, after all fields are in place.
   */
  public CorrelationId(String initialValue, boolean override) {
    initializeAgent();
    String optionalParam = null;
    
    optionalParam = resolveFixedParams(initialValue, override);
    resolveOptionalParams(optionalParam);
    cache.markIncomingCorrelation();
  }
  
  protected void resolveOptionalParams(String optionalParam)
  {
    if (optionalParam != null)
    {
      if (optionalParam.equals(kCrossProcessDataTooLong)) {
        if (getAgentLogger() != null && getAgentLogger().isWarningEnabled(kModule) && sDataDroppedLogThrottle > 0) {
          getAgentLogger().warn(kModule, "CorrelationId: Recevied data with dropped optional parameters. Parameters were too large to send.");
          sDataDroppedLogThrottle--;
        }
      }
      else if (optionalParam.equals(kNoOptionalParams)) {
        // nothing to resolve
      } else {
        byte[] b = null;
        try {
          // Decoding passes the locally configured compression option; any decoding failure fires
          // an assertion and leaves b null, so nothing is copied.
          b = Base64.decode(optionalParam, sCompressCrossProcessDataProperty.getBase64Options());
        }
        catch (Exception e) {
          Assertion.wilyAssert(false);
        }
         
        // Only a non-empty decoded array reaches deserialization, and only a non-null map is
        // copied into the cache; the trace line also logs a null map.
        if ((b != null) && (b.length > 0)) {
          HashMap params = null;
          params = readStream(b);
          if (params != null) {
            cache.copyOptionalParamsIn(params);
          }
          if ((getAgentLogger() != null) && (getAgentLogger().isTraceEnabled(kModule))) {
            getAgentLogger().trace(kModule, cache.getCorrelationID() + ", optional params: " + params);
          }
        }
      }
    }
  }

  /*
   * Read the serialized optional parameter map from the bytes.
   * Returns null if there was an error reading the values or the data is not a map.
   */
  private static HashMap readStream(byte[] b)
  {
    HashMap map = null;
    Object obj = null;
    IModuleFeedbackChannel feedback = null;
    
    try
    {
      // The agent is looked up after deserialization, so if deserialization throws, feedback stays
      // null and the failure is not logged.
      obj = AgentSerializationUtils.getSerializableObjectFromByteArray(b);
      feedback = AgentShim.getAgent().IAgent_getModuleFeedback();    
    } 
    catch (ClassNotFoundException | AgentNotAvailableException | IOException e)
     {
      
    }
    
    if (obj != null)
    {
      // Anything other than a HashMap, for example a map of another type, is ignored and null is
      // returned.
      if(obj instanceof HashMap)
      {
        map = (HashMap) obj;
      }
      else if(feedback != null && feedback.isDebugEnabled(kModule))
          feedback.debug(kModule, "Received an older/incompatible cross process data on wire. Ignoring the optional params");            
    }
    else if(feedback != null && feedback.isDebugEnabled(kModule))
        feedback.debug(kModule, "Received null object from Correlation header");


    return map;
  }

  /*
   * Serialize the outgoing optional parameters (if any) into the stream.
   * Cleans up the cross process data afterwards.
   */
  private void writeStream(ByteArrayOutputStream stream)
  {
    try
    {
      // An empty map writes nothing, so base64EncodeBytes then returns kNoOptionalParams.
      SharedCrossProcessData.SerializableSharedCrossProcessData serObj = cache.getOutgoingSerializableInstance();
      
      if(serObj.optionalParams.size() == 0 )
      	return;
      
      byte[] b = AgentSerializationUtils.serializableObjectToByteArray(serObj.optionalParams);
      stream.write(b);
    }
    catch (IOException e)
    {
    }
    finally
    {
      // Runs on every path, including the early return for an empty map and an IOException.
      cache.doPostCrossProcessCleanup();
    }
    
  }
  
  // Encodes the optional parameters; compresses above the min limit and
  // drops them when the encoding exceeds the max limit.
  private String base64EncodeBytes(ByteArrayOutputStream s)
  {
    byte[] b = s.toByteArray();
    int options = 0;
    if (b.length == 0)
    {
      return kNoOptionalParams;
    }
    else
    {
      // Estimates the Base64 length: with a limit of 1024, 900 bytes give 1200 and are compressed,
      // while 700 bytes give 933 and are sent uncompressed.
      int strlen = (b.length * 4) / 3;
      if (strlen > sCompressMinLimitCrossProcessDataProperty.getIntValue()) {
        // large enough, compress
        options = sCompressCrossProcessDataProperty.getBase64Options();
        if(fIsDebugEnabled) getAgentLogger().debug(kModule, "Initial optional parameter encoding size is " + strlen + ", invoking compression.");
      }
    }
    String result = Base64.encodeBytes(b, options);
    // Checked after any compression: with a limit of 2048, a 2100-character result is replaced by
    // the kCrossProcessDataTooLong marker.
    if(result.length() > sCorrelationIdMaxLimitCrossProcessDataProperty.getIntValue())
    {
      if(fIsDebugEnabled) getAgentLogger().debug(kModule, "Final optional parameter encoding size is " + result.length() + ". Over allowed limit, dropping it.");
      return kCrossProcessDataTooLong;
    }
    
    return result;
  }

  public String getCorrelationId()
  {
    // Produces "CorIDForSOAPInvocation=" plus the current sequence ID form; unlike the header
    // methods it leaves the correlation count unchanged.
    cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeStream(stream);
    String params = base64EncodeBytes(stream);
    String result ;
    result = CORRELATION_ID_KEY + "=" + getCurrentFixedParams() + sequenceSeparator + params;
    return result;
  }

  /**
   * Has side effects, since it updates the propagation flag and runs writeStream's cleanup.
   */
  public String toString() {
    return getCorrelationId();
  }
  
  public String getOutgoingCorrelationIdStrippedForHeader()
  {
    cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeStream(stream);
    String params = base64EncodeBytes(stream);
    // The first outgoing call, when the count is 0, takes getOutgoingSequenceId; later calls reuse
    // getCurrentOutgoingSequenceId. Both are capped by the base-class length limit.
    int correlationCount = cache.incrementCorrelationCount();
    String result = null;
    
    if (correlationCount == 0)
      result = getOutGoingFixedParams() + sequenceSeparator + params;
    else 
      result = getCurrentOutGoingFixedParams() + sequenceSeparator + params;
    
    if(fIsDebugEnabled) getAgentLogger().debug(kModule,"getOutgoingCorrelationIdStrippedForHeader:: CorrelationData = " + result);
    
    return result;
  }

  /**
   * Uses the current outgoing sequence ID and never changes the correlation count.
   */
  public String getCurrentOutgoingCorrelationIdStrippedForHeader()
  {
    cache.setPropagationFlag(componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeStream(stream);
    String params = base64EncodeBytes(stream);
    String result=null;

    result = getCurrentOutGoingFixedParams() + sequenceSeparator + params;

    if(fIsDebugEnabled) getAgentLogger().debug(kModule,"getCurrentOutgoingCorrelationIdStrippedForHeader:: CorrelationData = " + result);
    
    return result;
  }
  
  /**
   * Enum property whose choices are indexed 0, 1, 2 in the order lzma, gzip, none, with index 0 as
   * the default. The field starts with the value that set assigns for index 0.
   */
  private static final class CompressCrossProcessDataProperty extends EnumConfigurationProperty
  {
    int fBase64Options = 64;

    private CompressCrossProcessDataProperty(IAgent agent)
    {
      super(kCompressCrossProcessData, Integer.valueOf(0), new String[]{kCompressCrossProcessDataLzma, kCompressCrossProcessDataGzip, kCompressCrossProcessDataNone}, agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
    }
    public int getBase64Options()
    {
      return fBase64Options;
    }
    /**
     * Maps the selected index to the option value used for both encoding and decoding; any index
     * other than 0 or 1 gives 0.
     */
    public void set(Object newValue)
    {
      int value = ((Integer)newValue).intValue();
      if (value == 0) {
        // lzma
        fBase64Options = 64;
      } 
      else if (value == 1){
        // gzip
        fBase64Options = 2;
      } 
      else {
        // none
        fBase64Options = 0;
      }
    }
  }
  
  /**
   * Keeps its own volatile copy of the configured value, assigned by set and read by getIntValue
   * on each encoding.
   */
  private static final class CompressMinLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty
  {
    private volatile int value;
    
    private CompressMinLimitCrossProcessDataProperty(IAgent agent)
    {
      super(kCompressMinLimitCrossProcessData, Integer.valueOf(kDefaultCompressMinLimit), agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
    }
    public int getIntValue()
    {
      return value;
    }
    public void set(Object newValue)
    {
      value = ((Integer)newValue).intValue();
    }
  }
  /**
   * Holds the maximum length of the encoded optional field in the same way, read after each
   * encoding.
   */
  private static final class CorrelationIdMaxLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty
  {
    private volatile int value;
    
    private CorrelationIdMaxLimitCrossProcessDataProperty(IAgent agent)
    {
      super(kCorrelationIdMaxLimitCrossProcessData, Integer.valueOf(kDefaultCorrelationIdMaxLimit), agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
    }
    public int getIntValue()
    {
      return value;
    }
    public void set(Object newValue)
    {
      value = ((Integer)newValue).intValue();
    }
  }
  
}
