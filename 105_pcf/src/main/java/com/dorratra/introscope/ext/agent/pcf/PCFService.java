/*
 * Tags transaction traces with a Cloud Foundry container identity when the agent runs inside a
 * Cloud Foundry container. Starting the service registers three configuration properties whose set
 * methods write static fields. It then reads CF_INSTANCE_INDEX and VCAP_APPLICATION from the
 * environment and cuts the application id and name out of the VCAP text. With those it sets the
 * global application name and registers a trace post-processor. That listener reads the static
 * enabled flag and search limit on every event, so a value passed to set is seen by the next
 * trace.
 */
package com.dorratra.introscope.ext.agent.pcf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class PCFService extends ASimpleService implements PCFConstants {
  IAgent fAgent = null;
  private static Module kModule = new Module("PCFService");
  private ScheduledExecutorService fExecutor;
  private Module fModule = new Module("PCFService");
  private CloudFoundryTraceEventListerner fTraceEventListener;
  /**
   * Points at the most recently constructed instance, since each constructor overwrites it;
   * getService returns it.
   */
  private static PCFService fService = null;
  public static boolean fEnabled = true;
  public static long fWorkerPeriod = 60;
  public static boolean fIsJavaAgentExtension = true;
  /**
   * Bounds how many first-child steps the listener takes down a trace while looking for a URL.
   */
  public static Integer fMaxTCDSearchCount = 5000;

  /**
   *  Agent extension property enables/ disables the PCF agent extension.
   */
  private static final String KPCFExtensionEnabled = "com.dorratra.introscope.agent.pcf.enabled";
  private static final Boolean KPCFExtensionEnabledDefaultValue = true;

  /**
   *  Summary Trace Delivery period of the PCF worker.
   */
  private static final String KPCFWorkerPeriod = "com.dorratra.introscope.agent.pcf.worker.interval";
  private static final Integer KPCFWorkerPeriodDefaultValue = 60;

  /**
   *  Whether this extension runs as part of the Java agent.
   */
  private static final String KPCFIsJavaAgentExtension = "com.dorratra.introscope.agent.pcf.isjavaagent";
  private static final Boolean KPCFIsJavaAgentExtensionDefaultValue = true;

  /**
   *  The maximum number of transaction trace data referenced for getting the application URL
   */
  private static final String KPCFMaxTCDSearchCount = "com.dorratra.introscope.agent.pcf.max.tcdsearch.count";
  private static final Integer KKPCFMaxTCDSearchCountDefaultValue = 5000;

  public PCFService() {
    this("PCFService");
  }

  public PCFService(String name) {
    super(name);
    // Constructor-time registration lets static code reach the service through getService before
    // doStartService runs.
    fService = this;
  }

  protected void doStartService(IAgent agent, Map parameters) throws Exception {
    this.fAgent = agent;
    fAgent.IAgent_getModuleFeedback().debug("Starting PCFService...");
    // These registrations come before startPCFWorker, so the static fields have their configured
    // values before the listener can read them.
    fAgent.IAgent_getConfigurationManager().add(new PCFExtensionEnabledProperty(fAgent), true);
    fAgent.IAgent_getConfigurationManager().add(new PCFWorkerPeriod(fAgent), true);
    fAgent.IAgent_getConfigurationManager().add(new PCFMaxTCDSearchCount(fAgent), true);
    // A false result only changes the log message; no listener is registered in that case, so
    // traces stay untagged.
    if (startPCFWorker())
      fAgent.IAgent_getModuleFeedback().debug("Done Starting PCFService");
    else
      fAgent.IAgent_getModuleFeedback()
          .debug("Shutting down PCFService as this process is not running within a cloudfoundry container");
  }

  private boolean startPCFWorker() {
    fExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        return thread;
      }
    });

    Map<String, String> env = System.getenv();
    String indexStr = env.get("CF_INSTANCE_INDEX");
    String vcap = env.get("VCAP_APPLICATION");
    int instanceIndex = -1;
    try {
      // Both variables must be present, or setup stops here and returns false.
      if (indexStr == null || vcap == null)
        return false;
      instanceIndex = Integer.parseInt(indexStr);
    } catch (Exception e) {
      fAgent.IAgent_getModuleFeedback().error("Unable to get  CF_INSTANCE_INDEX property for container!!");
      fAgent.IAgent_getModuleFeedback().error("Cloud Foundry Application Container Daemon did not start !!");
    }
    // These defaults are always overwritten by the lookups below, which may return null.
    String applicationID = "DefaultAppID";
    String applicationName = "DefaultApp";
    try {
      applicationID = getCFEnvironmentVariable(vcap, "application_id");
      applicationName = getCFEnvironmentVariable(vcap, "application_name");

      // Null comes back when a key is missing or no comma follows it, so the key must not be the
      // last field of VCAP_APPLICATION.
      if (applicationID == null || applicationName == null)
        return false;
      ApplicationNameInfo.setGlobalApplicationName(applicationName, "Pivotal Cloud Foundry");
      // The listener is built with a fixed id and name; changing them later would need a new
      // listener.
      fTraceEventListener = new CloudFoundryTraceEventListerner(this.fAgent, applicationID, applicationName,
          instanceIndex);
      this.fAgent.addTransactionTraceEventPostProcessor(fTraceEventListener);
      fAgent.IAgent_getModuleFeedback()
          .info("Cloud Foundry Application Container trace event listener registered successfully");
      return true;
    } catch (Exception e) {
      fAgent.IAgent_getModuleFeedback().error("Could not get Application ID and name");
    }

    return false;
  }

  /**
   * Finds a JSON string value by plain text search rather than by parsing. It takes the first
   * occurrence of the key and the next comma after it. For example, in
   * {"application_name":"shop","x":1}, the key length is 16, and the value starts three characters
   * after the key, past the quote, colon and quote. It ends one character before the comma, past
   * the closing quote, so the result is shop.
   */
  private String getCFEnvironmentVariable(String vcap, String CF_VAR) {
    String cfValue = null;
    int beginIndex;
    int endIndex = -1;
    if (vcap != null) {
      beginIndex = vcap.indexOf(CF_VAR);
      if (beginIndex > -1) {
        fAgent.IAgent_getModuleFeedback().debug("VCAP Begin index:" + beginIndex + " of -" + vcap);
        endIndex = vcap.indexOf(',', beginIndex + CF_VAR.length());
        fAgent.IAgent_getModuleFeedback().debug("VCAP AppID End index:" + endIndex);
        // The comma is searched from past the key, so endIndex is either -1 or larger than
        // beginIndex; -1 leaves the result null.
        if (endIndex > beginIndex) {
          // skip the quote, colon and quote after the key and drop the closing quote
          cfValue = vcap.substring(beginIndex + CF_VAR.length() + 3, endIndex - 1);
          fAgent.IAgent_getModuleFeedback().debug("Retreived application ID, prefixing " + cfValue);
        } else
          fAgent.IAgent_getModuleFeedback().debug("Failed to get application ID, prefixing " + cfValue);
      }
    }
    return cfValue;
  }

  private static class PCFExtensionEnabledProperty extends BooleanConfigurationProperty {
    public PCFExtensionEnabledProperty(IAgent agent) {
      super(KPCFExtensionEnabled, KPCFExtensionEnabledDefaultValue, 
          "PCF Worker period", true, false, 
          agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }

    /**
     * Only the static flag changes; noticeEvent checks it on each trace and returns early when it
     * is false.
     */
    public void set(Object newValue) {
      fEnabled = ((Boolean) newValue).booleanValue();
    }
  }

  private static class PCFWorkerPeriod extends IntegerConfigurationProperty {
    public PCFWorkerPeriod(IAgent agent) {
      super(KPCFWorkerPeriod, KPCFWorkerPeriodDefaultValue, 
          "Summary Trace Delivery period", null, true, false, 
          agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }

    /**
     * Stored as a long in a static field; nothing in this class reads it.
     */
    public void set(Object newValue) {
      fWorkerPeriod = ((Integer) newValue).intValue();
    }
  }

  private static class PCFMaxTCDSearchCount extends IntegerConfigurationProperty {
    public PCFMaxTCDSearchCount(IAgent agent) {
      super(KPCFMaxTCDSearchCount, KKPCFMaxTCDSearchCountDefaultValue, 
          "PCF Max TCD Search Count", null, true, false, 
          agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }

    public void set(Object newValue) {
      // The listener's loop compares against this value, so 0 stops the search and leaves the root
      // as the node that gets tagged.
      fMaxTCDSearchCount = (Integer) newValue;
    }
  }

  public static PCFService getService() {
    return fService;
  }

  public static class CloudFoundryTraceEventListerner implements IEventListener {

    private String fContainerID;
    private String fApplicationID;
    private String fApplicationName;
    IAgent fAgent;

    public CloudFoundryTraceEventListerner(IAgent agent, String applicationID, String applicationName,
        int containerIndex) {
      fAgent = agent;
      fApplicationID = applicationID;
      fApplicationName = applicationName;
      // Joins the id, the name and the index with colons, for example app-1 shop and index 2 give
      // app-1:shop:2.
      fContainerID = fApplicationID + ":" + applicationName + ":" + String.valueOf(containerIndex);
    }

    /**
     * Runs for each finished trace. It writes the container id onto the root under two names. It
     * then walks down the chain of first children until it reaches a node with a non-empty URL
     * parameter, runs out of children, or takes fMaxTCDSearchCount steps. Finally it writes the id
     * onto the node where the walk stopped.
     */
    public void noticeEvent(TransactionComponentData root) {
      String url;
      if (!PCFService.fEnabled)
        return;
      // The isTraceEnabled checks keep the trace strings from being built when trace logging is
      // off.
      if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
        fAgent.IAgent_getModuleFeedback().trace("CF Container trace event:");
      }
      root.setParameterValue("ATTR_cf_container_index", fContainerID);
      root.setParameterValue("TTPlugin.globalAttribute.cf_container_index", fContainerID);
      if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
        fAgent.IAgent_getModuleFeedback().trace("CF Container trace event: root - " + fContainerID);
      }
      // Reading the root's URL first means the loop does not run at all when the root already
      // carries a URL.
      TransactionComponentData urlTcd = root;
      url = urlTcd.getParameterValue("URL");
      for (int tcdCount = 0; tcdCount < PCFService.fMaxTCDSearchCount && urlTcd != null
          && (url == null || url.length() < 1); tcdCount++) {
        url = urlTcd.getParameterValue("URL");
        // With no URL and no children the walk breaks, so the deepest node reached is tagged even
        // if it has no URL.
        if (urlTcd != null && (url == null || url.length() < 1) && urlTcd.getSubNodeCount() > 0) {
          urlTcd = (TransactionComponentData) urlTcd.getSubNode(0);
          if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
            fAgent.IAgent_getModuleFeedback().info("CF Container trace event: tcdCount - " + tcdCount + url);
          }
        } else
          break;
      }
      // Tags the stopping node, which is the root itself when it had a URL, so the root can
      // receive the id twice under different names.
      if (urlTcd != null) {
        final String paramName = "TTPlugin.globalAttribute.cor.cf_container_index.contains.to";
        urlTcd.setParameterValue("ATTR_cf_container_index", fContainerID);
        urlTcd.setParameterValue(paramName, fContainerID);
      }
    }
  }
}
