/*
 * Wraps the top-level JSON object so that Gson can deserialize its "metricExternalIdDefinitions"
 * array into the list. If that key is absent the list stays null, so callers must check for null
 * before iterating.
 */
package com.dorratra.introscope.agent.externalId.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class that provides list of Metric External Id definition   	
 *
 */

public class MetricExternalIdDefinitions {

	@SerializedName("metricExternalIdDefinitions")
	@Expose
	private List<MetricExternalIdDefinition> metricExternalIdDefinitionList = null;

	public List<MetricExternalIdDefinition> getMetricExternalIdDefinitionList() {
		return metricExternalIdDefinitionList;
	}

	public void setMetricExternalIdDefinitionList(List<MetricExternalIdDefinition> metricExternalIdDefinitionList) {
		this.metricExternalIdDefinitionList = metricExternalIdDefinitionList;
	}	
}
