package com.dorratra.introscope.agent.trace.intelligent;

import static org.junit.Assert.assertEquals;

import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import org.junit.Test;

/**
 * The automatic tracing settings as the agent's configuration gives them.
 */
public class IntelligentTracingTest {

	@Test
	public void theDownstreamGuidClampIsReadFromTheAgentProperties() {
		IndexedProperties props = new IndexedProperties();
		props.setProperty("introscope.agent.deep.automatic.trace.crossprocess.downstream.guid.clamp", "40");
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.OFF);
		IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(feedback, getClass().getClassLoader(), new String[0]);
		new ConfigurationManager(feedback, localizer, props).add(new AutotraceCrossprocessDownstreamGuidClamp(
				DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClamp,
				DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClampDefault, feedback, new Module("test"), localizer));
		assertEquals(40, AutotraceCrossprocessDownstreamGuidClamp.fValue);
	}

}
