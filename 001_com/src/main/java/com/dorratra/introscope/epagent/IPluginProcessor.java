package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorder;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalMetricTypeException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Connects plugins and servers to the agent. The network server passes each non-blank, trimmed
 * line to parseResults() with a host of the form "Client at <socket>".
 * EPAgent.registerXMLDataHandler() casts the configured processor to EPAPluginProcessor, so that
 * is the class it expects to find.
 */
public interface IPluginProcessor
{
	/**
	 * Parse data fed into an EPAgent.
	 * @param host A description of where the data came from.
	 * @param data The data.
	 * @return The result of parsing the data.
	 */
	public Object parseResults( String host, String data );

	/**
	 * Find an existing {@link DataRecorder} or create a new one if we haven't already created one for this object.
	 * @param metricName      the metric being recorded.
	 * @param expectedType    the type expected (in particular if we don't have previously seen this name)
	 * @return the metric DataRecorder
	 * @throws IllegalMetricNameException   if the metricName contains incorrect characters
	 * @throws IllegalMetricTypeException   if the metric is recorded as the wrong type (previously seen) 
	 */
	public DataRecorder findOrCreateMetric( String metricName, String expectedType ) 
				throws IllegalMetricNameException, IllegalMetricTypeException;

	/**
	 * Get the properties object.
	 * @return The properties object.
	 */
	public IndexedProperties getProperties();

	/**
	 * Get the feedback channel to use.
	 * @return The feedback channel to use.
	 */
	public IModuleFeedbackChannel getFeedback();

	/**
	 * Get the localizer to use.
	 * @return The localizer to use.
	 */
	public IStringLocalizer getLocalizer();

	/**
	 * Get the config.
	 * @return The config.
	 */
	public EPAConfig getConfig();

}
