/*
 * Adds a map component node for the traced call to the boundary-only blame stack when the call
 * starts, and removes it when the call finishes; no metrics are produced. Start builds an outgoing
 * node id from the agent's three-part name plus the component name. It writes that id and the node
 * type to the shared cross-process cache, and passes the outgoing sequence id along with the node.
 * The node is pushed only if the nodeType parameter is a positive integer. When start gives up, it
 * stores false under shouldMapTracerRun in the invocation data, and finish reads that flag to skip
 * the removal, so removals happen only for pushed nodes.
 */
package com.dorratra.introscope.agent.extensions.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.extensions.transactiontrace.BoundaryOnlyBlameStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

  /**
 * <p>Class MapEnablingTracer</p>
 *
 * <p>This Tracer does not generate metrics. It pushes and pops map components on the boundary
 * blame stack so that transactiontrace boundary tracing can follow the call.
 * </p>
 */
public class MapEnablingTracer extends ASingleInstanceTracerFactory {
  private String fName;
  private static final String kMetricSeparator = "|";
  private static final String kShouldMapTracerRun = "shouldMapTracerRun"; 
  
  public MapEnablingTracer(
      IAgent agent,
      AttributeListing parameters,
      ProbeIdentification pid,
      Object sampleTracedObject
  ) {
    super(agent, parameters, pid, sampleTracedObject);
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  public void ITracer_finishTrace(
      int tracerIndex,
      InvocationData invocationData
  ) {
    ComponentTracer componentTracer = getComponentTracer();
    // The flag is null when start pushed a node, because start only ever stores false; a null flag
    // lets the removal run.
    Boolean res = (Boolean)invocationData.get(kShouldMapTracerRun);
    if(null != res && !res.booleanValue()) {
      return;
    }
    String component = invocationData.getComponentNameAt(tracerIndex);
    // get the proper stack of MapComponentNodes
    IBlameStack stack = invocationData.getStack(componentTracer, true);
    componentTracer.removeMapComponent(stack, BoundaryOnlyBlameStack.kStackType, component);  
  }

  /**
   * Accepts only a string that parses as an int above zero: "3" passes, while "0", "-2", "abc" or
   * null give false and a debug message.
   */
  private boolean isNodeTypeValid(String nodeType) {
    boolean valid = false;
    int type = -1;
    if(null != nodeType) {
      try {
        type = Integer.parseInt(nodeType);
      }
      catch(NumberFormatException e) {
        type = -1;
      }
    }
    if(type > 0) {
      valid = true;
    }
    else {
      getAgent().IAgent_getModuleFeedback().debug(new StringBuffer("MapEnablingTracer will not run for this ")
        .append("component: tracerParameter nodeType has to be set to a positive integer (").append(nodeType).append(")").toString());
    }
    return valid;
  }
  
  /**
   * Reads the tracer's nodeType parameter; invocationData is not used here.
   */
  public String getNodeType(InvocationData invocationData) {
    return getParameter("nodeType");
  }  
  
  /**
   * Empty hook that runs before OutgoingSeqNo and nodeType are put into params, so either key set
   * here would be replaced.
   */
  public void decorateOptionalParams(HashMap params, InvocationData invocationData) {
  }

  

  public void ITracer_startTrace(
      int tracerIndex,
      InvocationData invocationData
  ) {
    String component = getMapComponent(invocationData);
    ComponentTracer componentTracer = getComponentTracer();
    SharedCrossProcessData cache = componentTracer.getCrossProcessDataCache();
    String [] triplet = getAgent().IAgent_getHostProcessAgentTriplet();
    StringBuffer temp = new StringBuffer();
    // Needs exactly three parts in the agent name; any other length marks this invocation as not
    // to run.
    if (triplet.length == 3) {
      for (int i = 0; i < triplet.length; i++) {
        // A null or blank part stops the trace before anything is written to the cache or the
        // stack.
        if (triplet[i] == null) {
          if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
            getAgent().IAgent_getModuleFeedback().debug(new StringBuffer("MapEnablingTracer: error while accessing agent name (has null strings). ")
              .append("MapTracer will not run for this invocation of  ")
              .append(component)
              .toString());
          }
          invocationData.put(kShouldMapTracerRun,new Boolean(false));
          return;
        }
        else if (triplet[i].trim().length() == 0) {
          if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
            getAgent().IAgent_getModuleFeedback().debug(new StringBuffer("MapEnablingTracer: error while accessing agent name (has empty strings). ")
              .append("MapTracer will not run for this invocation of  ")
              .append(component)
              .toString());
          }
          invocationData.put(kShouldMapTracerRun,new Boolean(false));
          return;
        }
        else {
          // Each part is followed by the separator, so parts h, p and a with component C give the
          // node id h|p|a|C.
          temp.append(triplet[i]);
          temp.append(kMetricSeparator);
        }
      }
      temp.append(component);
      String currentOutgoingNode = temp.toString();
      // The outgoing node id is written to the cache before the nodeType check, so it is set even
      // when no node is pushed.
      if(null != cache) {
        cache.setOutgoingCallerNodeId(currentOutgoingNode);
      }
      // Stores the component name under this tracer's index so finishTrace can read it back when
      // removing the node.
      invocationData.setComponentNameAt(component,tracerIndex);
      String nodeType = getNodeType(invocationData);
      HashMap params = new HashMap();
      params.put(KIntroscopeExtensionConstants.kOutgoingNode,currentOutgoingNode);
      this.decorateOptionalParams(params,invocationData);
      String paramVal = fetchCurentOutgoingSeqId(cache);
      String paramName = "OutgoingSeqNo";
      if(null != paramVal) {
        params.put(paramName,paramVal);
      }
      if(isNodeTypeValid(nodeType)) {
        params.put("nodeType",nodeType);
        // get the proper stack of MapComponentNodes
        IBlameStack stack = invocationData.getStack(componentTracer, true);
        componentTracer.addMapComponent(stack, BoundaryOnlyBlameStack.kStackType, component, params);
        if(null != cache) {
          // The node type reaches the cache only when a node was actually pushed.
          cache.setOutgoingCallerNodeType(nodeType);
        }
      }
      else {
        // An invalid nodeType skips the push, and the false flag keeps finishTrace from removing a
        // node that was never added.
        invocationData.put(kShouldMapTracerRun,new Boolean(false));
      }
    }
    else {
      if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
        getAgent().IAgent_getModuleFeedback().debug(new StringBuffer("MapEnablingTracer: error while accessing agent name. ")
          .append("MapTracer may not run correctly for ")
          .append(component)
          .toString());
      }
      invocationData.put(kShouldMapTracerRun, new Boolean(false));
    }
  }
  
  /**
   * Returns the sequence id in outgoing format, or null when the cache or its sequence id is
   * missing, in which case OutgoingSeqNo is left out of params.
   */
  private String fetchCurentOutgoingSeqId(final SharedCrossProcessData cache) {
    String outSeqId = null;
    if(null != cache) {
      SequenceId seq = cache.getSeqID();
      if (null != seq) {
          outSeqId = seq.getSequenceIdOutgoingFormat();
      }
    }
    return outSeqId;
  }
  
  /**
   * Builds the map component name from the tracer's parameterized name.
   * @param invocationData
   * @return the component name used for the map node
   */
  private String getMapComponent(InvocationData invocationData) {
    return formatParameterizedName(invocationData);
  }

    
  
}
