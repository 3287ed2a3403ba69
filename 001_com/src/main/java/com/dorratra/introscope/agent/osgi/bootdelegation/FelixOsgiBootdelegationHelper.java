/*
 * Traces a call whose only argument is a Map, taken as the Felix configuration. It reads the
 * org.osgi.framework.bootdelegation entry. Unless that entry already contains "com.dorratra.*", it
 * stores a value with the agent's package first. The write goes back into the same map through its
 * public put method, called by reflection. The factory never reports itself shut off, so every
 * matching call repeats the check and logs whenever it writes.
 */
package com.dorratra.introscope.agent.osgi.bootdelegation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Probe tracer that merges "com.dorratra.*" into the org.osgi.framework.bootdelegation entry of the
 * Felix configuration map passed to the traced call.
 */
public class FelixOsgiBootdelegationHelper extends ASingleInstanceTracerFactory {

	private final IModuleFeedbackChannel logger;

	private static String bootdelegationPropName = "org.osgi.framework.bootdelegation";

	private static String wilybootdelegationPropValue = "com.dorratra.*";

	public FelixOsgiBootdelegationHelper(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.logger = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		if (data.getInvocationParameterCount() == 1 && data.getInvocationParameterAsObject(0) instanceof Map) {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			final Map<String, String> felixConfig = (Map) data.getInvocationParameterAsObject(0);
			// If the key is missing or its value is not a String, newPropValue stays
			// "com.dorratra.*" alone, and any non-String value is overwritten.
			final Object should = felixConfig.get(bootdelegationPropName);
			String newPropValue = wilybootdelegationPropValue;
			if (should instanceof String) {
				final String bootdelegationProp = felixConfig.get(bootdelegationPropName);
				// This is a substring test. An entry of "com.dorratra.*,javax.*" already matches,
				// so nothing is written or logged.
				if (bootdelegationProp.contains(wilybootdelegationPropValue)) {
					return;
				} else {
					if (bootdelegationProp.trim().length() > 0) {
						// The existing value follows the agent's, e.g. "javax.*" becomes
						// "com.dorratra.*,javax.*". A blank value is replaced outright.
						newPropValue = wilybootdelegationPropValue + "," + bootdelegationProp;
					}
				}
			}

			logger.info("Set org.osgi.framework.bootdelegation property to " + newPropValue);
			// Both configObject and mapClass come from the same argument that passed the
			// instanceof check, so put targets that map.
			final Object configObject = data.getInvocationParameterAsObject(0);
			@SuppressWarnings("rawtypes")
			final Class mapClass = data.getInvocationParameterAsObject(0).getClass();
			final Object[] argArray = new Object[2];
			@SuppressWarnings({ "unchecked", "rawtypes" })
			final Class[] classArray = new Class[2];
			argArray[0] = bootdelegationPropName;
			argArray[1] = newPropValue;
			// Both parameter types are Object because Map.put erases to put(Object, Object).
			// getMethod also finds a public put inherited from a superclass.
			classArray[0] = Object.class;
			classArray[1] = Object.class;

			Method privateStringMethod;
			try {
				// Write the merged value back through the config map's put(Object, Object)
				privateStringMethod = mapClass.getMethod("put", classArray);
				// Without this, invoking a public put on a map class that is not itself public can
				// throw IllegalAccessException.
				privateStringMethod.setAccessible(true);
				// If the map rejects writes, as an unmodifiable map does, the exception arrives
				// wrapped in InvocationTargetException and is only logged.
				privateStringMethod.invoke(configObject, argArray);
			} catch (final SecurityException e) {
				logger.error("SecurityException: ", e);
			} catch (final NoSuchMethodException e) {
				logger.error("NoSuchMethodException: ", e);

			} catch (final IllegalArgumentException e) {
				logger.error("IllegalArgumentException: ", e);
			} catch (final IllegalAccessException e) {
				logger.error("IllegalAccessException: ", e);
			} catch (final InvocationTargetException e) {
				logger.error("InvocationTargetException: ", e);
			}
		}
	}

	@Override
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// Always false, so this probe stays active for every traced call.
		return false;
	}
}// end class FelixOsgiBootdelegationHelper
