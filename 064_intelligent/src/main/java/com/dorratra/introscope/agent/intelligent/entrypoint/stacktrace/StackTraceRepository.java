package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;
import com.dorratra.introscope.agent.probe.net.ManagedDatagramSocket;
import com.dorratra.introscope.agent.probe.net.ManagedSocketInputStream;
import com.dorratra.introscope.agent.probe.net.ManagedSocketOutputStream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * Holds the recorded stack traces.
 */
public class StackTraceRepository {
    /**
     * Unbounded: add never rejects a trace, so callers have to consult isFull to respect the
     * configured limit.
     */
    private static Queue<StackTraceElement[]> tracesQueue = new ConcurrentLinkedQueue<StackTraceElement[]>();
    private static final AgentElementsFilter AGENT_ELEMENTS_FILTER = new AgentElementsFilter();

    public static boolean add(StackTraceElement[] trace) {
        return tracesQueue.add(trace);
    }

    public static StackTraceElement[] poll() {
        return tracesQueue.poll();
    }

    /**
     * Retrieves trace from the head of queue and wraps with index aware elements.
     * 
     * @return index aware elements for trace element, or null if no trace element is available
     */
    public static IndexAwareTraceElement[] pollWrappedTrace() {
        // Returns null when the queue is empty, because filter passes a null trace through and
        // wrapTraceElements returns null for it.
        return wrapTraceElements(tracesQueue.poll());
    }

    /**
     * Wraps the stack trace elements with index aware elements
     * 
     * @param origTrace
     *            original trace. Please note that this will be filtered to remove agent related
     *            internal classes
     * 
     * @return index aware elements for trace element, or null if none of the elements are
     *         available
     */
    public static IndexAwareTraceElement[] wrapTraceElements(StackTraceElement[] origTrace) {
        // Indices and size come from the filtered trace. An 8-frame trace losing 3 leading agent
        // frames becomes 5 wrapped elements indexed 0 to 4, each with size 5.
        StackTraceElement[] filteredTrace = AGENT_ELEMENTS_FILTER.filter(origTrace);
        IndexAwareTraceElement[] wrappedTrace = null;
        // A null trace, or one filtered down to nothing, gives null rather than an empty array.
        if (filteredTrace != null && filteredTrace.length > 0) {
            // convert every element of the filtered stack trace into an index aware trace element
            // and return the wrapped elements
            int length = filteredTrace.length;
            wrappedTrace = new IndexAwareTraceElement[length];
            StackTraceElement element = null;
            for (int index = 0; index < length; index++) {
                element = filteredTrace[index];
                wrappedTrace[index] = new WrappedStackTraceElement(element, index, length);
            }
            return wrappedTrace;
        }
        return wrappedTrace;
    }

    public static int size() {
        return tracesQueue.size();
    }

    public static boolean isEmpty() {
        return tracesQueue.isEmpty();
    }

    public static boolean isFull() {
        // Reads the configured limit at call time, so lowering it can make a non-empty queue
        // report full at once.
        if (size() >= EntryPointDetectionConfiguration.getStackTracesLimitPerInterval()) {
            return true;
        } else {
            return false;
        }
    }

    public static void clear() {
        StackTraceRepository.tracesQueue.clear();
    }

    public static AgentElementsFilter getAgentElementsFilter() {
        return AGENT_ELEMENTS_FILTER;
    }

    /**
     * Filters out our Agent internal elements that are part of stack traces
     */
    public static class AgentElementsFilter {
        /**
         * Patterns are compiled case-insensitively and must match the whole package name of a
         * frame.
         */
        private final Set<Pattern> packagePrefixesForAgentElements = new HashSet<Pattern>();
        private static final String GET_STACK_TRACE_ELEMENT_CLASS_NAME = "java.lang.Thread";
        private static final String GET_STACK_TRACE_ELEMENT_METHOD_NAME = "getStackTrace";
        private static final String GET_STACK_TRACE_ELEMENT_NAME = Utils.getFqMethodName(GET_STACK_TRACE_ELEMENT_CLASS_NAME,
                GET_STACK_TRACE_ELEMENT_METHOD_NAME);
        private static final String SUGGEST_STACK_TRACE_RECORDING_METHOD_NAME = "suggestStackTraceRecording";
        /**
         * java.lang.Thread is listed because the getStackTrace frame lies outside the agent
         * packages and would otherwise end the filtering at once.
         */
        private static final Set<String> classesToFilterOut = new HashSet<String>(2);
        private static final Set<String> substitutedClassMethods = new HashSet<String>(5);

        static {
            classesToFilterOut.add(GET_STACK_TRACE_ELEMENT_CLASS_NAME);
            // These methods sit in agent packages, yet they end the filtering and stay in the
            // trace, because substitution point methods are not treated as agent elements.
            substitutedClassMethods.add(Utils.getFqMethodName(ManagedDatagramSocket.class.getName(), "send"));
            substitutedClassMethods.add(Utils.getFqMethodName(ManagedDatagramSocket.class.getName(), "receive"));
            substitutedClassMethods.add(Utils.getFqMethodName(ManagedSocketOutputStream.class.getName(), "write"));
            substitutedClassMethods.add(Utils.getFqMethodName(ManagedSocketInputStream.class.getName(), "read"));
        }

        /**
         * Constructor which treats the package expressions presented as regexes
         * 
         * @param packageExprns
         */
        public AgentElementsFilter(Set<String> packageExprns) {
            this(packageExprns, true);
        }

        /**
         * Constructor which lets the consumer to choose whether the package expressions presented
         * are in regex format or exact package names
         * 
         * @param packageExprns
         * @param isRegexBased
         */
        public AgentElementsFilter(Set<String> packageExprns, boolean isRegexBased) {
            for (String packageExpr : packageExprns) {
                // With isRegexBased false, each exact name is escaped into a prefix regex as in
                // Utils.convertToPackageRegex.
                if (!isRegexBased) {
                    packageExpr = Utils.convertToPackageRegex(packageExpr);
                }
                packagePrefixesForAgentElements.add(Pattern.compile(packageExpr, Pattern.CASE_INSENSITIVE));
            }

        }

        public AgentElementsFilter(String commadSepratedPackagesList) {
            // these will be viewed as exact names of the packages, so a translation from the
            // exact package text to regex format is required.
            String[] packages = commadSepratedPackagesList.split(",");
            for (String pkg : packages) {
                pkg = Utils.convertToPackageRegex(pkg);
                packagePrefixesForAgentElements.add(Pattern.compile(pkg, Pattern.CASE_INSENSITIVE));
            }
        }

        public AgentElementsFilter() {
            // Yields the patterns com\.ca.* and com\.dorratra.*.
            this("com.ca" + "," + "com.dorratra");
        }

        /**
         * Removes the leading elements of the stack trace that belong to the agent.
         * <br>
         * All elements before the Thread.getStackTrace element are removed. From that element on,
         * elements are removed until the first element which either: <br>
         * has been added by a substitution point (such a method is NOT considered an agent
         * related element), or <br>
         * does not belong to the agent's packages, does not belong to the classes to filter and
         * is not the suggestStackTraceRecording method. <br>
         * If no Thread.getStackTrace element is present, the trace is returned unchanged.
         * 
         * @param traceElements
         *            the trace to filter
         * @return the filtered trace
         */
        public StackTraceElement[] filter(StackTraceElement[] traceElements) {
            if (traceElements != null && traceElements.length > 0) {
                int index = 0;
                StackTraceElement element = null;
                int size = traceElements.length;
                String fqMethod = "";
                boolean foundThreadElement = false;
                // index stops at the first frame kept. If no frame is kept it ends at size, and an
                // empty array is returned.
                for (; index < size; index++) {
                    element = traceElements[index];
                    fqMethod = Utils.getFqMethodName(element.getClassName(), element.getMethodName());
                    if ((GET_STACK_TRACE_ELEMENT_NAME.equals(fqMethod))) {
                        foundThreadElement = true;
                    }
                    // The substitution check comes first, so those methods end the loop even
                    // though their package matches the agent patterns.
                    if (foundThreadElement &&
                            (substitutedClassMethods.contains(fqMethod)
                                    || (!Utils.doesElementPackageMatch(element, packagePrefixesForAgentElements)
                                    && !classesToFilterOut.contains(element.getClassName()) && !element.getMethodName().equals(SUGGEST_STACK_TRACE_RECORDING_METHOD_NAME)))) {
                        break;
                    }

                }

                if (foundThreadElement) {
                    // Frames above Thread.getStackTrace are dropped too, since copying starts past
                    // them.
                    return Arrays.copyOfRange(traceElements, index, size);
                } else {
                    // Without a getStackTrace frame, the same array instance is returned, not a
                    // copy.
                    return traceElements;
                }
            } else {
                return traceElements;
            }
        }

    }

}
