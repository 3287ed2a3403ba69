/*
 * Mutable value object pairing a formatted URL string with an optional character encoding name;
 * the shared kNotMatched instance holds null in both fields.
 */
package com.dorratra.introscope.agent.urlgroup;

/**
 * Represents result of the top-level platform-specific URL matching before the
 * platform-independent regexp-based computation begins.
 */
public class URLMatchResult {
	private String formatted;
	private String charEncoding;

	public static final URLMatchResult kNotMatched = new URLMatchResult(null, null);

	/**
	 * Leaves charEncoding null, so callers must allow for a missing encoding.
	 */
	public URLMatchResult(String formatted) {
		this(formatted, null);
	}
	
	public URLMatchResult(String formatted, String charEncoding) {
		this.formatted = formatted;
		this.charEncoding = charEncoding;
	}

	public String getFormatted() {
		return formatted;
	}

	public void setFormatted(String formatted) {
		this.formatted = formatted;
	}

	public String getCharEncoding() {
		return charEncoding;
	}

	public void setCharEncoding(String charEncoding) {
		this.charEncoding = charEncoding;
	}
}
