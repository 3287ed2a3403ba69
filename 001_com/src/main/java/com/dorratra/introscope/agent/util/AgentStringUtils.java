package com.dorratra.introscope.agent.util;

import com.dorratra.util.StringUtils;

public class AgentStringUtils {

	private AgentStringUtils() {}
	
	/**
	 * Splits the string at i = String.indexOf(c).  If the input string is null,
	 * the only element is null.  Empty strings can be returned.
	 * 
	 */
	public static String[] splitOnIndexOf(String s, char c) {
		if ( s == null ) {
			// Returns a one-element array containing null, never a null array.
			return new String[] {s};
		}
		int i = s.indexOf(c);
		return splitOnIndex(s, i);
	}
	/**
	 * Splits the string at i = String.lastIndexOf(c).  If the input string is null,
	 * the only element is null.  Empty strings can be returned.
	 * 
	 */
	public static String[] splitOnLastIndexOf(String s, char c) {
		if ( s == null ) {
			return new String[] {s};
		}
		int i = s.lastIndexOf(c);
		return splitOnIndex(s, i);
	}
	/**
	 * Splits the string at index i, dropping the character at i.  If the input
	 * string is null or i is out of range, the string is returned unsplit.
	 * Empty strings can be returned.
	 * 
	 */
	public static String[] splitOnIndex(String s, int i) {
		if (s != null && i >= 0 && i < s.length()) {
			// splitOnIndexOf("a=b=c", '=') gives {"a","b=c"}, and splitOnLastIndexOf gives
			// {"a=b","c"}. "a=" gives {"a",""}. With no match, the index is -1 and the whole
			// string comes back as one element.
			return new String[] {s.substring(0, i),s.substring(i + 1)};
		} else {
			return new String[] {s};
		}
	}
	
	/**
	 *  Given an input string remove trailing spaces from the string.
	 *  Also Replace ':' with '_' and '|' with '_'.  I.e. turn the string
	 *  into a valid segment string.
	 * @param inString is the String to validate
	 */
	public static String convertToValidSegmentString(String inString) {
		// validate input, replace separators and tear off spaces
		if (inString != null && inString.trim().length() != 0 ) {
			// "a:b|c  " becomes "a_b_c". Leading spaces are kept, and blank or null input returns
			// null.
			inString = StringUtils.removeTrailingSpaces(inString.replace(':', '_').replace('|', '_'));
			return inString;
		}
		else
			return null;
	}
}
