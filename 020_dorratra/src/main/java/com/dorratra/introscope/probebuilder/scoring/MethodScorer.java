package com.dorratra.introscope.probebuilder.scoring;

/**
 * The score of the method being parsed, kept by a MethodScoreCalculator that weighs the score of
 * loop and synchronized block bodies.
 */
public class MethodScorer {

    private MethodScoreCalculator calculator = new MethodScoreCalculator();

    /**
     * Starts the score of a new method at 0.
     */
    public void reset() {
        calculator = new MethodScoreCalculator();
    }

    public int getCurrentScore() {
        return calculator.getCurrentSum();
    }

    public void increment(int value) {
        calculator.increment(value);
    }

    public void handleIfBlockStart(int lineNumber, int jumpTarget) {
        calculator.handleIfBlockStart(lineNumber, jumpTarget);
    }

    public void handleGotoBlockStart(int lineNumber, int jumpTarget) {
        calculator.handleGotoBlockStart(lineNumber, jumpTarget);
    }

    public void handleBckGoto(int lineNumber, int jumpTarget, int factor) {
        calculator.handleBckGoto(lineNumber, jumpTarget, factor);
    }

    public void handleBckJumpIf(int lineNumber, int jumpTarget, int factor) {
        calculator.handleBckJumpIf(lineNumber, jumpTarget, factor);
    }

    public void handleSynStart() {
        calculator.handleSynStart();
    }

    public void handleSyncEnd(int factor) {
        calculator.handleSyncEnd(factor);
    }
}
