package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

public abstract class ABaseCorrelationId
{
  // Logger support
  private IModuleFeedbackChannel fFeedback = null;
  private static volatile boolean sAgentInitialized = false;
  protected static GUIDGenerator globalIDGenerator = GUIDGenerator.getInstance();
  protected static final String sequenceSeparator = ","; // delimiter just has to be different from ':' used in SequenceId class
  
  protected SharedCrossProcessData cache = null; 
  protected ComponentTracer componentTracer = null;
  
  protected boolean fIsDebugEnabled = false;
  protected boolean fIsVerboseEnabled = false;
  protected static IAgent sAgent;
  
  public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";

  protected static Module kModule = new Module("CorrelationAPI");
  
  // Max allowed sequence Id size (too big a sequence Id is an indication of one or more of
  // - cyclic calls
  // - scope potentially very large
  // Dropping the sequence numbers from right if above allowed limit
  // limits below 4 - no capping
  private static final String kSequenceIdMaxLimitCrossProcessData = "introscope.agent.crossprocess.sequenceid.maxlimit";
  private static final int kDefaultSequenceIdMaxLimit = 32;
  private static SequenceIdMaxLimitCrossProcessDataProperty sSequenceIdMaxLimitCrossProcessDataProperty = null;
  
  private static int sSeqIdDebugLogThreshold = 0;
  private static final int kSeqIdDebugLogMaxLimit = 10;
  
  protected void initializeAgent()
  {
    try
	{
      if (!sAgentInitialized)
      {
        synchronized(ABaseCorrelationId.class) {
          if (!sAgentInitialized) {
            sAgent = AgentShim.getAgent();
            sSequenceIdMaxLimitCrossProcessDataProperty = new SequenceIdMaxLimitCrossProcessDataProperty(sAgent);
            sAgent.IAgent_getConfigurationManager().add(sSequenceIdMaxLimitCrossProcessDataProperty, true);
            sAgentInitialized = true;
          }
        }
      }
      
      componentTracer = sAgent.IAgent_getComponentTracer();
      cache = componentTracer.getCrossProcessDataCache();
      fFeedback =  sAgent.IAgent_getModuleFeedback();
      fIsDebugEnabled = fFeedback.isDebugEnabled(kModule);
      fIsVerboseEnabled = fFeedback.isVerboseEnabled(kModule);
	}
	catch (AgentNotAvailableException e)
	{
      e.printStackTrace();
	}
 }
  
  protected void initializeCache()
  {
    if (cache.getCorrelationID() == null)
    {
      cache.setCorrelationID(globalIDGenerator.generateKey(), true);
      cache.createSeqID();
      cache.setPropagationFlag(0);
      cache.setDependencyPropagationFlag(0);
      cache.setComponentCount(0);
    }
  }

  public IModuleFeedbackChannel getAgentLogger()
  {
      return fFeedback;
  }

  public void incrementSequenceId()
  {
    int correlationCount = cache.incrementCorrelationCount();
    if (correlationCount == 0)
      cache.getSeqID().getOutgoingSequenceId();
  }
  
  /**
   * Resolves fixed set of parameters: corrId, seqId, propFlag, dependencyPropFlag, callerId, callerType and optional parameters
   * @return Unparsed optional parameters (if any)
   */
  protected String resolveFixedParams(String initialValue, boolean override)
  {
    String correlationId = null;
    String propagationFlag = null;
    String depPropagationFlag = null;
    String callerName = null;
    String callerNodeType = null;
    String optionalParam = null;
    String newSeqString = null;

    // parse the incoming CGG data on wire
    // <CorrelationId String>,<SequenceId String>,<Propagation Flag>, <Dependency Propagation Flag>,<Caller Node ID>, <Caller Node Type> [,<Encoded Map containing optional params>]
    // using "," as the separator because [:] is used by seqId as separator.     
    String[] resultArray  = initialValue.split(sequenceSeparator); // has to be split by comma
  
    int len = resultArray.length;
    if (len < 7)		
    	if(fIsDebugEnabled) getAgentLogger().debug(kModule, "Received an older cross process data on wire. ");
    
    if (len > 0) {
      correlationId = resultArray[0];
    }
    if (len > 1) {
      newSeqString = resultArray[1];
    }
    if (len > 2) {
      propagationFlag = resultArray[2];
    }
    if (len > 3) {
      depPropagationFlag = resultArray[3];
    }
    if (len > 4) {
      callerName = resultArray[4];
    }
    if (len > 5) {
      callerNodeType = resultArray[5];
    }
    if (len > 6){
      optionalParam = resultArray[6];
    }
    
    if(correlationId == null)
    {
      // Haven't passed a correlationId to use in call
      initializeCache();
    }
    else
    {
      if(override)
      	cache.overrideCorrelationId(correlationId);
      else
      	cache.setCorrelationID(correlationId);
      
      if(depPropagationFlag!=null)
      	cache.setDependencyPropagationFlag(Integer.parseInt(depPropagationFlag));
      cache.setIncomingCalledByNodeId(callerName);
      cache.setIncomingCalledByNodeType(callerNodeType);
      
      if (newSeqString != null)
          cache.createSeqID(newSeqString);
      else
          cache.createSeqID();
      
      if(propagationFlag != null)
      {
        cache.setPropagationFlag(Integer.parseInt(propagationFlag));
        cache.setIncomingPropagationFlag(Integer.parseInt(propagationFlag));
      }
    }
    return optionalParam;
  }
  
  protected abstract void resolveOptionalParams(String optionalParams);

  public int decrementCorrelationCount() {
    return cache.decrementCorrelationCount();
  }

  public SequenceId getSequenceId()
  {
    return cache.getSeqID();
  }
  
  /**
   * Convenient function that constructs the fixed parameters to the wire format.
   */
  protected final String getCurrentFixedParams()
  {
    String result = null;    

    sAgent.IAgent_getModuleFeedback().debug("getCurrentFixedParams :: Current SequenceId = " + cache.getSeqID().getSequenceId());

    result = cache.getCorrelationID() + sequenceSeparator
	+ cache.getSeqID().getSequenceId() + sequenceSeparator
        + cache.getPropagationFlag() + sequenceSeparator
        + cache.getDependencyPropagationFlag() + sequenceSeparator
        + cache.getOutgoingCallerNodeId() + sequenceSeparator
        + cache.getOutgoingCallerNodeType();

    return result;  
  }
  
  
  /**
   * Returns sequence Id capped at the limit specified by the direcive
   *   introscope.agent.crossprocess.sequenceid.maxlimit
   */
  private final String getCappedSequenceId(String seqId)
  {
    int maxSeqIdLength = sSequenceIdMaxLimitCrossProcessDataProperty.getIntValue();
    String sequenceId = seqId;
    
    if (maxSeqIdLength > 3 && sequenceId != null && sequenceId.length() > maxSeqIdLength) 
    {
      if(fIsDebugEnabled && sSeqIdDebugLogThreshold < kSeqIdDebugLogMaxLimit) {
        getAgentLogger().debug(kModule, "Received an older cross process data on wire. ");
        getAgentLogger().debug(kModule, "Current SequenceId = " + sequenceId);
        getAgentLogger().debug(kModule, "SequenceId is growing above acceptable limit. Dropping the trailing sequence numbers");
      }

      // Drop the sequence id at the right and take the first sequence id before the max limit
      // e.g. start with -
      // sequenceId     = 1:2:3:4:5:6:7:8
      // maxSeqIdLength = 10
      // then          trimmedSeqId has to be set --> 1:2:3:4:5: 
      String trimmedSeqID = sequenceId.substring(0, maxSeqIdLength);
      // then          sequenceId   has to be reset to --> 1:2:3:4:5
      sequenceId = trimmedSeqID.substring(0, trimmedSeqID.lastIndexOf(":"));
      
      if(fIsDebugEnabled && sSeqIdDebugLogThreshold < kSeqIdDebugLogMaxLimit) {
        getAgentLogger().debug(kModule, "Setting the SequenceId to be at the child level which satisfies the max SeqID length");
        getAgentLogger().debug(kModule, "Current SequenceID = " + sequenceId);
        sSeqIdDebugLogThreshold++;
      }
    }
    return sequenceId;
  }
  
  /**
   * Convenient function that constructs the fixed parameters to the wire format.
   */
  protected final  String getOutGoingFixedParams()
  {
    String result = null;    
    result = cache.getCorrelationID() +sequenceSeparator 
	+ getCappedSequenceId(cache.getSeqID().getOutgoingSequenceId())+ sequenceSeparator
        + cache.getPropagationFlag() + sequenceSeparator
        + cache.getDependencyPropagationFlag() + sequenceSeparator
        + cache.getOutgoingCallerNodeId() + sequenceSeparator
        + cache.getOutgoingCallerNodeType();

    return result;  
  }

  /**
   * Convenient function that constructs the fixed parameters to the wire format.
   */
  protected final   String getCurrentOutGoingFixedParams()
  {
    String result = null;
    result = cache.getCorrelationID() + sequenceSeparator
	+ getCappedSequenceId(cache.getSeqID().getCurrentOutgoingSequenceId()) + sequenceSeparator
        + cache.getPropagationFlag() + sequenceSeparator
        + cache.getDependencyPropagationFlag() +  sequenceSeparator
        + cache.getOutgoingCallerNodeId() + sequenceSeparator
        + cache.getOutgoingCallerNodeType();
    return  result;
  }
  
  
  private static final class SequenceIdMaxLimitCrossProcessDataProperty extends PositiveIntegerConfigurationProperty
  {
    private SequenceIdMaxLimitCrossProcessDataProperty(IAgent agent)
    {
      super(kSequenceIdMaxLimitCrossProcessData, Integer.valueOf(kDefaultSequenceIdMaxLimit), agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
    }
    public int getIntValue()
    {
      return ((Integer)this.getValue()).intValue();
    }
  }

  public SharedCrossProcessData getData()
  {
    return cache;
  }
}
