/*
 * Traces a call on an Equinox framework object. When the call takes exactly one String argument,
 * it reads the receiver's bootDelegationStems array by reflection. If "com.dorratra." is missing,
 * it writes back a copy with that stem added. The first such call sets a static flag, and from
 * then on the factory reports itself shut off. A static counter limits the info message to one
 * call, and each reflection failure is logged as an error, with the exception at debug level.
 */
package com.dorratra.introscope.agent.osgi.bootdelegation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probe tracer that appends "com.dorratra." to the Equinox framework's bootDelegationStems array, so
 * bundles delegate agent classes to the boot loader.
 */
public class EquinoxOsgiBootdelegationHelper extends ASingleInstanceTracerFactory {

	private final IModuleFeedbackChannel logger;

	private static String bootdelegationFieldName = "bootDelegationStems";

	private static String wilybootdelegationValue = "com.dorratra.";

	/**
	 * Static and public, so a match on any instance shuts off every instance. It is set before the
	 * reflection work, so it stays true even when that work fails.
	 */
	public static boolean shouldTurnOffTracer = false;

	/**
	 * Counts every call that reaches the stem check. Only the caller that sees 0 logs, so the info
	 * message appears once for the class, whether the stem was added or found.
	 */
	private static AtomicInteger shouldLog = new AtomicInteger(0);

	public EquinoxOsgiBootdelegationHelper(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.logger = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		// Calls with any other signature are ignored and leave the shut-off flag unchanged.
		if (data.getInvocationParameterCount() == 1 && data.getInvocationParameterAsObject(0) instanceof String) {
			try {

				shouldTurnOffTracer = true;

				final Object obj = data.getInvocationObject();

				final Class<?> clazz = obj.getClass();

				// getDeclaredField looks only at the receiver's own class. A receiver whose field
				// is declared in a superclass throws NoSuchFieldException, which is logged below.
				final Field bootDelegationStems = clazz.getDeclaredField(bootdelegationFieldName);

				final String[] oldValue = (String[]) ReflectionUtils.getFinalField(obj, bootDelegationStems);

				// The match must be exact. A stem such as "com.dorratra" without the trailing dot
				// does not count, so "com.dorratra." is appended after it.
				if (!Arrays.asList(oldValue).contains(wilybootdelegationValue)) {
					// Arrays cannot grow, so a copy one longer is written back. For example, 2
					// stems become 3, with "com.dorratra." last.
					final String[] newValue = new String[oldValue.length + 1];
					System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
					newValue[newValue.length - 1] = wilybootdelegationValue;
					ReflectionUtils.setFinalField(obj, bootDelegationStems, newValue);
					if (shouldLog.getAndIncrement() == 0) {
						logger.info("Adding " + wilybootdelegationValue
								+ " to osgi bootdelegation configuration, set to " + Arrays.toString(newValue));
					}
				} else {
					if (shouldLog.getAndIncrement() == 0) {
						logger.info("Found " + wilybootdelegationValue + " in osgi bootdelegation configuration "
								+ Arrays.toString(oldValue));
					}
				}

			} catch (final IllegalArgumentException e) {
				logger.error("Failed to set equinox osgi bootdelegation: " + e.getMessage());
				logger.debug("Caught exception:", e);
			} catch (final IllegalAccessException e) {
				logger.error("Failed to set equinox osgi bootdelegation: " + e.getMessage());
				logger.debug("Caught exception:", e);
			} catch (final SecurityException e) {
				logger.error("Failed to set equinox osgi bootdelegation: " + e.getMessage());
				logger.debug("Caught exception:", e);
			} catch (final NoSuchFieldException e) {
				logger.error("Failed to set equinox osgi bootdelegation: " + e.getMessage());
				logger.debug("Caught exception:", e);
			} catch (final Exception e) {
				logger.error("Failed to set equinox osgi bootdelegation: " + e.getMessage());
				logger.debug("Caught exception:", e);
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
		// Returns the shared static flag, which becomes true at the first matching call.
		return shouldTurnOffTracer;
	}
}// end class EquinoxOsgiBootdelegationHelper
