/*
 * Holds one metric external ID definition as read from JSON by Gson: an extension type, a metric
 * path regex, a list of external IDs, and two string maps taken from the keys "static" and
 * "dynamic". The class has no setters, so its values come from deserialization and are read
 * through the getters. Equality and hashing look only at the regex and the ID list, so two
 * definitions that differ only in type or attribute maps count as equal.
 */
package com.dorratra.introscope.agent.externalId.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Class that represents Metric External ID definition
 *
 */

public class MetricExternalIdDefinition {

	@SerializedName("metricExtensionType")
	@Expose
	private String metricExtensionType;
	
	@SerializedName("metricPathRegex")
	@Expose
	private String metricPathRegex;
	
	@SerializedName("externalIds")
	@Expose
	private List<String> externalIds;
	
	@SerializedName("static")
	@Expose
	private Map<String,String> staticAttributes;
	
	@SerializedName("dynamic")
	@Expose
	private Map<String,String> dynamicAttributes;

	public String getMetricPathRegex() {
		return metricPathRegex;
	}

	public List<String> getExternalIds() {
		return externalIds;
	}
	
	public String getMetricExtensionType() {
		return metricExtensionType;
	}
	
	public Map<String, String> getStaticAttributes() {
		return staticAttributes;
	}

	public Map<String, String> getDynamicAttributes() {
		return dynamicAttributes;
	}

	/**
	 * Uses the same two fields as equals, which keeps equal objects at equal hash codes; a null
	 * field adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((metricPathRegex == null) ? 0 : metricPathRegex.hashCode());
		result = prime * result + ((externalIds == null) ? 0 : externalIds.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetricExternalIdDefinition other = (MetricExternalIdDefinition) obj;
		// A null field matches only another null; otherwise String and List equals compare by
		// value.
		if (metricPathRegex == null) {
			if (other.metricPathRegex != null)
				return false;
		} else if (!metricPathRegex.equals(other.metricPathRegex))
			return false;
		if (externalIds == null) {
			if (other.externalIds != null)
				return false;
		} else if (!externalIds.equals(other.externalIds))
			return false;
		return true;
	}

}
