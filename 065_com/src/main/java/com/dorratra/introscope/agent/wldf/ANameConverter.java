/*
 * Base for MBean name converters, holding the metric prefix, the separator characters and helpers
 * that swap unwanted characters for '_'.
 */
package com.dorratra.introscope.agent.wldf;

public abstract class ANameConverter implements IMBeanNameConverter {
	public static final String  kWLDFMetricNamePrefix          = "WLDF|";
	public static final char    kSafeReplacementChar           = '_';
	public static final char    kKeyValueSeparatorChar         = '=';

	protected final String strip(String s) {
		return s.replace('|', kSafeReplacementChar).replace(':', kSafeReplacementChar);
	}
	
	/**
	 * Walks back from the end and stops at the first non-whitespace character, so "Pool \t"
	 * becomes "Pool__" while inner spaces stay; an empty buffer is left as is.
	 */
	static final void replaceTrailingWhitespace(StringBuffer sb) {
		for (int indexOfInterest = sb.length() - 1;
		     indexOfInterest >= 0  &&  Character.isWhitespace(sb.charAt(indexOfInterest));
		     indexOfInterest--) {
			sb.setCharAt(indexOfInterest, kSafeReplacementChar);
		}
	}
	
}
