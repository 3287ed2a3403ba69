/*
 * Decides whether a request path and parameter map satisfy a URL pattern. The path check is either
 * an exact prefix or a '*' wildcard, and the parameter check then requires every listed pattern
 * value.
 */
package com.dorratra.introscope.agent.brtm.utilities.common;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class URLMatch {

	public static boolean isMatch(String path, Map params, URLPattern pattern) {
		return isMatch(path, params, pattern.getPath(), pattern.getParams());
	}

	/**
	 * An empty pattern never matches. Pattern "/app" matches "/app" and "/app/" directly, but not
	 * "/apps" or "/app/x". Only a pattern containing '*' falls through to the wildcard rule.
	 */
	public static boolean isMatch(String path, Map params, String pattern, Map paramPattern) {
		if (pattern.length() == 0) {
			return false;
		}
		if (path.startsWith(pattern)) {
			if (path.length() == pattern.length()) {
				return checkParamMap(params, paramPattern);
			} else if (path.length() == pattern.length() + 1
					&& path.charAt(pattern.length()) == '/') {
				return checkParamMap(params, paramPattern);
			}
		}

		if (pattern.indexOf('*') >= 0) {
			if (matchRegexpRule(pattern, path)) return checkParamMap(params, paramPattern);
		}
		return false;
	}

	public static boolean matchRegexpRule(String exp, String source) {
		StringTokenizer strtok = new StringTokenizer(exp, "*", true);
		if (strtok.hasMoreTokens() == false) {
			return false;
		}
		int j = 0;
		while (strtok.hasMoreTokens()) {
			String curtok = strtok.nextToken();
			if (curtok.equals("*")) {
				if (strtok.hasMoreTokens() == false) {
					return true;
				}
				String nexttok = strtok.nextToken();
				int nextindex = source.indexOf(nexttok, j);
				if(nextindex >= 0) {
					j = nextindex + nexttok.length();
				} else {
					return false;
				}
			} else {
				if (source.startsWith(curtok, j)) {
					j += curtok.length();
				} else {
					return false;
				}
			}
		}
		
		return (j == source.length()) ? true : false;
	}
	
	/**
	 * A null pattern map accepts anything, and a null request map fails. Each pattern key with
	 * non-null values needs every value present among the request's values for that key. Extra
	 * request parameters are ignored.
	 */
	private static boolean checkParamMap(Map params, Map paramPattern)
	{
		if (paramPattern == null)
		{
			return true;
		}
		if (params == null)
		{
			return false;
		}
		
		Iterator iter = paramPattern.keySet().iterator();
		while(iter.hasNext())
		{
			String patternName=(String)iter.next();
			String[] patternValues=(String[])paramPattern.get(patternName);
			if (patternValues==null)
			{
				continue;
			}
			
			String[] paramValues=(String[])params.get(patternName);
			if (paramValues==null)
			{
				return false;
			}
			
			for(int j=0; j<patternValues.length; j++)
			{
				String curPatternValue=patternValues[j];
				boolean foundValue=false;
				for(int i=0; i<paramValues.length;i++)
				{
					if ( paramValues[i].equals( curPatternValue) )
					{
						foundValue=true;
						break;
					}
				}
				
				if (foundValue != true)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
}
