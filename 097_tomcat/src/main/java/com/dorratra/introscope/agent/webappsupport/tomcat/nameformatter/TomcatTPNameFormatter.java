/*
 * Fills the thread-pool placeholder in metric names with the pool's name. When the probed method
 * is setName, the invoked object is the pool and parameter 0 is its name. That name is recorded in
 * a static, synchronized WeakHashMap shared by all instances. Other probed methods look up their
 * invoked object there. Unregistered pools get "default thread pool".
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.webappsupport.tomcat.constants.KTomcatMonitoringConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class TomcatTPNameFormatter implements INameFormatter {

  private static String kHookMethodName = "setName";

  private static Module sModule = new Module("TomcatThreadPoolNameFormatter");

  private IAgent fAgent;

  /**
   * Weak keys let an entry disappear once its pool object is no longer strongly reachable
   * elsewhere; the synchronized wrapper guards concurrent probe calls.
   */
  private static Map sPoolMap = Collections.synchronizedMap(new WeakHashMap());

  public TomcatTPNameFormatter(IAgent agent) {
    fAgent = agent;
    if (getModuleFeedback().isDebugEnabled()) {
      agent.IAgent_getModuleFeedback().debug(sModule, "TomcatThreadPoolNameFormatter: initializing...");
    }
  }

  public String INameFormatter_format(String metricName, InvocationData data) {

    String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();

    if (getModuleFeedback().isDebugEnabled()) {
      getModuleFeedback().debug(sModule, new StringBuilder().append("TomcatThreadPoolNameFormatter. Methodname: \"").append(methodName).append(
          "\"").toString());
    }

    if (kHookMethodName.equals(methodName)) {
      if (getModuleFeedback().isDebugEnabled()) {
        getModuleFeedback().debug(sModule, "running hook method for nameformatter");
      }
      Object threadPool = data.getInvocationObject();
      String poolName = (String) data.getInvocationParameterAsObject(0);

      // The first name per pool wins. Example: setName("http-8080") and then setName("worker")
      // cache "http-8080"; the second call's own metric gets "worker", and later calls get
      // "http-8080".
      if (sPoolMap.get(threadPool) == null) {
        sPoolMap.put(threadPool, poolName);
        if (getModuleFeedback().isDebugEnabled()) {
          fAgent.IAgent_getModuleFeedback().debug(sModule, new StringBuilder().append("registered ThreadPool ").append(poolName).toString());
        }

      }
      return StringUtils.replace(metricName, KTomcatMonitoringConstants.kThreadPoolName, poolName);
    } else {
      Object threadPool = data.getInvocationObject();
      if (sPoolMap.get(threadPool) != null) {
        String poolName = (String) sPoolMap.get(threadPool);
        return StringUtils.replace(metricName, KTomcatMonitoringConstants.kThreadPoolName, poolName);
      }
    }

    // Reached only on the non-hook path when the invoked object has no cached name.
    return StringUtils.replace(metricName, KTomcatMonitoringConstants.kThreadPoolName, "default thread pool");
  }

  private IModuleFeedbackChannel getModuleFeedback() {
    return fAgent.IAgent_getModuleFeedback();
  }

}
