/*
 * Records one integer metric per traced call by reading a value from the traced object through a
 * no-argument getter named in the metric name as {TC_name}. ITracer_finishTrace formats the name
 * and skips names without TC_. It then either takes a Method from the shared MethodCache or
 * extracts the getter name, looks it up on the invocation object's class and caches it. The
 * getter's Integer result is set on an integer fluctuating counter accumulator.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.webappsupport.tomcat.constants.KTomcatMonitoringConstants;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports Tomcat thread pool values by invoking the getter named in a {TC_...} metric name part.
 */
public final class TomcatThreadPoolTracer extends ASingleMetricTracerFactory {

	private static Module sModule = new Module("TomcatThreadPoolTracer");
	/**
	 * A single cache for every tracer instance, so a Method found under one metric name serves
	 * later calls from any instance.
	 */
	private static MethodCache sMethodCache = new MethodCache();

	public TomcatThreadPoolTracer (IAgent agent, AttributeListing attribs, ProbeIdentification base, Object theTracedClass) {
		super(agent, attribs, base, theTracedClass);
	}
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace()
	 */
	public void ITracer_startTrace(int sequenceNumber, InvocationData iData) {
		// stub nothing to do
	}

	protected final IDataAccumulator createDataAccumulator(String parameterizedMetricName) {
		// we override ITracer_finishTrace so we don't need a DataAccumulator
		return null;
	}

	public void ITracer_finishTrace(int sequenceNumber, InvocationData iData) {

		Class methodClass = null;
		Method method = null;
		IIntegerFluctuatingCounterDataAccumulator accu = null;

		String metricName = formatParameterizedName(iData);
		if (getModuleFeedback().isDebugEnabled()) { getModuleFeedback().debug(sModule, "metricName: "+metricName); }
		try {
			if (metricName.indexOf("TC_") <= -1) { // we have a non TC_ metric here, so just return
				return;
			}
			// On a hit, both the Method and the accumulator come from the unchanged metric name,
			// so no reflection lookup happens.
			if (sMethodCache.get(metricName) != null){
				if (getModuleFeedback().isDebugEnabled()) { getModuleFeedback().debug(sModule, "TomcatThreadPoolTracer: found method in maps"); }
				method = (Method) sMethodCache.get(metricName);
				accu = getDataAccumulatorFactory().getIntegerFluctuatingCounterDataAccumulator(metricName);

			} else {
				// Example: for "Threads|{TC_getCurrentThreadCount}", endpart is
				// "TC_getCurrentThreadCount}", and skipping the three characters of TC_ up to the
				// first closing brace gives "getCurrentThreadCount". Without a closing brace after
				// TC_, substring throws.
				int posa = metricName.indexOf("TC_");
				String endpart = metricName.substring(posa);
				String methodName = endpart.substring(3, endpart.indexOf("}"));
				try { 
					methodClass = iData.getInvocationObject().getClass();
					
					if (methodClass != null) {
						// getMethod with no parameter types finds public no-argument methods,
						// inherited ones included; a missing one throws NoSuchMethodException,
						// which the catch below logs.
						method = methodClass.getMethod(methodName,(Class[])null);
					}
					String fMetricName = null;
					if (method != null) {
						// The accumulator and the cache key use the name with the placeholder
						// replaced by the bare method name, e.g. "Threads|getCurrentThreadCount".
						fMetricName = StringUtils.replace(metricName, "{TC_"+methodName+"}", methodName);
						accu = getDataAccumulatorFactory().getIntegerFluctuatingCounterDataAccumulator(fMetricName);
						if (getModuleFeedback().isDebugEnabled()) {
							getModuleFeedback().debug(sModule, "metricname for put: "+fMetricName);
						}
						sMethodCache.put(fMetricName, method);
					} 
					
				} catch (Exception e) {
					getModuleFeedback().error(sModule, KTomcatMonitoringConstants.kErrorMethodInvoke+e);
					getModuleFeedback().verbose(e);
				}
			}
			Integer res = null;
			try {
				// A return of a non-Integer type fails the cast and, like any invocation error, is
				// only logged, leaving the metric unset.
				res = (Integer) method.invoke(iData.getInvocationObject(), (Object[])null);
				if (res != null) {
					accu.IIntegerCounterDataAccumulator_setValue(res);

				}
			} catch (Exception e) {
				getModuleFeedback().error(sModule, KTomcatMonitoringConstants.kErrorMethodInvoke+e);
				getModuleFeedback().verbose(e);
			}
		} catch (BadlyFormedNameException bfne) {
			getModuleFeedback().error(sModule, KTomcatMonitoringConstants.kErrorFormatMessage+bfne);
			getModuleFeedback().verbose(bfne);
		} catch (ConflictingTypesException cte) {
			getModuleFeedback().error(sModule, KTomcatMonitoringConstants.kErrorFormatMessage+cte);
			getModuleFeedback().verbose(cte);
		}

	}
	// Caches the looked-up methods by metric name: a per-thread map in front of a shared synchronized map.
	private static class MethodCache {
		private Map methodMap = Collections.synchronizedMap(new HashMap());  
		/**
		 * initialValue gives each thread its own HashMap, so reads from the thread map need no
		 * locking.
		 */
		private ThreadLocal threadLocalMethodMap = new ThreadLocal() {  
				protected Object initialValue () { 
					return new HashMap();  
		  } 
		};
		public MethodCache(){}

		private HashMap getThreadLocalMap() { 
		  return (HashMap) (threadLocalMethodMap.get()); 
		}

		/**
		 * Writes to both maps and returns the previous value held in the shared map.
		 */
		public Object put(Object key, Object value) { 
		  getThreadLocalMap().put(key, value); 
		  return methodMap.put(key, value);} 

		/**
		 * Checks the calling thread's map first and falls back to the shared map, copying a hit
		 * into the thread map; a null value counts as a miss and is never copied.
		 */
		public Object get(Object key) { 
		  Object result = getThreadLocalMap().get(key); 
		  if (result == null) {
				result = methodMap.get(key); 
				if (result != null) { 
					getThreadLocalMap().put(key, result);  
				} 
		  }
		  return result;
		}
	}
}
