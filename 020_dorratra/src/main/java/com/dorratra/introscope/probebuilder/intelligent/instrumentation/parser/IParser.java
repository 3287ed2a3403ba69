package com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser;

import com.dorratra.introscope.probebuilder.lexer.ByteCodeLexer;

import java.util.Map;

/**
 * Scores a method from the tokens of its bytecode and decides whether it is worth instrumenting.
 */
public interface IParser
{
	/**
	 * @param decisionParameters the map the decider shares: "METHOD_SCORE" (the MethodScorer),
	 *        "DECISION_MADE" and "INSTRUMENTATION_DECISION"
	 */
	void setDecisionParameters(Map<String, Object> decisionParameters);

	/**
	 * Starts over on the method the lexer was last set to.
	 */
	void reinit(ByteCodeLexer lexer);

	/**
	 * Reads the method's tokens and scores them.
	 */
	void start();

	/**
	 * @return true if the method the parser last read passes the instrumentation threshold
	 */
	boolean passesInstrumentationCriterion();
}
