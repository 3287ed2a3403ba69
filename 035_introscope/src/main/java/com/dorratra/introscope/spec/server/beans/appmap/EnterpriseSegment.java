package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;

public class EnterpriseSegment implements ISegment {
	private String segmentStr;
		
	/**
	 * Instances come only from the static factories, which all store a regex string.
	 */
	private EnterpriseSegment(String segment) {
		this.segmentStr = segment;
	}

	/**
	 * @return A regular expression which matches any string of characters.
	 * @see RegularExpressionBuilder#getMatchAny()
	 */
	public static ISegment matchAny() {
		return new EnterpriseSegment(RegularExpressionBuilder.getMatchAny());
	}

	/**
	 * @param suffix
	 *            a string which should follow any text.
	 * @return A regular expression which matches any string of characters which
	 *         end with the suffix.
	 * @see RegularExpressionBuilder#convertClearTextToRegExp(String)
	 */
	public static ISegment endsWith(String suffix) {
		// Regex: any run of the legal-character expression, then the literal suffix.
		RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder(getAllLegalCharactersWithNoSegmentSeparatorExpression());
		regexBuilder.append(RegularExpressionBuilder.convertClearTextToRegExp(suffix));
		return new EnterpriseSegment(regexBuilder.toString());
	}

	/**
	 * @param prefix
	 *            a string which should precede any text.
	 * @return A regular expression which matches any string of characters which
	 *         start with the prefix.
	 * @see RegularExpressionBuilder#convertClearTextToRegExp(String)
	 */
	public static ISegment startsWith(String prefix) {
		// The closure may match nothing, so startsWith("Orders") also matches exactly "Orders".
		RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder(RegularExpressionBuilder.convertClearTextToRegExp(prefix));
		regexBuilder.append(getAllLegalCharactersWithNoSegmentSeparatorExpression());
		return new EnterpriseSegment(regexBuilder.toString());
	}
	
	/**
	 * @param segment
	 * @return A regular expression which matches the segment text literally.
	 * @see RegularExpressionBuilder#convertClearTextToRegExp(String)
	 */
	public static ISegment matchExact(String segment) {
		return new EnterpriseSegment(RegularExpressionBuilder.convertClearTextToRegExp(segment));
	}
	
	/**
	 * @param args
	 * @see RegularExpressionBuilder#or(String...)
	 */
	public static ISegment or(String... args) {
	    final String regEx = RegularExpressionBuilder.or(args).toString();
		return new EnterpriseSegment(regEx);
	}

	/**
	 * @see ISegment#getSegmentRegex()
	 */
	@Override
	public String getSegmentRegex() {
		return segmentStr;
	}
	
	/**
	 * @return a Kleene closure over the legal metric characters expression
	 */
	public static String getAllLegalCharactersWithNoSegmentSeparatorExpression() {
		// Zero or more repetitions of the expression from
		// getAllLegalCharactersWithMetricSeparatorExpression.
		RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder();
		regexBuilder.appendKleeneClosure(RegularExpressionBuilder.getAllLegalCharactersWithMetricSeparatorExpression());
		return regexBuilder.toString();
	}

}
