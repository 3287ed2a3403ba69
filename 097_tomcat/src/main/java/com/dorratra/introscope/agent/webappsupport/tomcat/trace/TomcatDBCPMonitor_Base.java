/*
 * Base for tracers that publish one integer count read from a DBCP-style pool object, which is the
 * traced call's invocation object. When a traced call finishes, ITracer_finishTrace formats the
 * metric name and obtains an integer fluctuating counter accumulator for it. It hands both to the
 * subclass's internalSetValue, which picks the idle or active reader below. Each reader calls a
 * public no-argument getter by reflection and caches the Method in a static field shared by all
 * instances. It yields 0 when the object is null or the call fails.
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
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Base tracer that reports idle or active counts of a DBCP object pool.
 */
public abstract class TomcatDBCPMonitor_Base extends ASingleMetricTracerFactory {


	/**
	 * Each is resolved from the class of a pool object, then reused for later objects that are
	 * instances of the method's declaring class, and resolved again otherwise.
	 */
	private static Method sMethodGetIdle 	= null;
	private static Method sMethodGetActive 	= null;
	
	public TomcatDBCPMonitor_Base (IAgent agent, AttributeListing attribs, ProbeIdentification base, Object theTracedClass) {
		super(agent, attribs, base, theTracedClass);
	}
	
	public void ITracer_startTrace(int sequenceNumber, InvocationData iData) {
		// stub, nothing to do
	}
	
	protected final IDataAccumulator createDataAccumulator(String parameterizedMetricName) {
		// we override ITracer_finishTrace so we don't need a DataAccumulator
		return null;
	}
	
	/**
	 * startTrace does nothing, so all work happens here; metric-name errors from the factory are
	 * logged and no value is recorded.
	 */
	public void ITracer_finishTrace(int sequenceNumber, InvocationData iData) {
		IIntegerFluctuatingCounterDataAccumulator accu = null;
		Object invocationObject = iData.getInvocationObject();
		
		String metricName = formatParameterizedName(iData);
		try {
			accu = getDataAccumulatorFactory().getIntegerFluctuatingCounterDataAccumulator(metricName);
			internalSetValue(accu, invocationObject);
		} catch (BadlyFormedNameException e) {
			getModuleFeedback().error(KTomcatMonitoringConstants.kErrorFormatMessage+e);
			getModuleFeedback().verbose(e);
		} catch (ConflictingTypesException e) {
			getModuleFeedback().error(KTomcatMonitoringConstants.kErrorFormatMessage+e);
			getModuleFeedback().verbose(e);
		}
		
		return;
	}
	/**
	 * Subclasses read one count from invocationObject and set it on accu.
	 */
	protected abstract void internalSetValue(IIntegerFluctuatingCounterDataAccumulator accu, Object invocationObject);

	/**
	 * Returns the pool's getNumIdle value, or 0 for a null object, a non-Integer result or any
	 * exception, which is logged. A 0 caused by failure looks the same as an empty pool.
	 */
	protected int getNumIdleFromPool(Object dbcpObj) { 
		try {
			if (dbcpObj == null) {
				return 0;
			}
			
			Method method = sMethodGetIdle;
			if (method == null || !method.getDeclaringClass().isInstance(dbcpObj)) {
				// getMethod also sees inherited public methods. A NoSuchMethodException is
				// caught below and yields 0.
				method = dbcpObj.getClass().getMethod("getNumIdle", (Class[])null);
				sMethodGetIdle = method;
			}
			if (method == null) {
				return 0;
			}
			Object result = method.invoke(dbcpObj, (Object[])null);
			// invoke returns an int getter's value boxed as Integer, so this check only rejects
			// other return types.
			if (!(result instanceof Integer)) {
				return 0;
			}
			Integer res = (Integer) result;
			return res.intValue();
						
		} catch (Exception e) {
			getModuleFeedback().error("An error occurred while invoking method: "+e);
			getModuleFeedback().verbose(e);			
		}
		
		return 0;
	}

	/**
	 * Follows the same steps as getNumIdleFromPool, but with getNumActive and its own cached
	 * Method, so resolving one getter never replaces the other.
	 */
	protected int getNumActiveFromPool(Object dbcpObj) { 
		try {
			if (dbcpObj == null) {
				return 0;
			}
			
			Method method = sMethodGetActive;
			if (method == null || !method.getDeclaringClass().isInstance(dbcpObj)) {
				method = dbcpObj.getClass().getMethod("getNumActive", (Class[])null);
				sMethodGetActive = method;
			}
			if (method == null) {
				return 0;
			}
			Object result = method.invoke(dbcpObj, (Object[])null);
			if (!(result instanceof Integer)) {
				return 0;
			}
			Integer res = (Integer) result;
			return res.intValue();
						
		} catch (Exception e) {
			getModuleFeedback().error("An error occurred while invoking method: "+e);
			getModuleFeedback().verbose(e);			
		}
		
		return 0;
	}

	
}
