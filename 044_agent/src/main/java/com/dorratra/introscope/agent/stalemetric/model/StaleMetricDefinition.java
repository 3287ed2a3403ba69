/*
 * Holds one stale metric rule as read from JSON by Gson, together with the operator, compare value
 * and compiled pattern derived from it. Gson uses the implicit no-argument constructor, so the
 * field initializers act as defaults for keys the file leaves out. updateOperatorAndValue then
 * splits staleMetricValueExpr into an operator and a number, and turns staleMetricRegex into a
 * compiled Pattern. Equality and hashing depend only on extensionName, staleMetricRegex and
 * staleMetricValueExpr.
 */
package com.dorratra.introscope.agent.stalemetric.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Model object to represent Stale Metric Json
 * 
 *
 */
public class StaleMetricDefinition {
	@SerializedName("extensionName")
	@Expose
	private String extensionName;
	@SerializedName("rootMetricNodeName")
	@Expose
	private String rootMetricNodeName;
	@SerializedName("staleMetricRegex") // '*' is treated as a wild card
	@Expose
	private String staleMetricRegex;
	@SerializedName("staleMetricValueExpr")
	@Expose
	private String staleMetricValueExpr;
	@SerializedName("metricPathAdjustmentRequired")
	@Expose
	private boolean metricPathAdjustmentRequired = true;
	@SerializedName("removeNodeLevelMetrics")
	@Expose
	private boolean removeNodeLevelMetrics = false;
	@SerializedName("removeNodeLevelMetricsDelimiter")
	@Expose
	private String removeNodeLevelMetricsDelimiter;
	@SerializedName("removeStaleMetricswithACC")
	@Expose
	private boolean removeStaleMetricswithACC = false;
	@SerializedName("timeSlices")
	@Expose
	private long timeSlices;
	@SerializedName("listOfStaleMetrics")
	@Expose
	private List<String> listOfStaleMetrics;
	/**
	 * Defaults to 15. ApmStaleMetricService registers a definition only when this is above zero.
	 */
	@SerializedName("pollIntervalInSecs")
	@Expose
	private long pollIntervalInSecs = 15;
	/**
	 * Defaults to 3 and, like pollIntervalInSecs, must be above zero for the definition to be
	 * registered.
	 */
	@SerializedName("expiryAfterNumOfPoll")
	@Expose
	private long expiryAfterNumOfPoll = 3;
	/**
	 * Defaults to 0. Unlike the two fields above, it is not checked before registration.
	 */
	@SerializedName("deleteAfterNumOfPoll")
	@Expose
	private long deleteAfterNumOfPoll = 0;
	/**
	 * These three fields are derived values that updateOperatorAndValue sets; they stay null until
	 * it runs.
	 */
	private String operator;
	private String compareValue;
	private Pattern staleMetricRegexPattern;

	/**
	 * @return the extensionName
	 */
	public String getExtensionName() {
		return extensionName;
	}

	/**
	 * @param extensionName the extensionName to set
	 */
	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
	
	public String getRootMetricNodeName() {
		return rootMetricNodeName;
	}

	public void setRooMetrictNodeName(String rootMetricNodeName) {
		this.rootMetricNodeName = rootMetricNodeName;
	}

	/**
	 * @return the staleMetricRegex
	 */
	public String getStaleMetricRegex() {
		return staleMetricRegex;
	}

	/**
	 * @return the removeNodeLevelMetrics
	 */
	public boolean getRemoveNodeLevelMetrics() {
		return removeNodeLevelMetrics;
	}

	/**
	 * @param removeNodeLevelMetrics the removeNodeLevelMetrics to set
	 */
	public void setRemoveNodeLevelMetrics(boolean removeNodeLevelMetrics) {
		this.removeNodeLevelMetrics = removeNodeLevelMetrics;
	}

	/**
	 * @return the removeNodeLevelMetricsDelimiter
	 */
	public String getRemoveNodeLevelMetricsDelimiter() {
		return removeNodeLevelMetricsDelimiter;
	}

	/**
	 * @param removeNodeLevelMetricsDelimiter the removeNodeLevelMetricsDelimiter to set
	 */
	public void setRemoveNodeLevelMetricsDelimiter(String removeNodeLevelMetricsDelimiter) {
		this.removeNodeLevelMetricsDelimiter = removeNodeLevelMetricsDelimiter;
	}

	/**
	 * @return the removeStaleMetricswithACC
	 */
	public boolean getRemoveStaleMetricswithACC() {
		return removeStaleMetricswithACC;
	}

	/**
	 * @param removeStaleMetricswithACC the removeStaleMetricswithACC to set
	 */
	public void setRemoveStaleMetricswithACC(boolean removeStaleMetricswithACC) {
		this.removeStaleMetricswithACC = removeStaleMetricswithACC;
	}

	/**
	 * @return the timeSlices
	 */
	public long gettimeSlices() {
		return timeSlices;
	}

	/**
	 * @param timeSlices the timeSlices to set
	 */
	public void settimeSlices(long timeSlices) {
		this.timeSlices = timeSlices;
	}

	/**
	 * @param staleMetricRegex the staleMetricRegex to set
	 */
	public void setStaleMetricRegex(String staleMetricRegex) {
		this.staleMetricRegex = staleMetricRegex;
	}

	/**
	 * @return the staleMetricValueExpr
	 */
	public String getStaleMetricValueExpr() {
		return staleMetricValueExpr;
	}

	/**
	 * @param staleMetricValueExpr the staleMetricValueExpr to set
	 */
	public void setStaleMetricValueExpr(String staleMetricValueExpr) {
		this.staleMetricValueExpr = staleMetricValueExpr;
	}

	/**
	 * @return the metricPathAdjustmentRequired
	 */
	public boolean isMetricPathAdjustmentRequired() {
		return metricPathAdjustmentRequired;
	}

	/**
	 * @param metricPathAdjustmentRequired the metricPathAdjustmentRequired to set
	 */
	public void setMetricPathAdjustmentRequired(boolean metricPathAdjustmentRequired) {
		this.metricPathAdjustmentRequired = metricPathAdjustmentRequired;
	}

	/**
	 * @return the listOfStaleMetrics
	 */
	public List<String> getListOfStaleMetrics() {
		return listOfStaleMetrics;
	}

	/**
	 * @param listOfStaleMetrics the listOfStaleMetrics to set
	 */
	public void setListOfStaleMetrics(List<String> listOfStaleMetrics) {
		this.listOfStaleMetrics = listOfStaleMetrics;
	}

	/**
	 * @return the pollIntervalInSecs
	 */
	public long getPollIntervalInSecs() {
		return pollIntervalInSecs;
	}

	/**
	 * @param pollIntervalInSecs the pollIntervalInSecs to set
	 */
	public void setPollIntervalInSecs(long pollIntervalInSecs) {
		this.pollIntervalInSecs = pollIntervalInSecs;
	}

	/**
	 * @return the expiryAfterNumOfPoll
	 */
	public long getExpiryAfterNumOfPoll() {
		return expiryAfterNumOfPoll;
	}

	/**
	 * @param expiryAfterNumOfPoll the expiryAfterNumOfPoll to set
	 */
	public void setExpiryAfterNumOfPoll(long expiryAfterNumOfPoll) {
		this.expiryAfterNumOfPoll = expiryAfterNumOfPoll;
	}

	/**
	 * @return the deleteAfterNumOfPoll
	 */
	public long getDeleteAfterNumOfPoll() {
		return deleteAfterNumOfPoll;
	}

	/**
	 * @param deleteAfterNumOfPoll the deleteAfterNumOfPoll to set
	 */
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
	
	/**
	 * Splits staleMetricValueExpr at its first run of digits and compiles staleMetricRegex. Both
	 * staleMetricRegex and staleMetricValueExpr must be non-null. The method rewrites
	 * staleMetricRegex in place, so it should run once per definition: a second run would treat
	 * the '*' inside the inserted ".*?" as another wildcard.
	 */
	public void updateOperatorAndValue() {
		// Deletes the first digit run and any later runs. With "> 10", the lazy group keeps "> "
		// and drops "10", leaving ">" after the trim.
		operator = staleMetricValueExpr.replaceAll("(.*?)\\d+", "$1");
		// A bare number such as "0" leaves nothing before its digits, so the operator falls back
		// to "==".
		if(operator==null || operator.isEmpty()) {
			operator = "==";
		} else {
			operator = operator.trim();
		}
		// Keeps only the last run of digits: "> 10" gives "10". An expression with no digits is
		// not matched, so both the operator and the compare value end up as the whole trimmed
		// expression.
		compareValue = staleMetricValueExpr.replaceAll(".*?(\\d+)", "$1");
		if(compareValue!=null) {
			compareValue = compareValue.trim();
		}

		// Only '*' and '|' are rewritten, so other regex characters such as '.' keep their regex
		// meaning. For example, "Backends|DB*" becomes "Backends\|DB.*?".
		staleMetricRegex = staleMetricRegex.replaceAll("\\*",".*?");
		staleMetricRegex = staleMetricRegex.replaceAll("\\|", "\\\\|"); // match '|' literally instead of as regex alternation
		// A pattern that does not compile throws PatternSyntaxException here, and
		// registerStaleMetrics catches it and skips the definition.
		staleMetricRegexPattern = Pattern.compile(staleMetricRegex);
	}

	/**
	 * Uses the same three fields as equals, which keeps the two consistent. Because
	 * updateOperatorAndValue rewrites staleMetricRegex, the hash changes across that call, so a
	 * definition should not sit in a hashed collection while the call runs.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((extensionName == null) ? 0 : extensionName.hashCode());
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
		// Requires exactly the same runtime class, so an instance of a subclass never equals a
		// plain StaleMetricDefinition.
		if (getClass() != obj.getClass())
			return false;
		StaleMetricDefinition other = (StaleMetricDefinition) obj;
		// Two null names count as equal; the same null-aware test is repeated below for the regex
		// and the value expression.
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
