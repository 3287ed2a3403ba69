package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.detection.rules.CommonUtils;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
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
 * This is the place where all the recorded stack traces are available for
 * processing downstream. Producers add stack traces that qualify as entry
 * point stack traces; consumers fetch them for analysis. The repository is
 * backed by a concurrent queue so that it is safe for multiple concurrent
 * users.
 * <p>
 * Stack traces are removed from the repository once returned, in first in
 * first out order.
 * <p>
 * We leave the processing of these stack traces to the consumers. This queue
 * may have stack traces that are NOT entry traces, methods that are blacklisted
 * etc. Consumers should filter out those traces that are not meaningful.
 * <p>
 * !!! IMPORTANT !!! The public APIs on this class must not throw exceptions,
 * since they may run in the application thread.
 * 
 *
 */
public class StackTraceRepository {

    /**
     * The queue is unbounded. Traces stay until polled or cleared.
     */
    private static Queue<StackTraceElement[]> tracesQueue = new ConcurrentLinkedQueue<StackTraceElement[]>();
    private static final AgentElementsFilter AGENT_ELEMENTS_FILTER = new AgentElementsFilter();

    /**
     * Attempts to add the passed trace at the end of the queue
     * 
     * @param stackTrace
     *            - The trace that should be added
     * 
     * @return <code> true </code> if successfully added, <code> false </code>
     *         otherwise
     */
    public static boolean add(StackTraceElement[] stackTrace) {
        // An unbounded ConcurrentLinkedQueue returns true for any non-null trace. A null argument
        // throws NullPointerException.
        return tracesQueue.add(stackTrace);
    }

    /**
     * Removes the first item from the underlying queue and returns it.
     * 
     * @return Returns the first stacktrace in the queue. Returns
     *         <code> null </code> if the queue is empty
     */
    public static StackTraceElement[] poll() {
        return tracesQueue.poll();
    }

    /**
     * Removes the first item from the underlying queue and returns it filtered
     * and wrapped.
     * 
     * @return Returns the first stacktrace in the queue, wrapped. Returns
     *         <code> null </code> if the queue is empty or the filtered trace
     *         is empty
     */
    public static IndexAwareTraceElement[] pollWrappedTrace() {
        // An empty queue and a trace left empty by filtering both give null, so callers cannot
        // tell them apart.
        return wrapTraceElements(tracesQueue.poll());
    }

    /**
     * Wraps the passed in stack trace elements, adding each element's index
     * and the size of the trace
     * 
     * @param origTrace
     *            - the original recorded trace
     * @return the wrapped trace elements, or <code>null</code> if nothing is
     *         left after filtering
     */
    public static IndexAwareTraceElement[] wrapTraceElements(StackTraceElement[] origTrace) {

        // filter out the agent's own elements
        StackTraceElement[] filteredTrace = AGENT_ELEMENTS_FILTER.filter(origTrace);

        IndexAwareTraceElement[] wrappedTrace = null;
        if (filteredTrace != null && filteredTrace.length > 0) {

            int length = filteredTrace.length;
            wrappedTrace = new IndexAwareTraceElement[length];

            StackTraceElement element = null;
            for (int index = 0; index < length; index++) {
                element = filteredTrace[index];
                // Indices start at 0 with the first kept frame, and the size is the filtered
                // length. For example, 12 frames with 4 trimmed give indices 0 to 7, each with
                // size 8.
                wrappedTrace[index] = new WrappedStackTraceElement(element, index, length);
            }
        }

        return wrappedTrace;
    }

    /**
     * @return the size of the repository
     */
    public static int size() {
        // This walks the whole queue, and the result may be inexact while other threads add or
        // poll.
        return tracesQueue.size();
    }

    /**
     * @return <code> true </code> if empty, <code> false </code> otherwise
     */
    public static boolean isEmpty() {
        return tracesQueue.isEmpty();
    }

    public static boolean isFull() {
        // Compared against the per-interval limit from configuration. add does not check this, so
        // the queue can grow past it.
        return size() >= EntryPointDetectionConfiguration.getStackTracesLimitPerInterval();
    }

    /**
     * Removes all recorded stack traces
     */
    public static void clear() {
        tracesQueue.clear();
    }

    public static AgentElementsFilter getAgentElementsFilter() {
        return AGENT_ELEMENTS_FILTER;
    }

    /**
     * Cuts the leading frames of a trace taken with Thread.getStackTrace: that frame, everything
     * before it, and the agent frames after it. For example, [Thread.getStackTrace, com.dorratra.X.a,
     * com.dorratra.Y.b, app.Servlet.service, ...] becomes [app.Servlet.service, ...]. A trace without
     * the Thread.getStackTrace frame comes back unchanged.
     */
    public static class AgentElementsFilter {

        private final Set<Pattern> packagePrefixesForAgentElements = new HashSet<Pattern>();

        private static final String GET_STACK_TRACE_ELEMENT_CLASS_NAME = "java.lang.Thread";
        private static final String GET_STACK_TRACE_ELEMENT_METHOD_NAME = "getStackTrace";

        private static final String GET_STACK_TRACE_ELEMENT_NAME = CommonUtils.getFqMethodName(

        GET_STACK_TRACE_ELEMENT_CLASS_NAME, GET_STACK_TRACE_ELEMENT_METHOD_NAME);

        /**
         * Name of a method that is also skipped while trimming the agent's own
         * frames off a recorded stack trace
         */
        private static final String SUGGEST_STACK_TRACE_RECORDING_METHOD_NAME = "suggestStackTraceRecording";

        private static final Set<String> classesToFilterOut = new HashSet<String>(2);
        private static final Set<String> substitutedClassMethods = new HashSet<String>(5);
        private static final Set<String> socketReplacementClasses = new HashSet<String>(8);

        static {
            // Listing Thread here drops the getStackTrace frame even though java.lang matches none
            // of the agent package patterns.
            classesToFilterOut.add(GET_STACK_TRACE_ELEMENT_CLASS_NAME);

            substitutedClassMethods.add(CommonUtils.getFqMethodName(ManagedDatagramSocket.class.getName(), "send"));
            substitutedClassMethods.add(CommonUtils.getFqMethodName(ManagedDatagramSocket.class.getName(), "receive"));
            substitutedClassMethods.add(CommonUtils
                    .getFqMethodName(ManagedSocketOutputStream.class.getName(), "write"));
            substitutedClassMethods.add(CommonUtils.getFqMethodName(ManagedSocketInputStream.class.getName(), "read"));

            socketReplacementClasses.add("com.dorratra.introscope.agent.probe.net.AgentSocketIOCustomTracer");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketOutputStreamAPSIHighPerformance");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketOutputStreamAPSIHighPerformanceNew");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketInputStreamAPSIHighPerformance");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketInputStreamAPSIHighPerformanceNew");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketInputStreamHighPerformance");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketInputStreamHighPerformanceNew");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketOutputStreamHighPerformance");
            socketReplacementClasses.add("com.dorratra.net.ManagedSocketOutputStreamHighPerformanceNew");
        }

        public AgentElementsFilter(Set<String> packageExprns) {
            this(packageExprns, true);
        }

        public AgentElementsFilter(Set<String> packageExprns, boolean isRegexBased) {
            for (String packageExpr : packageExprns) {
                if (!isRegexBased) {
                    packageExpr = CommonUtils.convertToPackageRegex(packageExpr);
                }
                // Patterns match case-insensitively.
                packagePrefixesForAgentElements.add(Pattern.compile(packageExpr, Pattern.CASE_INSENSITIVE));
            }
        }

        public AgentElementsFilter(String commadSepratedPackagesList) {
            // Entries are split on commas only. Each one is turned into a package regex before
            // compiling.
            String[] packagesArray = commadSepratedPackagesList.split(",");
            for (String pkg : packagesArray) {
                pkg = CommonUtils.convertToPackageRegex(pkg);
                packagePrefixesForAgentElements.add(Pattern.compile(pkg, Pattern.CASE_INSENSITIVE));
            }
        }

        public AgentElementsFilter() {
            // By default, frames in the com.ca and com.dorratra packages and the agent's shim
            // (agent.main, the probes' trace class) count as agent frames.
            this("com.ca,com.dorratra,agent.main");
        }

        public StackTraceElement[] filter(StackTraceElement[] traceElements) {
            if (traceElements == null || traceElements.length <= 0) {
                return traceElements;
            }

            StackTraceElement element = null;
            int size = traceElements.length;
            int index = 0;
            String fqMethod = "";
            boolean foundThreadElement = false;

            for (; index < size; index++) {
                element = traceElements[index];

                // The sanitized element is used only for matching. The returned copy holds the
                // original elements.
                element = CommonUtils.sanitizetraceElement(element);

                fqMethod = CommonUtils.getFqMethodName(element.getClassName(), element.getMethodName());

                // frames are only skipped once Thread.getStackTrace was seen
                if (!foundThreadElement && GET_STACK_TRACE_ELEMENT_NAME.equals(fqMethod)) {
                    foundThreadElement = true;
                }

                if (foundThreadElement) {
                    // a substituted socket method or replacement class marks
                    // the start of the kept trace
                    if (substitutedClassMethods.contains(fqMethod) || socketReplacementClasses.contains(element.getClassName())) {
                        // A socket frame is kept, as the first element of the result, even though
                        // it sits in an agent package.
                        break;
                    }
                    if (CommonUtils.doesElementPackageMatch(element, packagePrefixesForAgentElements)
                            || classesToFilterOut.contains(element.getClassName())
                            || element.getMethodName().equals(SUGGEST_STACK_TRACE_RECORDING_METHOD_NAME)) {
                        // skip the agent's own frames
                        continue;
                    }
                    // The first frame that is neither an agent frame nor listed becomes the start
                    // of the result.
                    break;
                }
            }

            // If every frame after Thread.getStackTrace is an agent frame, index equals size and
            // an empty array is returned.
            if (foundThreadElement) {
                return Arrays.copyOfRange(traceElements, index, size);
            } else {
                return traceElements;
            }
        }
    }
}
