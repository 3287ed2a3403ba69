package com.dorratra.introscope.agent.bizdef.operations;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Base of the operations that match names or values against a regular expression of a business
 * definition. Compiled patterns are cached per thread, so the cache needs no locking.
 */
public abstract class AbstractRegexOperation
{
	/**
	 * Values longer than this are not matched: a 10000-character value is, one of 10001 is not.
	 */
	private static final int kMaxParamValueSize = 10000;

	private static final ThreadLocal	sPatterns	=
          new ThreadLocal ()
          {
            protected Object initialValue()
            {
              return new HashMap();
            }
          };

	/**
	 * @return the compiled pattern, or null when the expression is not valid
	 */
	protected Pattern getPattern (String patternValue)
	{
		if (patternValue == null)
			return null;

		Map map			= (Map) sPatterns.get();
		Pattern pattern	= (Pattern) map.get(patternValue);

		if (pattern == null)
		{
			try
			{
				pattern = Pattern.compile(patternValue);
			}
			catch (PatternSyntaxException e)
			{
				return null;
			}
			map.put(patternValue, pattern);
		}
		return pattern;
	}

	/**
	 * @return a matcher of the pattern over the value, or null when the expression is not valid
	 */
	protected Matcher getMatcher (String patternValue, String value)
	{
		Pattern pattern = getPattern(patternValue);
		if (pattern == null || value == null)
			return null;
		return pattern.matcher(value);
	}

	protected boolean paramValueExceedSize (String value)
	{
		return value != null && value.length() > kMaxParamValueSize;
	}
}
