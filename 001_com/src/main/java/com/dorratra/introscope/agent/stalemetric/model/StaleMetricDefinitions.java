/*
 * Wraps the top-level JSON object whose staleMetricDefinitions array Gson maps to a list of
 * StaleMetricDefinition entries.
 */
package com.dorratra.introscope.agent.stalemetric.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StaleMetricDefinitions {

@SerializedName("staleMetricDefinitions")
@Expose
private List<StaleMetricDefinition> staleMetricDefinitionList = null;

public List<StaleMetricDefinition> getStaleMetricDefinitionList() {
	return staleMetricDefinitionList;
}

public void setStaleMetricDefinitionList(List<StaleMetricDefinition> staleMetricDefinitionList) {
	this.staleMetricDefinitionList = staleMetricDefinitionList;
}

}
