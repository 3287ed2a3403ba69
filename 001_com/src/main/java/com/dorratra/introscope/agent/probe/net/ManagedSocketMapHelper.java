/*
 * Records socket components on the agent's AppMap stacks and later takes them off again, steered
 * by agent properties and by an AppMap service class found through an extension plugin. The agent
 * is looked up once at class load, and initializeIfNeccessary must run before any reporting: it
 * probes trace support, reads the properties and, only if reporting is on, loads the service class
 * into ReflectionHelper and sets initializeStatus. addToAppMapIfEnabled returns a bit mask of the
 * edges it added (1, 2, 4, 8, or 16 for a sampling skip), which the caller hands back to
 * removeFromAppMapIfEnabled so that exactly those edges are removed. markForAppMapIfEnabled
 * instead replays an add-then-remove pair onto the stacks of a given invocation through
 * ReflectionHelper. All settings live in static fields shared by every caller.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;

/**
 *  INTERNAL CLASS
 *
 *  Helper that reports changes in network socket instances to Introscope AppMap.
 */
public class ManagedSocketMapHelper {
 
  /** Class-level application edge report status */
  private static final int kAddedClassApplicationEdge = 1;
  /** Method-level application edge report status */
  private static final int kAddedClassMethodApplicationEdge = 2;
  /** Class-level business transaction edge report status */
  private static final int kAddedClassBTEdge = 4;  
  /** Method-level business transaction edge report status */
  private static final int kAddedClassMethodBTEdge = 8;  
  /** Report status for when the stack is skipped because of the sampling skip flag */
  private static final int kSkippedForFlag = 16;  

  /**
   * Set once in the static block; null when AgentShim reports the agent unavailable, in which case
   * the initial trace flag is false.
   */
  static final IAgent sAgent;
  
	/** Module feedback properties */
  static final Module kManagedSocketModule = new Module("ManagedSocket");
  
  /**
   * Becomes true only when lookupAppMapService finds the plugin and loads the service class; add
   * and mark do nothing until then.
   */
  private static boolean initializeStatus;
  /**
   * Filled by propertiesReader; the four edge flags below are read only when this one is true, and
   * they keep their default false if it is false.
   */
  private static boolean reportToAppMap;
  private static boolean reportClassApplicationEdge;
  private static boolean reportMethodApplicationEdge;
  private static boolean reportClassBTEdge;
  private static boolean reportMethodBTEdge;
  /**
   * Cached so the add, remove and mark paths avoid asking the feedback object on every call;
   * refreshed only by reEvaluateLogLevel.
   */
  private static boolean kIsTraceEnabled; 


    
  /** Node type reported for socket components */
  private static final String kSocketNodeType = "Socket";

  // look up the agent and capture the trace log level on class load
  static {
    // Must run before the next line, since getAgent just returns this field.
    sAgent = findAgent();
    kIsTraceEnabled = (getAgent() == null) ? false : getAgent().IAgent_getModuleFeedback().isTraceEnabled();    
  }

  /**
   * Initializes map helper if need to report socket creations to
   * Introscope AppMap. Sets the flag to true that should be used
   * when markForAppmapIfEnabled is called
   */
  public static void initializeIfNeccessary() {
    // Order matters: the properties are read only after trace support loads, and the service
    // lookup happens only when reporting is enabled, so a failed ping leaves reportToAppMap and
    // initializeStatus false and all reporting off.
    boolean pingResult = pingAppMapHelperBean();
    if (pingResult) {
      propertiesReader();
      if (reportToAppMap) {
        lookupAppMapService();
      }
    }
  }

  /*
   * Checks the Appmap bean, if it is available or not
   */
  private static boolean pingAppMapHelperBean() {
   boolean pingResult = false;
   try {
        // Loading the trace support instance serves only as a probe; any throwable, including one
        // caused by a null agent, makes the result false.
        getAgent().IAgent_getTracerAdministrator().
          loadTraceSupport("com.dorratra.introscope.spec.server.appmap.impl.AppMapOracleFactory", "").getTraceSupportInstance();
        pingResult = true;
    } catch (Throwable t) {
      // The logging is wrapped so that a failure here, for example with no agent, cannot escape
      // the probe.
      try {
        getAgent().IAgent_getModuleFeedback().warn(kManagedSocketModule,"Appmap support for sockets disabled");
        getAgent().IAgent_getModuleFeedback().verbose(kManagedSocketModule,"Appmap support for sockets disabled",t);
      } catch(Throwable internalError) {}
    }
    return pingResult;
  }

  /*
   * Returns the agent, or null if it is not available
   */
  private static final IAgent findAgent() {
    try {
      // On failure the error is reported and null is returned, so later getAgent calls see null.
      return AgentShim.getAgent();
    } catch(AgentNotAvailableException anae) {
      try{
        AgentShim.handleError("Unable to gather socket data because the Agent is not available",anae);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t2) {}
    }
    return null;
  } 
  

  /**
   * Reevaluates whether the log level has changed
   */
  public static void reEvaluateLogLevel() {
    kIsTraceEnabled = getAgent().IAgent_getModuleFeedback().isTraceEnabled();
  }
  

  /**
   * Loads agent properties that determines how socket creation should be
   * reported to Introscope AppMap
   */
  private static void propertiesReader() {
    // Defaults when a property is absent: reportToAppMap true, class-level edges false,
    // method-level edges true.
    reportToAppMap = (getAgent() == null) ? false : getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.managed.reportToAppmap", true);
    if (reportToAppMap) {
      reportClassApplicationEdge = (getAgent() == null) ? false : getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.managed.reportClassAppEdge", false);
      reportMethodApplicationEdge = (getAgent() == null) ? false : getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.managed.reportMethodAppEdge", true);
      reportClassBTEdge = (getAgent() == null) ? false : getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.managed.reportClassBTEdge", false);
      reportMethodBTEdge = (getAgent() == null) ? false : getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.managed.reportMethodBTEdge", true);
    }
  }


  /**
   * Adds the component to Appmap

   * returns a bit mask of the edges that were added, which is
   * later used to remove this component
   */
  public static int addToAppMapIfEnabled(String component) {
    int result = 0;
    // The component tracer is fetched before the checks below, so an agent must be present for
    // this method to run at all.
    ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();
    // All three conditions must hold; otherwise the mask stays 0 and nothing is added.
    if(componentTracer.isAgentOldMode() && reportToAppMap && initializeStatus){
      IBlameStack stack = componentTracer.getCurrentThreadStack(true);
      // When sampling says to skip this stack, only the skip bit (16) is returned and no edge is
      // added, which removeFromAppMapIfEnabled treats as nothing to remove.
      if (componentTracer.getSamplingSkipFlag(stack)) {
        result |= kSkippedForFlag;
      } else {
        // add the trace
        HashMap params = null;
        if (reportClassApplicationEdge) {
          IStackType stackType = ReflectionHelper.getStackTypeClassApp();
          // An edge is added only when the most recent component on that stack type is not already
          // this one, so a repeated call does not stack duplicates; a skipped edge leaves its bit
          // clear and will not be removed later.
          if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,component)) {
            if (params == null) {
              params = new HashMap();
              params.put("nodeType", kSocketNodeType);
            }
            componentTracer.addMapComponent(stack, stackType,component,params);
            result |= kAddedClassApplicationEdge;
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().trace(kManagedSocketModule,	new StringBuffer("adding to appmap (class level application) ").append(component).toString());
            }
          } else {
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().trace(kManagedSocketModule,	new StringBuffer("skipping add to appmap (class level application) ").append(component).toString());
            }
          }
        }
        if (reportMethodApplicationEdge) {
          IStackType stackType = ReflectionHelper.getStackTypeClassMethodApp();
          if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,component)) {
            if (params == null) {
              params = new HashMap();
              params.put("nodeType", kSocketNodeType);
            }
            componentTracer.addMapComponent(stack, stackType,component,params);
            result |= kAddedClassMethodApplicationEdge;
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("adding to appmap (method level application)").append(component).toString());              
            }
          } else {
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("skipping add to appmap (method level application)").append(component).toString());
            }
          }
        }
        if (reportClassBTEdge) {
          IStackType stackType = ReflectionHelper.getStackTypeClassBT();
          if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,component)) {
            if (params == null) {
              params = new HashMap();
              params.put("nodeType", kSocketNodeType);
            }
            componentTracer.addMapComponent(stack, stackType,component,params);
            result |= kAddedClassBTEdge;
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("adding to appmap (class level BT) ").append(component).toString());
            }
          } else {
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("skipping add to appmap (class level BT) ").append(component).toString());
            }
          }
        }
        if (reportMethodBTEdge) {
          IStackType stackType = ReflectionHelper.getStackTypeClassMethodBT();
          if (!componentTracer.peekLastMapComponentWasMe(stack, stackType,component)) {
            if (params == null) {
              params = new HashMap();
              params.put("nodeType", kSocketNodeType);
            }
            componentTracer.addMapComponent(stack, stackType,component,params);            
            result |= kAddedClassMethodBTEdge;
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("adding to appmap (method level BT) ").append(component).toString());
            }
          } else {
            if (kIsTraceEnabled){
              getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("skipping add to appmap (method level BT) ").append(component).toString());
            }
          }
        }
      }
    }
    // Example: with method-level application and method-level BT edges enabled and both added, the
    // result is 2 | 8 = 10; if the method BT stack already ended with this component, it is 2.
    return result;
  }

  /**
   * Removes component from Appmap
   */
  public static void removeFromAppMapIfEnabled(int addedComponentInfo, String component) {
    ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();
    // The mask alone decides what is removed, not the current flags; 0 means nothing was added and
    // 16 means the call was skipped for sampling.
    if(componentTracer.isAgentOldMode() && addedComponentInfo > 0 && addedComponentInfo != kSkippedForFlag){
      IBlameStack stack = componentTracer.getCurrentThreadStack(true);
      IStackType stackType = null;
      // Each set bit removes the component from the stack type it was added to; for a mask of 10
      // the method-level application and method-level BT stacks are touched, in that order.
      if ((addedComponentInfo & kAddedClassApplicationEdge) == kAddedClassApplicationEdge) {
        stackType = ReflectionHelper.getStackTypeClassApp();
        componentTracer.removeMapComponent(stack, stackType,component); 
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("removing from appmap (class level application) ").append(component).toString());
        }
      }
      if ((addedComponentInfo & kAddedClassMethodApplicationEdge) == kAddedClassMethodApplicationEdge) {
        stackType = ReflectionHelper.getStackTypeClassMethodApp();
        componentTracer.removeMapComponent(stack, stackType,component); 
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("removing from appmap (method level application)").append(component).toString());
        }
      }
      if ((addedComponentInfo & kAddedClassBTEdge) == kAddedClassBTEdge) {
        stackType = ReflectionHelper.getStackTypeClassBT();
        componentTracer.removeMapComponent(stack, stackType,component); 
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("removing from appmap (class level BT) ").append(component).toString());
        }
      }
      if ((addedComponentInfo & kAddedClassMethodBTEdge) == kAddedClassMethodBTEdge) {
        stackType = ReflectionHelper.getStackTypeClassMethodBT();
        componentTracer.removeMapComponent(stack, stackType,component); 
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("removing from appmap (method level BT) ").append(component).toString());
        }
      }
    }
  }

  /**
   * Replays the component onto the AppMap stacks of the given invocation
   */
  public static void markForAppMapIfEnabled(String component,InvocationData start,Integer callingCursorIndex) {
    // Unlike addToAppMapIfEnabled, this path does not check the agent's old mode and returns no
    // mask, since nothing is left on the stacks afterwards.
    if (reportToAppMap && initializeStatus) {
      // One params map is shared by every replayer created in this call.
      final HashMap params = new HashMap();
      params.put("nodeType", kSocketNodeType);

      if (reportClassApplicationEdge) {
        // Each replayer adds the component and removes it again at once, so the stack holds it
        // only for the moment of the replay; the stack kind strings, the invocation and the cursor
        // index pass straight through to ReflectionHelper.invokeReplay.
        ReflectionHelper.invokeReplay("Application","Class",start,callingCursorIndex,new ManagedSocketHelperReplayer(){
          public void executeOnStack(IAppMapStack stack) {
            stack.directAddMapComponent(component,params);
            stack.directRemoveMapComponent(component,null);
          }
        });
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().trace(kManagedSocketModule,	new StringBuffer("adding to appmap (class level application) ").append(component).toString());
        } 
      } 
      if (reportMethodApplicationEdge) {
        ReflectionHelper.invokeReplay("Application","MethodClass",start,callingCursorIndex,new ManagedSocketHelperReplayer(){
          public void executeOnStack(IAppMapStack stack) {
            stack.directAddMapComponent(component,params);
            stack.directRemoveMapComponent(component,null);
          }
        });
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("adding to appmap (method level application)").append(component).toString());
        }
      }

      if (reportClassBTEdge) {
        ReflectionHelper.invokeReplay("BusinessTransactionComponent","Class",start,callingCursorIndex,new ManagedSocketHelperReplayer(){
          public void executeOnStack(IAppMapStack stack) {
            stack.directAddMapComponent(component,params);
            stack.directRemoveMapComponent(component,null);
          }
        });
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("adding to appmap (class level BT) ").append(component).toString());
        }
      }
      if (reportMethodBTEdge) {
        ReflectionHelper.invokeReplay("BusinessTransactionComponent","MethodClass",start,callingCursorIndex,new ManagedSocketHelperReplayer(){
          public void executeOnStack(IAppMapStack stack) {
            stack.directAddMapComponent(component,params);
            stack.directRemoveMapComponent(component,null);
          }
        });            
        if (kIsTraceEnabled){
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,	new StringBuffer("adding to appmap (method level BT) ").append(component).toString());
        }
      }
    }
  }

  /**
   * Callback handed to ReflectionHelper.invokeReplay; executeOnStack receives the AppMap stack
   * chosen for that replay.
   */
  public interface ManagedSocketHelperReplayer {
    public void executeOnStack(IAppMapStack stack);
  }

  private static void lookupAppMapService() {
    try {
      // Searches the "service synch" plugins for the AppMap tracing entry point by name, ignoring
      // case, and loads the service class, with initialization, through that plugin's own class
      // loader.
      IPlugin[] plugins = getAgent().IAgent_getExtensionAdministrator().getAgentPluginsByType("service synch");
      for (int i=0;i<plugins.length;i++) {
        if (plugins[i].IPlugin_getName().equalsIgnoreCase("App Map Tracing Service Plugin Entry Point")) {
          ClassLoader loader = plugins[i].IPlugin_getOwningExtension().IExtension_getClassLoader();
          // The class and its getStackType method are stored in ReflectionHelper's static fields,
          // where the other helpers of this class reach them.
          ReflectionHelper.kAppMapClass = Class.forName("com.dorratra.introscope.appmap.agent.AppMapService",true,loader);
          ReflectionHelper.kGetStackTypeMethod = ReflectionHelper.kAppMapClass.getDeclaredMethod("getStackType",ReflectionHelper.kGetStackTypeSignature);
          if (ReflectionHelper.kAppMapClass != null && ReflectionHelper.kGetStackTypeMethod != null) {
            // The first matching plugin ends the search; if no plugin matches, initializeStatus
            // stays false without any message.
            initializeStatus = true;
            return;
          }
        }
      }
    } catch (Exception e) {
      getAgent().IAgent_getModuleFeedback().error(kManagedSocketModule,"Failure while trying to locate appmap service ");            
      if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()){
        getAgent().IAgent_getModuleFeedback().debug(e);
      }               
    }
  }
  
  /**
   * May return null when the agent was unavailable at class load.
   */
  public static IAgent getAgent(){
    return sAgent;
  }
}
