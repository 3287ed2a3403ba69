package com.dorratra.introscope.agent.intelligent.exitpoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.BasicRuleEngine;
import com.dorratra.introscope.agent.intelligent.detection.rules.InstrumentationCheck;
import com.dorratra.introscope.agent.intelligent.detection.rules.SkipMethodIfAlreadyInstrumentedRule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRepository;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.LinkedIndexAwareStackTrace;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.LinkedIndexAwareStackTrace.LinkedStackElement;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.WrappedStackTrace;
import com.dorratra.introscope.agent.trace.intelligent.Logger;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to Find Write-Read pattern in stack traces to detect backend (exit point) method(s).
 *
 *
 */
public class WriteReadPatternDetector implements ExitPointDetector
{
    private static final Logger.ILoggingHandler LOGGER = ExitPointDetectionConfiguration.getLogger();
    /**
     * Rules from either constructor are registered into this engine. passesRules treats any
     * non-empty result as a pass.
     */
    private final RuleEngine CANDIDATE_VALIDATION_ENGINE = new BasicRuleEngine(1, 1);
    private final InstrumentationCheck INSTR_CHECKER = SkipMethodIfAlreadyInstrumentedRule.getInstance();

    public WriteReadPatternDetector(Set<Rule> rules)
    {
        CANDIDATE_VALIDATION_ENGINE.registerRules(rules);
    }

    public WriteReadPatternDetector(IAgent agent)
    {
        CANDIDATE_VALIDATION_ENGINE.registerRules(RulesHelper.createDefaultRulesSet(agent));
    }

    @Override
    public Set<StackTraceElement> find(WrappedStackTrace[] traceBundle)
    {
        //using linked set coz that would help us in prioritizing elements, as per insertion order, that can be annotated with annotation
        Set<StackTraceElement> candidates = new LinkedHashSet<StackTraceElement>();
        logTraceTypePattern(traceBundle);
        // Walks adjacent pairs of traces. A bundle of zero or one trace never enters the loop and
        // yields an empty set.
        for (int i = 0, size = traceBundle.length; i + 1 < size; )
        {
            WrappedStackTrace trace1 = traceBundle[i];
            WrappedStackTrace trace2 = traceBundle[i + 1];//reading adjacent elements for quicker detection

            //coz problematic stack trace pairs would be recorded one after the other
            LOGGER.logDebugMessage("Analyzing stack traces for WRITE-READ Pattern");
            logTracesIfEnabled(trace1, trace2);

            // A pair counts only when both traces share an invocation id and the WRITE trace comes
            // first. A READ followed by a WRITE is not matched.
            if (trace1.getInvocationId() == trace2.getInvocationId() //if both stack traces are related, belong to same transaction
                    && WrappedStackTrace.Type.WRITE == trace1.findAndGetType() && WrappedStackTrace.Type.READ == trace2.findAndGetType())
            { //if currently processing entry is Write-Read pair
                IndexAwareTraceElement[] writeTrace = StackTraceRepository.wrapTraceElements(trace1.getTrace());
                IndexAwareTraceElement[] readTrace = StackTraceRepository.wrapTraceElements(trace2.getTrace());
                IndexAwareTraceElement candidate = findCandidate(writeTrace, readTrace);
                if (candidate != null) //valid candidate found
                {
                    LOGGER.logDebugMessage("WriteReadPatternDetector - Found Backend candidate: " + candidate);
                    // Duplicate elements collapse in the set, and an element keeps the position of
                    // the first pair that produced it.
                    candidates.add(candidate.getStackTraceElement());
                }
                i = i + 2;//increment twice if successful attempt, so that we start with next set of traces, coz
                //if a trace file has one of the traces as a cyclic call (ping-pong case). 'find' might give us wrong candidate
                //hence if we start with 'read' of the trace that was previously used for finding candidate, we may end up getting wrong backend candidates
            } else // else skip one and investigate the next stack trace and find Write-Read trace pair
            {
                // On a mismatch, trace2 becomes the next trace1, so it can still open a WRITE-READ
                // pair.
                i++;
            }
        }
        return candidates;
    }

    /**
     * return the most deepest element(as per c/p stacks as well as size of stack trace) individually from given traces that are in same order.
     * if an already instrumented method is met before a candidate is found, then it will return null.
     *
     * @param trace1
     * @param trace2
     * @return element from trace1 which is in the same order and passes the rules based on above criteria. null if no such element was found
     */
    IndexAwareTraceElement findCandidate(IndexAwareTraceElement[] trace1, IndexAwareTraceElement[] trace2)
    {//explore all possible 'candidates'(based on analysis/lowest C/P elem) then choose the most preferred candidate(the most deepest elem)
        IndexAwareTraceElement candidate = null;
        LinkedStackElement[] selectedElements = findLowestCommonElements(trace1, trace2);
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.logTraceMessage("Lowest common elements in traces: " + Arrays.toString(selectedElements));
        }
        if (selectedElements == null)
        {
            return null;
        }
        LinkedStackElement element1 = null, element2 = null;
        // Both lowest common elements must be present, otherwise no candidate is returned.
        if ((element1 = selectedElements[0]) != null && (element2 = selectedElements[1]) != null)
        {
            //detect if any c/p element is an already instrumented method
            while (element1 != null && element2 != null)
            {
                // The walk moves both elements to their parents in step. It ends when either runs
                // out, at the first instrumented element1, or at the first pair whose deeper
                // element passes the rules. Only element1 is checked for instrumentation.
                LOGGER.logTraceMessage("Validating element: " + element1);
                if (INSTR_CHECKER.isInstrumented(element1.getClassName(), element1.getMethodName()))
                {
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.logTraceMessage(String.format("Found already instrumented element: %s. Skipping analysis of rest " +
                                "of trace elements", element1.toString()));
                    }
                    break;
                } else if (areCalledBySameCallerFromSameLine(element1, element2))
                {
                    // Rules are run on whichever element has the larger stack size, but the
                    // returned candidate is always element1, from the write trace.
                    if (passesRules(element1.getSizeOfMyStackTrace() > element2.getSizeOfMyStackTrace() ? element1 : element2)) //chosen element should be the most deepest one
                    {
                        candidate = element1;
                        break;
                    }
                }
                element1 = element1.parent();
                element2 = element2.parent();
            }
        }
        return candidate;
    }

    //examine if candidate passes filtering rules
    boolean passesRules(IndexAwareTraceElement candidate)
    {
        // The engine filters an array of elements, so the single candidate is wrapped in a
        // one-element array.
        IndexAwareTraceElement[] trace = {candidate};
        List<IndexAwareTraceElement> elements = CANDIDATE_VALIDATION_ENGINE.execute(trace);
        return elements.size() > 0;
    }

    /**
     * traverse traces backwards and look for lowest common element
     *
     * @param trace1
     * @param trace2
     * @return lowest common elements that are lower in order of parent in respective traces or null if no such elems found
     */
    LinkedStackElement[] findLowestCommonElements(IndexAwareTraceElement[] trace1, IndexAwareTraceElement[] trace2)
    {
        int index1 = trace1.length, index2 = trace2.length;
        int comparisonLevels = index1 < index2 ? index1 : index2;
        // Stays -1 when the last frames of the two traces already differ, meaning there is no
        // common element.
        int revIndex = -1;//revIndex to point to least common elem in reverse index from the given trace elem arrays
        // Compares from the end of each array one level at a time and stops at the first mismatch,
        // so only a shared run at the end counts. Example: with lengths 10 and 8 and the last 5
        // frames matching, revIndex is 5, which selects index 5 in trace1 and index 3 in trace2.
        for (int i = 1; i <= comparisonLevels && representSameClassMethod(trace1[index1 - i], trace2[index2 - i]); i++)
        {
            revIndex = i;
        }

        if (revIndex != -1) //if found
        {
            LinkedStackElement[] elements = new LinkedStackElement[2];
            elements[0] = new LinkedIndexAwareStackTrace(trace1).getElement(index1 - revIndex);
            elements[1] = new LinkedIndexAwareStackTrace(trace2).getElement(index2 - revIndex);
            return elements;
        }
        return null;
    }

    //checks if both elements have same parent AND are called from the same line
    boolean areCalledBySameCallerFromSameLine(LinkedStackElement element1, LinkedStackElement element2)
    {
        IndexAwareTraceElement parent1 = element1.parent(), parent2 = element2.parent();
        // StackTraceElement.equals also compares line numbers, so one caller calling from two
        // different lines does not match. An element without a parent never matches.
        return parent1 != null && parent2 != null && parent1.getStackTraceElement().equals(parent2.getStackTraceElement());
    }

    //if both elements represents same class and method name
    private boolean representSameClassMethod(IndexAwareTraceElement element1, IndexAwareTraceElement element2)
    {
        // Only element1 is checked for null names. A null name in element2 fails equals instead,
        // which also ends the common run.
        return representValidClassMethod(element1) && element1.getClassName().equals(element2.getClassName())
                && element1.getMethodName().equals(element2.getMethodName());
    }

    //checks if element has non-null class and method name
    private boolean representValidClassMethod(IndexAwareTraceElement element)
    {
        return element.getClassName() != null && element.getMethodName() != null;
    }

    private void logTracesIfEnabled(WrappedStackTrace trace1, WrappedStackTrace trace2)
    {
        // Full traces are dumped only when trace logging and the configured stack-trace logging
        // switch are both on.
        if (LOGGER.isTraceEnabled() && ExitPointDetectionConfiguration.shouldLogStackTraces())
        {
            LOGGER.logTraceMessage("Wrapped Stack Trace1: \n" + Utils.getStringRepresentationOfTrace(trace1));
            LOGGER.logTraceMessage("Wrapped Stack Trace2: \n" + Utils.getStringRepresentationOfTrace(trace2));
        }
    }

    /**
     * logs, the set of patterns/recorded stack traces, that can be used for debugging purposes to detect the kind of
     * library, client uses
     *
     * @param traceBundle
     */
    private void logTraceTypePattern(WrappedStackTrace[] traceBundle)
    {
        if (LOGGER.isTraceEnabled())
        {
            int len = traceBundle.length;
            StringBuilder tracePatterns = new StringBuilder();
            tracePatterns.append("{");
            // Three traces print as "{d0, d1, d2}" from each description(), and an empty bundle
            // prints "{}".
            if (len > 0)
            {
                tracePatterns.append(traceBundle[0].description());
                for (int i = 1; i < len; i++)
                {
                    tracePatterns.append(", " + traceBundle[i].description());
                }
            }
            tracePatterns.append("}");
            LOGGER.logTraceMessage("Stack trace patterns noticed in given set of traces: " + tracePatterns);
        }
    }
}
