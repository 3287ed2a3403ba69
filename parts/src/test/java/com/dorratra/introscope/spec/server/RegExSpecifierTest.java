package com.dorratra.introscope.spec.server;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Agent and metric expressions are matched through RegExSpecifier, which must answer as the regular expression does.
 */
public class RegExSpecifierTest {

	@Test
	public void expressionsMatchWhatTheirRegularExpressionMatches() throws Exception {
		// a non-capturing group around the whole expression
		assertTrue(new RegExSpecifier("(?:Shop\\|checkout)").matches("Shop|checkout"));
		// a character that may be absent
		assertTrue(new RegExSpecifier("Shops{0,1}").matches("Shop"));
		// an alternative after one that holds a digit class
		assertTrue(new RegExSpecifier("Agent\\d|Shop").matches("Shop"));
		// a later alternative, ignoring case
		RegExSpecifier ignoringCase = new RegExSpecifier("Cart|Shop");
		ignoringCase.setCaseSensitive(false);
		assertTrue(ignoringCase.matches("SHOP"));
	}
}
