/*
 * Decides whether JMX support should load, and names JMXService, with this class's loader, as the
 * delegate that the base class loads. doShouldAttemptDelegateLoad first copies four boolean
 * settings into static flags, such as the composite flag read by DataViewFactory. It then returns
 * true only when JMX is enabled and the three javax.management classes resolve; failures are
 * logged at debug level.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.webappsupport.AWebAppSupportReflectionDelegatingService;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

public final class JMXDelegatingService
		extends AWebAppSupportReflectionDelegatingService {

	/**
	 * These default to false and are overwritten on every doShouldAttemptDelegateLoad call, even
	 * when JMX itself is off.
	 */
	static boolean sIsJMXMaxPollDurationEnabled = false;
	static boolean sIsJMXRateCounterEnabled = false;
	static boolean sIsJMXRateCounterResetEnabled = false;
	static boolean sIsJMXCompositeDataEnabled = false;

	public JMXDelegatingService() {
		super("JMX", "com.dorratra.introscope.agent.jmx.JMXService",
				JMXDelegatingService.class.getClassLoader());
	}

	protected boolean doShouldAttemptDelegateLoad(IAgent agent) {
		boolean result = false;

		String[] kJMXClassNames = { "javax.management.ObjectName",
									"javax.management.MBeanServer",
									"javax.management.MBeanServerFactory" };

		IndexedProperties props = agent.IAgent_getIndexedProperties();
		Assertion.wilyAssert(props != null);

		boolean jmxOn = props
				.getBooleanProperty("introscope.agent.jmx.enable");

		sIsJMXMaxPollDurationEnabled = props.getBooleanProperty(
				"introscope.agent.jmx.maxpollingduration.enable", false);
		sIsJMXRateCounterEnabled = props.getBooleanProperty(
				"introscope.agent.jmx.ratecounter.enable", false);
		sIsJMXRateCounterResetEnabled = props.getBooleanProperty(
				"introscope.agent.jmx.ratecounter.reset.enable", false);
		sIsJMXCompositeDataEnabled = props.getBooleanProperty(
				"introscope.agent.jmx.compositedata.enable", false);

		//
		// Attempts to load JMX classes and returns true if and only if
		// they loaded successfully.
		//
		if (jmxOn) {
			// Any Throwable, such as ClassNotFoundException on a runtime without javax.management,
			// is reported and leaves result false instead of propagating.
			try {
				agent.IAgent_getModuleFeedback().info(
						agent
								.IAgent_getStringLocalizer()
								.IStringLocalizer_getLocalizedString(
										"Agent_JMX_Activating_JMX_Message"));
				for (int i = 0; i < kJMXClassNames.length; i++) {
					Class.forName(kJMXClassNames[i]);
				}
				result = true;
			} catch (Throwable t) {
				reportFailure(agent, t);
			}
		}

		return result;
	}

	protected void doHandleDelegateLoadException(IAgent agent, Throwable t) {
		reportFailure(agent, t);
	}

	private void reportFailure(IAgent agent, Throwable t) {
		// Errors raised while logging are swallowed, so reporting a failure never throws into the
		// load path.
		try {
			agent.IAgent_getModuleFeedback().debug(
					agent
							.IAgent_getStringLocalizer()
							.IStringLocalizer_getLocalizedString(
									"Agent_JMX_Failed_To_Activate_JMX_Message"));
			agent.IAgent_getModuleFeedback().debug(t);
		} catch (Throwable e) {
			// ignore
		}
	}
}
