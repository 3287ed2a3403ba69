package com.ca.agent.extensions.dbmon.schema;

import java.util.List;

/**
 * One part of a metric name in the schema JSON: literal text, or a JSON path into the result set
 * whose values may be renamed through the parallel from/to lists.
 */
public class DBMonMetricPath {

	private String name;
	private List<String> from;
	private List<String> to;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getFrom() {
		return from;
	}

	public void setFrom(List<String> from) {
		this.from = from;
	}

	public List<String> getTo() {
		return to;
	}

	public void setTo(List<String> to) {
		this.to = to;
	}

	/**
	 * Whether this part is a JSON path ("$." ...) rather than literal text.
	 */
	public boolean containsJsonPath() {
		return name != null && name.contains("$.");
	}
}
