package com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser;

import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.MethodScoringConfigManager;
import com.dorratra.introscope.probebuilder.lexer.ByteCodeLexer;
import com.dorratra.introscope.probebuilder.scoring.MethodScorer;

import java.util.Map;

/**
 * Scores a method's bytecode from ByteCodeLexer's tokens: each call, switch, throw and allocation
 * adds its score, loops multiply the score of their body and synchronized blocks that of theirs.
 * A method passes when its score reaches the decision threshold.
 */
public class ByteCodeParser implements IParser, ByteCodeParserConstants
{
	private static final String kMethodScore = "METHOD_SCORE";
	private static final String kDecisionMade = "DECISION_MADE";
	private static final String kInstrumentationDecision = "INSTRUMENTATION_DECISION";

	private ByteCodeLexer fLexer;
	private Map<String, Object> fDecisionParameters;

	/**
	 * Synchronized blocks open; javac also puts a monitorexit on the exception path, which closes
	 * nothing.
	 */
	private int fOpenSynchronizedBlocks;

	public ByteCodeParser(ByteCodeLexer lexer)
	{
		fLexer = lexer;
	}

	public void setDecisionParameters(Map<String, Object> decisionParameters)
	{
		fDecisionParameters = decisionParameters;
	}

	public void reinit(ByteCodeLexer lexer)
	{
		fLexer = lexer;
		fOpenSynchronizedBlocks = 0;
		getScorer().reset();
		fDecisionParameters.put(kDecisionMade, Boolean.FALSE);
		fDecisionParameters.put(kInstrumentationDecision, Boolean.FALSE);
	}

	private MethodScorer getScorer()
	{
		return (MethodScorer) fDecisionParameters.get(kMethodScore);
	}

	public void start()
	{
		MethodScorer scorer = getScorer();
		boolean fullParse = isFullParseEnabled();
		for (Token token = fLexer.getNextToken(); token.kind != EOF; token = fLexer.getNextToken())
		{
			consume(token, scorer);
			// Without a full parse the method is decided as soon as it reaches the threshold.
			if (!fullParse && passesThreshold(scorer.getCurrentScore()))
			{
				decide(true);
				return;
			}
		}
		decide(passesThreshold(scorer.getCurrentScore()));
	}

	private void consume(Token token, MethodScorer scorer)
	{
		switch (token.kind)
		{
			case IF:
				scorer.handleIfBlockStart(fLexer.getLine(token), fLexer.getJumpTarget(token));
				scorer.increment(MethodScoringConfigManager.getScore(IF));
				break;
			case GOTO:
				scorer.handleGotoBlockStart(fLexer.getLine(token), fLexer.getJumpTarget(token));
				break;
			case BACK_IF:
				scorer.handleBckJumpIf(fLexer.getLine(token), fLexer.getJumpTarget(token), MethodScoringConfigManager.getFactor(BACK_IF));
				break;
			case BACK_GOTO:
				scorer.handleBckGoto(fLexer.getLine(token), fLexer.getJumpTarget(token), MethodScoringConfigManager.getFactor(BACK_GOTO));
				break;
			case MONITORENTER:
				fOpenSynchronizedBlocks++;
				scorer.handleSynStart();
				break;
			case MONITOREXIT:
				if (fOpenSynchronizedBlocks > 0)
				{
					fOpenSynchronizedBlocks--;
					scorer.handleSyncEnd(MethodScoringConfigManager.getFactor(MONITOREXIT));
				}
				break;
			default:
				scorer.increment(MethodScoringConfigManager.getScore(token.kind));
				break;
		}
	}

	private void decide(boolean instrument)
	{
		fDecisionParameters.put(kDecisionMade, Boolean.TRUE);
		fDecisionParameters.put(kInstrumentationDecision, Boolean.valueOf(instrument));
	}

	/**
	 * No threshold is set (-1) until the configuration gives one, and then no method passes.
	 */
	private static boolean passesThreshold(int score)
	{
		int threshold = IntelligentInstrumentationConfig.INSTANCE.getInstrumentationDecisionThreshold();
		return threshold >= 0 && score >= threshold;
	}

	private static boolean isFullParseEnabled()
	{
		return IntelligentInstrumentationConfig.INSTANCE.isFullParseEnabled();
	}

	public boolean passesInstrumentationCriterion()
	{
		return Boolean.TRUE.equals(fDecisionParameters.get(kInstrumentationDecision));
	}
}
