/*
 * Drains recorded stack traces from StackTraceRepository and turns each one into entry point
 * candidates through the entry point detection rule engine. run counts the run, then calls doRun
 * to poll and process traces until the repository yields none, and resets the recording counter if
 * the repository is then empty. For each trace, the already-instrumented rule first refreshes its
 * class data, then the RuleEngine pre-processes and executes the trace. The resulting candidates
 * go to FrontEndCandidateAnalyzer when it is initialized. One shared instance is reached through
 * getInstance.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.intelligent.detection.BaseCandidateFinder;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipMethodIfAlreadyInstrumentedRule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRecordingController;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRepository;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;

import java.util.List;

public class EntryPointCandidateFinder extends BaseCandidateFinder {
    private EntryPointCandidateFinder() {
        // disable ctor
    }

    @Override
    public void run() {
        try {
            numberOfRuns.incrementAndGet();
            doRun();

            // This check runs after the drain, so traces added while doRun was running keep the
            // counter unchanged until a later run finds the repository empty.
            if (StackTraceRepository.isEmpty()) {
                /** reset the number of recorded stack traces once the repository is drained */
                StackTraceRecordingController.resetRecordingsCounter();
            }

        } catch (Throwable t) {
            Logger.logDebugMessage("Error while finding initial candidates", t);
        }
    }

    protected void doRun() {
        Logger.logTraceMessage("Initial Candidate Finder got scheduled.");
        SustainabilityMetricsHelper.reportStackQueueLength(StackTraceRepository.size());
        IndexAwareTraceElement[] wrappedTraceArray = StackTraceRepository.pollWrappedTrace();
        int counter = 0;
        // The loop ends on a null or zero-length poll. For example, three queued traces give three
        // process calls and report 3 as analyzed stacks.
        while (wrappedTraceArray != null && wrappedTraceArray.length > 0) {
            process(wrappedTraceArray);
            counter++;
            wrappedTraceArray = StackTraceRepository.pollWrappedTrace();
        }
        Logger.logTraceMessage("Initial Candidate Finder completed. Traces processed: " + counter);
        SustainabilityMetricsHelper.reportAnalyzedStacks(counter);
    }

    private void process(IndexAwareTraceElement[] wrappedTraceArray) {
        Logger.logDebugMessage("Started processing stack trace.");
        if (Logger.isTraceEnabled()) {
            Logger.logTraceMessage("Stack Trace size : " + wrappedTraceArray.length);
            logStackTrace(wrappedTraceArray);
        }

        /** get the ruleEngine */
        RuleEngine ruleEngine = AutomaticBoundaryDetectionAdmin.getInstance().getEntryPointDetectionRuleEngine();
        /** refresh the class repo in the SkipMethodIfAlreadyInstrumentedRule */
        SkipMethodIfAlreadyInstrumentedRule.getInstance().refreshClassRepo();
        /** pre-process the stack trace */
        IndexAwareTraceElement[] preprocessedElements = ruleEngine.preExecute(wrappedTraceArray);
        /** execute the rule engine and get the candidates */
        List<IndexAwareTraceElement> candidatesList = ruleEngine.execute(preprocessedElements);

        // candidatesCount is used only for logging; a null list from execute leaves it at 0 and
        // forwards nothing.
        int candidatesCount = 0;
        if (candidatesList != null) {
            candidatesCount = candidatesList.size();
            Logger.logDebugMessage("Number of initial candidates found: " + candidatesCount);
            if (Logger.isTraceEnabled()) {
                Logger.logTraceMessage("Initial Candidates: " + candidatesList);
            }

            // When the analyzer is not initialized, the candidates are logged and then dropped.
            // Each forwarded candidate carries only class and method names, with NULL_DESCRIPTOR
            // in place of a signature.
            if (FrontEndCandidateAnalyzer.isInitialized()) {
                for (IndexAwareTraceElement candidate : candidatesList) {
                    FrontEndCandidateAnalyzer
                            .addInitialFrontEndCandidate(candidate.getClassName(), candidate.getMethodName(), FrontEndCandidateAnalyzer.NULL_DESCRIPTOR);
                }
            }
        }
    }

    private void logStackTrace(final IndexAwareTraceElement[] wrappedTraceArray) {
        // Printing needs both trace logging, checked by the caller, and this configuration switch.
        if (EntryPointDetectionConfiguration.shouldLogStackTraces()) {
            String stackTraceString = Utils.getStringRepresentationOfTrace(wrappedTraceArray);
            Logger.logTraceMessage("Stack Trace: " + "\n" + stackTraceString);
        }
    }

    public static EntryPointCandidateFinder getInstance() {
        return EntryPointCandidateFinder.SingletonHolder.INSTANCE;
    }

    /**
     * The JVM initializes the holder class on the first getInstance call, so the single instance
     * is created lazily and exactly once.
     */
    private static class SingletonHolder {
        private static final EntryPointCandidateFinder INSTANCE = new EntryPointCandidateFinder();
    }
}
