/*
 * Two checks on automatic tracing settings. One adds an AutotraceCrossprocessDownstreamGuidClamp
 * to a ConfigurationManager built over properties that hold 40 for its key, then reads the static
 * fValue back. The other loads HighPerformanceIntelligentFilter's class while the shim is forced
 * by debug_forceAgentNotAvailable(true). It then expects the instance's error snapshot throttle
 * state to be 5.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import org.junit.Test;

/**
 * The automatic tracing settings as the agent's configuration gives them, and the filter that
 * throttles traces and error snapshots when its class loads before the agent is up.
 */
public class IntelligentTracingTest {

	@Test
	public void theDownstreamGuidClampIsReadFromTheAgentProperties() {
		IndexedProperties props = new IndexedProperties();
		// The property is set before the manager is built, and adding the clamp is the only step
		// between this line and reading fValue.
		props.setProperty("introscope.agent.deep.automatic.trace.crossprocess.downstream.guid.clamp", "40");
		// Feedback at SeverityLevel.OFF keeps configuration messages out of the test output; the
		// localizer is given an empty list of bundle names.
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.OFF);
		IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(), new String[0]);
		new ConfigurationManager(feedback, localizer, props).add(new AutotraceCrossprocessDownstreamGuidClamp(
				DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClamp,
				DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClampDefault, feedback, new Module("test"), localizer));
		assertEquals(40, AutotraceCrossprocessDownstreamGuidClamp.fValue);
	}

	@Test
	public void theFilterLoadedBeforeTheAgentIsUpDoesNotThrottleErrorSnapshots() throws Exception {
		AgentShim shim = (AgentShim) AgentShim.getAgentShim();
		shim.debug_forceAgentNotAvailable(true);
		try {
			// Class.forName runs the filter's static initialization here, inside the forced
			// window, unless an earlier test in the same JVM has already loaded the class.
			Class.forName(HighPerformanceIntelligentFilter.class.getName());
		} finally {
			// Reset in finally so the forced state cannot leak into later tests that share the
			// shim.
			shim.debug_forceAgentNotAvailable(false);
		}
		assertEquals(5, HighPerformanceIntelligentFilter.getInstance().getErrorSnapshotThrottleState());
	}
}
