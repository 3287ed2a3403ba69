/*
 * Fills the context-name placeholder in session metric names with the web application's context
 * name. On a constructor probe, parameter 0 is taken as the session manager. On a call whose
 * invoked object's class name equals the configured StandardSession name, the manager is fetched
 * through the session's getManager. Both paths end in getNameFromManagerObject, which reflectively
 * reaches the container and calls its getName. Any other call returns the metric name unchanged.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.webappsupport.tomcat.constants.KTomcatMonitoringConstants;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;

/**
 * This NameFormatter provides the context name (webapp name).
 * <p>
 * It is executed upon entry into the <code>StandardSession(Manager)</code>
 * constructor, so that the manager instance can be used to call
 * <code>getContext()</code> which provides the Context (Container) object and
 * the associated <code>getName()</code> method will provide the necessary
 * string.
 */
public class TomcatSessionContextNameFormatter implements INameFormatter {

  private IAgent fAgent;

  private static Module sModule = new Module("TomcatSessionContextNameFormatter");
  /**
   * Static and volatile, so every instance and thread sees the switch; it starts true, and nothing
   * here sets it back after it turns false.
   */
  private static volatile boolean useGetContextAPi = true;

  public TomcatSessionContextNameFormatter(IAgent agent) {
    fAgent = agent;
    if (getModuleFeedback().isDebugEnabled()) {
      agent.IAgent_getModuleFeedback().debug(sModule, "TomcatSessionContextNameFormatter: initializing...");
    }
  }

  public String INameFormatter_format(String metricName, InvocationData data) {

    String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
    Object calledObject = data.getInvocationObject();

    if (KTomcatMonitoringConstants.kInitMethodName.equals(methodName)) {
      // The placeholder is replaced by whatever string comes back, including the fallback markers
      // when the manager is null or the lookup fails.
      return StringUtils.replace(metricName, KTomcatMonitoringConstants.kContextName, getNameFromManagerObject(data.getInvocationParameterAsObject(0)));
    } else if (KTomcatMonitoringConstants.kStandardSessionClassName.equals(calledObject.getClass().getName())) {
      return StringUtils.replace(metricName, KTomcatMonitoringConstants.kContextName, getNameFromSessionObject(calledObject));
    } else {
      return metricName;
    }
  }

  private String getNameFromManagerObject(Object manager) {
    // Returned when no method is found, the container is null, or an exception is caught and
    // logged.
    String contextName = "<not found>";
    if (manager == null) {
      return "<no manager found>";
    } else {
      try {
        Method method = findMethodToUse(manager);
        if (method != null) {
          Object container = method.invoke(manager, null);
          if (container != null) {
            // getName is looked up on the container's runtime class and its result cast to String.
            contextName = (String) container.getClass().getMethod("getName", null).invoke(container, null);
          }
        }
      } catch (Exception e) {
        getModuleFeedback().error(sModule, new StringBuilder().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e).toString());
        getModuleFeedback().verbose(e);
      }
    }
    return contextName;
  }

  private String getNameFromSessionObject(Object session) {
    try {
      // the session's manager leads to its context
      Object manager = null;
      // getMethod finds only public methods, inherited ones included; if it throws, the exception
      // is logged and null is returned.
      Method method = session.getClass().getMethod("getManager", null);
      if (method != null) {
        manager = method.invoke(session, null);
      }
      return getNameFromManagerObject(manager);
    } catch (Exception e) {
      getModuleFeedback().error(sModule, new StringBuilder().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e).toString());
      getModuleFeedback().verbose(e);
    }

    return null;
  }

  private IModuleFeedbackChannel getModuleFeedback() {
    return fAgent.IAgent_getModuleFeedback();
  }

  // prefers getContext(); once a manager lacks it, getContainer() is used from then on
  private static Method findMethodToUse(Object manager) throws NoSuchMethodException {
    Class clazz = manager.getClass();
    Method method = null;

    // Once the flag is false, a manager without getContainer makes NoSuchMethodException propagate
    // to getNameFromManagerObject, which logs it and keeps "<not found>".
    if (useGetContextAPi) {
      try {
        method = clazz.getMethod("getContext", null);
      } catch (NoSuchMethodException e) {
        useGetContextAPi = false;
        // On the call that flips the flag, the getContainer method is returned directly; if it is
        // also missing, the exception reaches the caller.
        return clazz.getMethod("getContainer", null);
      }
    } else {
      try {
        method = clazz.getMethod("getContainer", null);
      } catch (NoSuchMethodException nse) {
        throw nse;
      }
    }
    return method;
  }
}
