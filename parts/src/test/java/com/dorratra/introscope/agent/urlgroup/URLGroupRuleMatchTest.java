/*
 * Checks URL group rules against request paths and query strings. matches parses a query into a
 * parameter map with TomcatUtil.parseParameters and hands that map to URLGroupRule.isMatch, along
 * with a fixed scheme, host and port. format is checked on a URLComponents built directly.
 */
package com.dorratra.introscope.agent.urlgroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * URL group rules match the path and query of a request URL: the query string parser and the
 * pattern matcher they rest on.
 */
public class URLGroupRuleMatchTest {

	/**
	 * Scheme, host and port are fixed so that each case varies only the path and the query. A null
	 * query is passed to parseParameters as is.
	 */
	private static boolean matches(URLGroupRule rule, String path, String query) throws Exception {
		Map params = new HashMap();
		TomcatUtil.parseParameters(params, query, "UTF-8");
		return rule.isMatch(new URLComponents("http", "host", 80, path, params));
	}

	@Test
	public void queryStringKeepsRepeatedValuesDecodedInOrder() throws Exception {
		Map params = new HashMap();
		// The input covers a repeated key (a), a percent-encoded space (b), an empty pair between
		// the two ampersands, and a key with no equals sign (c). The asserts show that c maps to
		// one empty string.
		TomcatUtil.parseParameters(params, "a=1&b=x%20y&a=3&&c", "UTF-8");
		assertArrayEquals(new String[] { "1", "3" }, (String[]) params.get("a"));
		assertArrayEquals(new String[] { "x y" }, (String[]) params.get("b"));
		assertArrayEquals(new String[] { "" }, (String[]) params.get("c"));
	}

	@Test
	public void ruleMatchesPathWildcardsAndRequiredQueryValues() throws Exception {
		URLGroupRule rule = new URLGroupRule("/shop/*/item?type=book", "{host}");
		// The wildcard here spans two segments (a/b). The required value book is found among the
		// repeated type values.
		assertTrue(matches(rule, "/shop/a/b/item", "type=cd&type=book&page=2"));
		assertFalse(matches(rule, "/shop/a/item", "type=cd"));
		assertFalse(matches(rule, "/shop/a/item", null));
		assertFalse(matches(rule, "/shop/a/items", "type=book"));

		URLGroupRule exact = new URLGroupRule("/app", "{host}");
		// A trailing slash still matches the exact pattern, but an extra segment does not.
		assertTrue(matches(exact, "/app/", null));
		assertFalse(matches(exact, "/app/x", null));
	}

	@Test
	public void formatKeepsOneCharacterTailAndEndBeyondThePath() throws Exception {
		URLComponents url = new URLComponents("http", "host", 80, "/shop", new HashMap());
		assertEquals("host/", new URLGroupRule("*", "{host}/").format(url, null));
		assertEquals("/shop", new URLGroupRule("*", "{path_substring:0:50}").format(url, null));
	}
}
