/*
 * Drains the stack trace repository on each run, passing every polled trace through the entry
 * point rule engine (preExecute, then execute) and counting the candidates it returns. Candidates
 * are logged and, when the front-end analyzer is active, registered with it. The totals of traces
 * and candidates go to the sustainability metrics and to the recording controller. If the
 * repository is empty afterwards, the recordings counter is reset. A single instance is created
 * lazily through a holder class.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.intelligent.detection.BaseCandidateFinder;
import com.dorratra.introscope.agent.intelligent.detection.cb.CandidateFinderExecutionListener;
import com.dorratra.introscope.agent.intelligent.detection.rules.CommonUtils;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipMethodIfAlreadyInstrumentedRule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRecordingController;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRepository;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;

import java.util.List;

/**
 * Runs the Entry Point Detection process by having the {@link RuleEngine} process recorded stack traces and find initial candidates
 */
public class EntryPointCandidateFinder extends BaseCandidateFinder
{
    
    /**
     * Private, so the only instance is the one returned by getInstance.
     */
    private EntryPointCandidateFinder()
    {
    }
    
    @Override
    public void run()
    {
        try
        {
            // The inherited run counter is incremented before doRun, so runs that throw are still
            // counted.
            numberOfRuns.incrementAndGet();
            doRun();
            // Checked after draining. The repository can still hold traces that were added after
            // the last poll, or that sat behind a zero-length array, and then the reset is
            // skipped.
            if ( StackTraceRepository.isEmpty() )
            {
                StackTraceRecordingController.resetRecordingsCounter();
            }
        }
        catch ( Throwable e )
        {
            Logger.logDebugMessage( "Error while finding initial candidates", e );
        }
    }
    
    protected void doRun()
    {
        Logger.logTraceMessage( "Initial Candidate Finder got scheduled." );
        // The queue length is reported before draining begins.
        SustainabilityMetricsHelper.reportStackQueueLength( StackTraceRepository.size() );
        IndexAwareTraceElement[] trace = StackTraceRepository.pollWrappedTrace();
        int counter = 0;
        int candidates = 0;
        // The loop stops on a null or zero-length trace.
        while ( trace != null && trace.length > 0 )
        {
            // For example, three traces yielding 2, 0 and 1 candidates give counter 3 and
            // candidates 3.
            candidates += process( trace );
            counter++;
            trace = StackTraceRepository.pollWrappedTrace();
        }
        Logger.logTraceMessage( "Initial Candidate Finder completed. Traces processed: " + counter );
        SustainabilityMetricsHelper.reportAnalyzedStacks( counter );
        CandidateFinderExecutionListener listener = StackTraceRecordingController.getInstance();
        listener.reportTraceAnalysisResult( counter, candidates );

    }
    
    private int process( IndexAwareTraceElement[] trace )
    {
        Logger.logDebugMessage( "Started processing stack trace." );
        if ( Logger.isTraceEnabled() )
        {
            Logger.logTraceMessage( "Stack Trace size : " + trace.length );
            logStackTrace( trace );
        }
        RuleEngine ruleEngine = AutomaticBoundaryDetectionAdmin.getInstance().getEntryPointDetectionRuleEngine();
        List<IndexAwareTraceElement> candidates = ruleEngine.execute( ruleEngine.preExecute( trace ) );
        // Called once per trace, after that trace's evaluation and before the next trace is
        // processed.
        SkipMethodIfAlreadyInstrumentedRule.getInstance().teardownAfterTraceEval();
        int size = 0;
        // A null list counts as zero candidates.
        if ( candidates != null )
        {
            size = candidates.size();
            Logger.logDebugMessage( "Number of initial candidates found: " + size );
            if ( Logger.isTraceEnabled() )
            {
                Logger.logTraceMessage( "Initial Candidates: " + candidates );
            }
            if ( FrontEndCandidateAnalyzer.isActive() )
            {
                for ( IndexAwareTraceElement candidate : candidates )
                {
                    // Only the class and method name are known here, so NULL_DESCRIPTOR is passed
                    // in place of a descriptor.
                    FrontEndCandidateAnalyzer.addInitialFrontEndCandidate( candidate.getClassName(),
                        candidate.getMethodName(), FrontEndCandidateAnalyzer.NULL_DESCRIPTOR );
                }
            }
        }
        return size;
    }
    
    private void logStackTrace( IndexAwareTraceElement[] traceElements )
    {
        // The string is built only when the caller has trace logging enabled and this
        // configuration flag is also set.
        if ( EntryPointDetectionConfiguration.shouldLogStackTraces() )
        {
            String traceAsString = CommonUtils.getStringRepresentationOfTrace( traceElements );
            Logger.logTraceMessage( "Stack Trace: \n" + traceAsString );
        }
    }
    
    public static EntryPointCandidateFinder getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates INSTANCE exactly once.
     */
    private static class SingletonHolder
    {
        
        private static final EntryPointCandidateFinder INSTANCE = new EntryPointCandidateFinder();
    }
    
}
