/*
 * Fills the driver-URL placeholder in pooled JDBC connection metric names with the database URL.
 * When the probed method is a constructor, parameter 0 is treated as the connection. getMetaData
 * and then getURL are called on it by reflection, and the sanitized URL is recorded against
 * parameter 1, the pool, in a static cache shared by every instance. Any other probed method looks
 * up its invoked object in that cache. Unregistered objects keep their metric name unchanged, so
 * the placeholder is only resolved for pools whose constructor probe ran first.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TomcatDBCPNameFormatter implements INameFormatter {

  private IAgent fAgent;
  private static String kInitMethodName = "<init>";
  private static Module sModule = new Module("TomcatDBCPNameFormatter");

  /**
   * Static, so every formatter instance shares it; keys are pool objects by their own
   * equals/hashCode, values are sanitized URL strings, and no code here removes entries.
   */
  private static PoolCache sPoolMap = new PoolCache();

  public TomcatDBCPNameFormatter(IAgent agent) {
    fAgent = agent;
    if (getModuleFeedback().isDebugEnabled()) {
      getModuleFeedback().debug(sModule, "TomcatDBCPNameFormatter: initializing...");
    }
  }

  public String INameFormatter_format(String metricName, InvocationData data) {

    String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();

    if (getModuleFeedback().isDebugEnabled()) {
      getModuleFeedback().debug(sModule, new StringBuilder().append("methodname: \"").append(methodName).append("\"").toString());
    }
    if (kInitMethodName.equals(methodName)) {
      if (getModuleFeedback().isDebugEnabled()) {
        getModuleFeedback().debug(sModule, "running init method nameformatter");
      }

      Object connectionObj = data.getInvocationParameterAsObject(0);
      Object objectPool = data.getInvocationParameterAsObject(1);

      // Stays this marker when the connection or its metadata is null; if an exception is caught,
      // url keeps whatever value it had already been given.
      String url = "<not found>";

      try {
        if (connectionObj != null) {
          Method method = connectionObj.getClass().getMethod("getMetaData", null);
          if (method != null) {
            Object metaData = method.invoke(connectionObj, null);
            if (metaData != null) {
              // The search starts at the metadata's runtime class and climbs superclasses until a
              // class declaring getURL is found.
              url = findURLFromMetaData(metaData, metaData.getClass());
              if (getModuleFeedback().isDebugEnabled()) {
                getModuleFeedback().debug(null, new StringBuilder().append("URL = ").append(url).toString());
              }
              // The URL is sanitized before it goes into the metric name and the cache, so later
              // lookups return the same cleaned form.
              url = checkMetricName(url);
            }
          }
        }
      } catch (Exception e) {
        getModuleFeedback().error(sModule, new StringBuilder().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e).toString());
        getModuleFeedback().verbose(e);
      }

      // Only the first URL seen for a pool is cached; a later constructor call for the same pool
      // still returns a name built from its own url, but later method calls get the cached one.
      if (sPoolMap.get(objectPool) == null) {
        metricName = StringUtils.replace(metricName, KTomcatMonitoringConstants.kDriverURL, url);
        sPoolMap.put(objectPool, url);
        if (getModuleFeedback().isDebugEnabled()) {
          getModuleFeedback().debug(sModule, new StringBuilder().append("registered Pool for URL: ").append(url).toString());
        }
      }

      return StringUtils.replace(metricName, KTomcatMonitoringConstants.kDriverURL, url);
    } else {
      // For non-constructor probes, the invoked object itself is the key, so only calls on an
      // object registered as a pool get a URL.
      Object calledObject = data.getInvocationObject();
      if (sPoolMap.get(calledObject) != null) {
        String uri = (String) sPoolMap.get(calledObject);
        return StringUtils.replace(metricName, KTomcatMonitoringConstants.kDriverURL, uri);
      } else {
        return metricName;
      }
    }
  }

  /**
   * Uses getDeclaredMethod, so only methods declared directly on clazz are seen; on a miss it
   * recurses to the superclass and stops with a marker string once that superclass is
   * java.lang.Object. Example: metadata class C extends B extends Object with getURL on B gives a
   * miss on C, then recursion to B and a hit; if B lacked it too, B's superclass is Object and the
   * marker is returned.
   */
  private String findURLFromMetaData(Object obj, Class clazz) {
    Method method = null;
    String url = "<URL not found>";
    try {
      method = clazz.getDeclaredMethod("getURL", null);
    } catch (NoSuchMethodException e) {
      if (clazz.getSuperclass().getName().equals("java.lang.Object")) {
        return "no getURI in Connection's hierarchy";
      } else {
        return findURLFromMetaData(obj, clazz.getSuperclass());
      }
    }
    if (method != null) {
      try {
        // Invoked on the original metadata object, whichever class in its hierarchy declared the
        // method.
        url = (String) method.invoke(obj, null);
        return url;
      } catch (Exception e) {
        getModuleFeedback().error(sModule, new StringBuilder().append(KTomcatMonitoringConstants.kErrorFormatMessage).append(e).toString());
        getModuleFeedback().verbose(e);
        return "Exception in call on getURI";
      }
    } else {
      return "no getURI in Connection's hierarchy";
    }
  }

  private String checkMetricName(String origMetricName) {
    origMetricName = StringUtils.replace(origMetricName, ":", "_");
    if (origMetricName.indexOf("?") > -1) {
      origMetricName = origMetricName.substring(0, (origMetricName.indexOf("?")));
    }
    return origMetricName;
  }

  private IModuleFeedbackChannel getModuleFeedback() {
    return fAgent.IAgent_getModuleFeedback();
  }

  /**
   * Two-level map: a synchronized map shared by all threads plus a per-thread HashMap that caches
   * hits. Once a thread has cached a key, it keeps reading its own copy even if the shared entry
   * is replaced later.
   */
  private static class PoolCache {
    // used for inter thread mapping
    private Map methodMap;
    private ThreadLocal threadLocalMethodMap;

    public PoolCache() {
      this.methodMap = Collections.synchronizedMap(new HashMap());
      // Each thread gets its own empty HashMap lazily, on its first access.
      this.threadLocalMethodMap = new ThreadLocal() {
        protected Object initialValue() {
          return new HashMap();
        }
      };
    }

    private HashMap getThreadLocalMap() {
      return (HashMap) threadLocalMethodMap.get();
    }

    public Object put(Object key, Object value) {
      getThreadLocalMap().put(key, value);
      // Written to both levels, so the writing thread sees the value without consulting the shared
      // map.
      return methodMap.put(key, value);
    }

    public Object get(Object key) {
      Object result = getThreadLocalMap().get(key);
      if (result == null) {
        result = methodMap.get(key);

        // Only non-null results are copied locally; misses are looked up in the shared map again
        // on every call.
        if (result != null) {
          getThreadLocalMap().put(key, result);
        }
      }
      return result;
    }
  }
}
