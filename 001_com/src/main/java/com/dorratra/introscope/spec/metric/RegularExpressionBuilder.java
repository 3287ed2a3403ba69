package com.dorratra.introscope.spec.metric;

/**
 * Builds the regular expressions (java.util.regex syntax) that specifiers match metric, agent and
 * domain names with. In a name, '|' separates the segments and ':' the attribute; neither is legal
 * inside a segment.
 */
public final class RegularExpressionBuilder
{
	private static final String kRegexMetaCharacters = "\\^$.|?*+()[]{}"; //$NON-NLS-1$

	private final StringBuilder fExpression;

	public RegularExpressionBuilder()
	{
		fExpression = new StringBuilder();
	}

	/**
	 * @param expression the expression to start with (taken as it is)
	 */
	public RegularExpressionBuilder(String expression)
	{
		fExpression = new StringBuilder(expression);
	}

	/**
	 * Appends an expression as it is.
	 */
	public void append(String expression)
	{
		fExpression.append(expression);
	}

	/**
	 * Appends plain text, escaped so that it matches only itself.
	 */
	public void appendConvertingEscapeSequences(String clearText)
	{
		fExpression.append(convertClearTextToRegExp(clearText));
	}

	/**
	 * Appends zero or more repetitions of the given expression.
	 */
	public void appendKleeneClosure(String expression)
	{
		fExpression.append('(').append(expression).append(")*"); //$NON-NLS-1$
	}

	/**
	 * Appends the separator of the segments of a name ('|').
	 */
	public void appendSegmentSeparator()
	{
		fExpression.append("\\|"); //$NON-NLS-1$
	}

	/**
	 * Appends the separator of a metric's path and attribute (':').
	 */
	public void appendMetricSeparator()
	{
		fExpression.append(':');
	}

	public String toString()
	{
		return fExpression.toString();
	}

	/**
	 * The plain text with every regular expression meta character escaped by a backslash.
	 */
	public static String convertClearTextToRegExp(String clearText)
	{
		StringBuilder result = new StringBuilder(clearText.length() + 8);
		for (int i = 0; i < clearText.length(); i++)
		{
			char c = clearText.charAt(i);
			if (kRegexMetaCharacters.indexOf(c) >= 0)
			{
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * An expression that matches any one of the given expressions.
	 */
	public static RegularExpressionBuilder or(String... expressions)
	{
		if (expressions.length == 0)
		{
			return new RegularExpressionBuilder(getMatchNone());
		}
		RegularExpressionBuilder result = new RegularExpressionBuilder("("); //$NON-NLS-1$
		for (int i = 0; i < expressions.length; i++)
		{
			if (i > 0)
			{
				result.append("|"); //$NON-NLS-1$
			}
			result.append(expressions[i]);
		}
		result.append(")"); //$NON-NLS-1$
		return result;
	}

	/**
	 * Matches every string.
	 */
	public static String getMatchAny()
	{
		return ".*"; //$NON-NLS-1$
	}

	/**
	 * Matches no string at all.
	 */
	public static String getMatchNone()
	{
		return "[^\\s\\S]"; //$NON-NLS-1$
	}

	/**
	 * One character that is legal inside a segment: any but the separators '|' and ':'.
	 */
	public static String getAllLegalCharactersExpression()
	{
		return "[^|:]"; //$NON-NLS-1$
	}

	/**
	 * One legal character or the segment separator '|' (a path of several segments).
	 */
	public static String getAllLegalCharactersWithSegmentSeparatorExpression()
	{
		return "[^:]"; //$NON-NLS-1$
	}

	/**
	 * One legal character or the metric separator ':' (within one segment of a path).
	 */
	public static String getAllLegalCharactersWithMetricSeparatorExpression()
	{
		return "[^|]"; //$NON-NLS-1$
	}
}
