/*
 * Declares a per-mode handler that applies OverheadSettings, reports and updates changeable
 * properties, and receives feedback and compiler-builder objects.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

public interface IOverheadHandler {

	public void controlOverhead(OverheadSettings settings);
	public void setCompilerSettingsBuilder(Object builder);	
	public Map<String, String> getChangeableProperties();
	public void updateProperties(IndexedProperties props);
	
	public void setFeedbackChannel(IModuleFeedbackChannel feedbackChannel);

}
