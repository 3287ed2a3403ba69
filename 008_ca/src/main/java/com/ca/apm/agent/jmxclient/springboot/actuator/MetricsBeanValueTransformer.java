/*
 * Pulls one number out of a metric operation reply. transform first checks whether the reply
 * text's tag section has grown past the last recorded length; if so, it stores the new length and
 * zeroes the shared beanCount. It then parses the text with Gson and returns the value of the
 * first measurement whose statistic matches statisticKey, or the first measurement when the key is
 * null. If that fails or yields nothing, retrieveValueFromRawData walks the reply as a Map, and
 * null means no number was found.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfiguration;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.google.gson.Gson;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.util.List;
import java.util.Map;

public class MetricsBeanValueTransformer<T> implements MetricValueTransformer<T, Number> {
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
	private String statisticKey = null;
	/**
	 * Length of the reply text from availableTags onwards; -1 disables the reset check, and
	 * otherwise the value only ever grows.
	 */
	private int latestTagContentLength = -1;
	private BeanConfiguration config;
	 

	public MetricsBeanValueTransformer(String statistic, int tagContentLength, BeanConfiguration config) {
		this.statisticKey = statistic;
		this.latestTagContentLength = tagContentLength;
		this.config = config;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Number transform(T value, Map info) {
		Number result = null;
		try {
			//reset bean counter
			String valueString = value.toString();
			// If availableTags is missing, substring throws and the catch falls through to the
			// raw-data path.
			int tagContentLength = valueString.substring(valueString.indexOf("availableTags")).length();
			// For example, if built with 180 and a reply's tag section is now 220 long, the field
			// becomes 220 and beanCount is cleared; a shorter section changes nothing.
			if(latestTagContentLength > -1 && tagContentLength > latestTagContentLength) {
				 //reset counter for all tags
				latestTagContentLength = tagContentLength;
				config.beanCount.set(0);
			}
			MetricValue mResult = new Gson().fromJson(value.toString(), MetricValue.class);
			for (StatisticValue statisticValue : mResult.getMeasurements()) {
				if (statisticKey != null && !statisticKey.equals(statisticValue.getStatistic())) {
					continue;
				}
				result = statisticValue.getValue();
				break;
			}
		} catch (Exception ex) {
		}
		// The raw path also runs when the matching statistic's value parsed as null.
		return result == null ? retrieveValueFromRawData(value) : result;
	}

	protected Number retrieveValueFromRawData(T value) {
		if (value instanceof Map) {
			Object measurements = ((Map) value).get("measurements");
			if (measurements instanceof List && !((List) measurements).isEmpty()) {
				for (Object measurement : (List<Object>) measurements) {
					if (measurement instanceof Map) {
						Object statistic = ((Map) measurement).get("statistic");
						if (statistic instanceof String && (statisticKey == null || statisticKey.equals((String)statistic))) {
							Object result = ((Map) measurement).get("value");
							if (result instanceof Number) {
								return (Number) result;
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean validate(Object value) {
		// Accepts only Map replies whose text contains value anywhere, including inside a key or
		// statistic name.
		return value instanceof Map && value.toString().contains("value");
	}

	public String getStatisticType() {
		return statisticKey;
	}

	public void setStatisticType(String statisticType) {
		this.statisticKey = statisticType;
	}

}
