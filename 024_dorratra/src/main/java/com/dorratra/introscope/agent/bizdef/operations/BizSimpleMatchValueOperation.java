/*
 * Tests a parameter value against a simple pattern in which '*' is the only wildcard. Patterns
 * without '*' are compared by plain string equality. Patterns that contain it are turned into
 * regular expressions through the pattern's escaped replaced form and matched against the whole
 * value. Compiled Pattern objects are cached per thread in sPatterns, keyed by the pattern string,
 * so each thread compiles a given expression once. The six-argument matches resolves the value
 * with BizNotEqualOperation.findValue and refuses values longer than 10000 characters; the
 * two-argument form has no size limit.
 */
package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tests for existence of value in the value array which the given name corresponds to in the parameter map.
 *
 */
public class BizSimpleMatchValueOperation implements IBizAction
{
	private final String 			fName = "SIMPLE_MATCH_VALUE_OPERATION";
	/**
	 * initialValue creates one HashMap per thread on first use, so the unsynchronized map is never
	 * shared between threads.
	 */
	private static ThreadLocal		sPatterns					= 
          new ThreadLocal () 
          {
            protected Object initialValue()
            {
              return new HashMap();
            }
          };
	private IBizOperationType		fType;

    /**
     * Swapping in a new ThreadLocal makes every thread start from an empty cache on its next
     * lookup.
     */
    private static void reinitializePatternMap() {
        sPatterns =
                new ThreadLocal()
                {
                    protected Object initialValue()
                    {
                        return new HashMap();
                    }
                };
    }
	public BizSimpleMatchValueOperation (IBizOperationType	type)
	{
		fType	= type;
	}
	
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitiveValue)
	{
		if (pattern == null || value == null)
			return false;
        String patternString = pattern.getPattern();
		String valueString = value;

		if (!caseSensitiveValue)
		{
			patternString = pattern.getLowercaseOnlyPattern();
			valueString = valueString.toLowerCase();
		}

		// Example: the pattern "abc" with the value "ABC" in case-insensitive mode compares "abc"
		// to "abc" and matches, and no regex is compiled.
		if (patternString.indexOf ("*") < 0)
		{
			if (valueString.equals (patternString))
				return true;
			else
				return false;
		}

		if (caseSensitiveValue)
			patternString = pattern.getReplacedEscapedPattern ();
		else
			patternString = pattern.getLowerCaseReplacedEscapedPattern();

		Pattern patternMatcher = getPattern (patternString);

		if (patternMatcher != null)
        {
            Matcher matcher = patternMatcher.matcher (valueString);
            return matcher.matches();
        }
		else
			return false;
	}

	public boolean matches (Object						parameter,
							BizDefEncapsulatedPattern 	name,
							BizDefEncapsulatedPattern 	pattern,
							CaseSensitiveMap 			parameterMap, 
							boolean 					caseSensitiveName,
							boolean 					caseSensitiveMode)
	{
		if (name == null || pattern == null || parameterMap == null)
			return false;
		String value = BizNotEqualOperation.findValue (parameter, name, parameterMap,
				caseSensitiveName, caseSensitiveMode);
		if (value == null)
			return false;

		if (paramValueExceedSize(value))
			return false;

		String patternString = null;
		// Testing the original pattern for '*' gives the same answer as testing the lowercase one,
		// since lowercasing leaves '*' unchanged.
		boolean useRegex = pattern.getPattern().indexOf ("*") >= 0;
		
		if (useRegex)
		{
			if (!caseSensitiveMode)
			{
				patternString = pattern.getLowerCaseReplacedEscapedPattern();
			} 
			else
			{
				patternString = pattern.getReplacedEscapedPattern ();
			}
		}
		else
		{
			if (!caseSensitiveMode)
				patternString = pattern.getLowercaseOnlyPattern();
			else
				patternString = pattern.getPattern();
		}
		
		if (!caseSensitiveMode)
			value = getLowercase(value);

		if (!useRegex)
		{
			if (value.equals (patternString))
				return true;
			else
				return false;			
		}
			
		Pattern patternMatcher = getPattern (patternString);

		if (patternMatcher != null)
        {
            Matcher matcher = patternMatcher.matcher (value);
            return matcher.matches();
        }
		else
			return false;
	}

    private String getLowercase(String value)
    {
        return value.toLowerCase();
    }


    public IBizOperationType getType ()
	{
		return fType;
	}
	
	// Compiled patterns are cached per thread
	private static Pattern getPattern(String patternValue)
	{
		// The cache is keyed by the exact pattern string, so the case-sensitive and lowercased
		// forms of one pattern are cached separately. Pattern.compile throws
		// PatternSyntaxException for an invalid expression, and nothing is cached in that case.
		Map map							= (HashMap)(sPatterns.get());
		Pattern pattern					= (Pattern)map.get(patternValue);

		if (pattern != null)
		{
			return pattern;
		}

		pattern 			= Pattern.compile(patternValue);
		map.put(patternValue, pattern);
		return pattern;
	}

	/**
	 * Puts a backslash before each character listed in requiresUnsupportedEscape, so "a.b" becomes
	 * "a\.b". '*' is not listed, so it stays unescaped.
	 */
	private static String escapeUnsupportedRegexChars (String clearText)
	{
		StringBuilder result = new StringBuilder();

		for (int x=0; x<clearText.length(); x++)
		{
			char currentChar = clearText.charAt (x);

			if (requiresUnsupportedEscape (currentChar))
				result.append ("\\");

			result.append(currentChar);
		}

		return result.toString();
	}

	private static boolean requiresUnsupportedEscape (char inputCharacter)
	{
		switch (inputCharacter)
		{
		case '$' :
		case '&' :
		case '(' :
		case ')' :
		case '+' :
		case '-' :
		case '.' :
		case '?' :
		case '[' :
		case ']' :
		case '\\' :
		case '^' :
		case '{' :
		case '|' :
		case '}' :
			return true;
		default :
			return false;
		}
	}

	/**
	 * Replaces every occurrence of pattern from left to right, resuming after each hit, so
	 * replace("a*b*", "*", ".*") gives "a.*b.*". A null source gives an empty string.
	 */
	private static String replace (String source, String pattern, String replace)
	{
		if (source != null)
		{
			int len = pattern.length();
			StringBuilder sb = new StringBuilder();
			int found = -1;
			int start = 0;

			while((found = source.indexOf(pattern, start)) != -1)
			{
				sb.append(source.substring(start, found));
				sb.append(replace);
				start = found + len;
			}

			sb.append(source.substring(start));

			return sb.toString();
		}
		else
		{
			return "";
		}
	}

    private static boolean paramValueExceedSize(String value)
    {
        // The limit is strict: a value of exactly 10000 characters is still tested, while one of
        // 10001 is rejected.
        if(value != null && value.length() > 10000)
        {
            return true;
        }
        return false;
    }
	public String toString()
	{
		return fName;
	}
	
	public boolean equals (Object other)
	{
		if (other == null)
			return false;
		
		return this.toString().equals (other.toString());
	}
	
	public int hashCode ()
	{
		return this.toString().hashCode();
	}

}
