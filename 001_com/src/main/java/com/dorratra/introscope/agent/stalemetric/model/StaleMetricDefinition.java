/*
 * Describes one stale-metric rule read from JSON through Gson: which metrics it covers, the value
 * expression that marks them stale, and poll counts. Deserialization fills the exposed fields.
 * After that, updateOperatorAndValue must run once to derive the operator, the compare value and
 * the compiled pattern; until then their getters return null. Equality and hashing use only the
 * extension name, the regex and the value expression.
 */
package com.dorratra.introscope.agent.stalemetric.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.regex.Pattern;

public class StaleMetricDefinition {
	@SerializedName("extensionName")
	@Expose
	private String extensionName;
	@SerializedName("rootMetricNodeName")
	@Expose
	private String rootMetricNodeName = null;
	@SerializedName("staleMetricRegex")
	@Expose
	private String staleMetricRegex;
	@SerializedName("staleMetricValueExpr")
	@Expose
	private String staleMetricValueExpr;
	@SerializedName("listOfStaleMetrics")
	@Expose
	private List<String> listOfStaleMetrics = null;
	@SerializedName("pollIntervalInSecs")
	@Expose
	private long pollIntervalInSecs = 15L;
	@SerializedName("expiryAfterNumOfPoll")
	@Expose
	private long expiryAfterNumOfPoll = 3;
	@SerializedName("deleteAfterNumOfPoll")
	@Expose
	private long deleteAfterNumOfPoll = 0;

	/**
	 * These three fields have no Gson annotations and are set only by updateOperatorAndValue.
	 */
	private String operator;
	private String compareValue;
	private Pattern staleMetricRegexPattern;
	
	public String getExtensionName() {
		return extensionName;
	}
	
	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
	
	public String getRootMetricNodeName() {
		return rootMetricNodeName;
	}
	
	public void setRooMetrictNodeName(String rootMetricNodeName) {
		this.rootMetricNodeName = rootMetricNodeName;
	}
	
	public String getStaleMetricRegex() {
		return staleMetricRegex;
	}
	
	public void setStaleMetricRegex(String staleMetricRegex) {
		this.staleMetricRegex = staleMetricRegex;
	}
	
	public String getStaleMetricValueExpr() {
		return staleMetricValueExpr;
	}
	
	public void setStaleMetricValueExpr(String staleMetricValueExpr) {
		this.staleMetricValueExpr = staleMetricValueExpr;
	}
	
	public List<String> getListOfStaleMetrics() {
		return listOfStaleMetrics;
	}
	
	public void setListOfStaleMetrics(List<String> listOfStaleMetrics) {
		this.listOfStaleMetrics = listOfStaleMetrics;
	}
	
	public long getPollIntervalInSecs() {
		return pollIntervalInSecs;
	}
	
	public void setPollIntervalInSecs(long pollIntervalInSecs) {
		this.pollIntervalInSecs = pollIntervalInSecs;
	}
	
	public long getExpiryAfterNumOfPoll() {
		return expiryAfterNumOfPoll;
	}
	
	public void setExpiryAfterNumOfPoll(long expiryAfterNumOfPoll) {
		this.expiryAfterNumOfPoll = expiryAfterNumOfPoll;
	}
	
	public long getDeleteAfterNumOfPoll() {
		return deleteAfterNumOfPoll;
	}
	
	public void setDeleteAfterNumOfPoll(long deleteAfterNumOfPoll) {
		this.deleteAfterNumOfPoll = deleteAfterNumOfPoll;
	}

	public String getOperator() {
		return operator;
	}

	public String getCompareValue() {
		return compareValue;
	}
	
	public Pattern getStaleMetricRegexPattern() {
		return staleMetricRegexPattern;
	}
	
	public void updateOperatorAndValue() {
		// Each run of digits and its prefix is replaced by the prefix alone. So ">= 10" becomes
		// ">= " and then ">=", while a bare "10" leaves an empty string and falls back to "==".
		// staleMetricValueExpr must be non-null, or this call throws a NullPointerException.
		this.operator = staleMetricValueExpr.replaceAll("(.*?)\\d+", "$1");
		if (this.operator != null && !this.operator.isEmpty())
			this.operator = this.operator.trim();
		else
			this.operator = "==";
		
		// Each match keeps only its digits, so ">= 10" yields "10". An expression with no digits
		// at all is kept unchanged.
		this.compareValue = staleMetricValueExpr.replaceAll(".*?(\\d+)", "$1");
		if (this.compareValue != null)
			this.compareValue = this.compareValue.trim();
		
		// Turns each * wildcard into a lazy .*? and escapes each | as a literal, so Server|*|CPU
		// compiles as Server\|.*?\|CPU; other regex characters pass through. The field itself is
		// overwritten, so a second call would convert the already converted text again.
		staleMetricRegex = staleMetricRegex.replaceAll("\\*", ".*?");
		staleMetricRegex = staleMetricRegex.replaceAll("\\|", "\\\\|");
		
		staleMetricRegexPattern = Pattern.compile(staleMetricRegex);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((extensionName == null) ? 0 : extensionName.hashCode());
		// Because updateOperatorAndValue rewrites staleMetricRegex in place, an instance's hash
		// and equality differ before and after that call.
		result = prime * result + ((staleMetricRegex == null) ? 0 : staleMetricRegex.hashCode());
		result = prime * result + ((staleMetricValueExpr == null) ? 0 : staleMetricValueExpr.hashCode());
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
		StaleMetricDefinition other = (StaleMetricDefinition) obj;
		if (extensionName == null) {
			if (other.extensionName != null)
				return false;
		} else if (!extensionName.equals(other.extensionName))
			return false;
		if (staleMetricRegex == null) {
			if (other.staleMetricRegex != null)
				return false;
		} else if (!staleMetricRegex.equals(other.staleMetricRegex))
			return false;
		if (staleMetricValueExpr == null) {
			if (other.staleMetricValueExpr != null)
				return false;
		} else if (!staleMetricValueExpr.equals(other.staleMetricValueExpr))
			return false;
		return true;
	}
	
}
