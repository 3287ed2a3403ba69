/*
 * Holds captured stack traces in a static lock-free queue shared by threads that record and
 * threads that poll, and turns polled traces into index-aware elements. Before wrapping, a filter
 * drops the stack-capture frame and the leading run of frames whose packages match its patterns.
 * Each wrapped element therefore carries its position and the length of the trimmed trace, not of
 * the raw capture.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace;

import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

public class StackTraceRepository {

	/**
	 * Unbounded: add never checks isFull, which only reports the size against the configured
	 * limit.
	 */
	private static Queue<StackTraceElement[]> tracesQueue = new ConcurrentLinkedQueue<StackTraceElement[]>();

	// One and only.
	private static final AgentElementsFilter agentElementsFilter = new AgentElementsFilter();

	public StackTraceRepository() {
	}

	public static void add(StackTraceElement[] trace) {
		tracesQueue.add(trace);
	}

	public static StackTraceElement[] poll() {
		return tracesQueue.poll();
	}

	/**
	 * Returns null when the queue is empty, since a null trace passes through the filter unchanged
	 * and is not wrapped.
	 */
	public static IndexAwareTraceElement[] pollWrappedTrace() {
		return wrapTrace(tracesQueue.poll());
	}

	/**
	 * A null or empty result after filtering yields null, not an empty array; a filtered trace of
	 * 3 frames gives elements with indexes 0, 1, 2, each with size 3.
	 */
	public static IndexAwareTraceElement[] wrapTrace(StackTraceElement[] origTrace) {
		StackTraceElement[] filteredTrace = agentElementsFilter.filter(origTrace);

		IndexAwareTraceElement[] wrappedTrace = null;
		
		if (filteredTrace != null && filteredTrace.length > 0) {

			int length = filteredTrace.length;

			wrappedTrace = new IndexAwareTraceElement[length];
			StackTraceElement element = null;

			for (int index = 0; index < length; index++) {
				element = filteredTrace[index];
				wrappedTrace[index] = new WrappedStackTraceElement(element, index, length);
			}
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
		// Uses EntryPointDetectionConfiguration's limit; a queue holding exactly that many traces
		// already counts as full.
		if (size() >= EntryPointDetectionConfiguration.getStackTracesLimitPerInterval())
			return true;

		return false;
	}

	public static void clear() {
		tracesQueue.clear();
	}

	/**
	 * The pattern set is only written in the constructors, so after construction filter only reads
	 * it.
	 */
	public static class AgentElementsFilter {

		private final Set<Pattern> packagePrefixesForAgentElements = new HashSet<Pattern>();

		public AgentElementsFilter(Set<String> packageExprns) {
			this(packageExprns, true);
		}

		public AgentElementsFilter(Set<String> packageExprns, boolean isRegexBased) {
			for (String packageExpr : packageExprns) {

				// Plain package names are first turned into a regex by Utils; when isRegexBased is
				// true each string is compiled as given.
				if (!isRegexBased) {
					packageExpr = Utils.convertToPackageRegex(packageExpr);
				}

				packagePrefixesForAgentElements.add(Pattern.compile(packageExpr, Pattern.CASE_INSENSITIVE));
			}
		}

		public AgentElementsFilter(String commadSepratedPackagesList) {

			// Each comma-separated entry is converted by Utils and compiled case-insensitively.
			for (String pkg : commadSepratedPackagesList.split(",")) {

				pkg = Utils.convertToPackageRegex(pkg);

				packagePrefixesForAgentElements.add(Pattern.compile(pkg, Pattern.CASE_INSENSITIVE));

			}
		}

		// Default
		public AgentElementsFilter() {
			this("com.ca,com.dorratra");
		}

		private static final String GET_STACK_TRACE_ELEMENT_CLASS_NAME = "java.lang.Thread";

		private static final String GET_STACK_TRACE_ELEMENT_METHOD_NAME = "getStackTrace";

		public StackTraceElement[] filter(StackTraceElement[] traceElements) {
			if (traceElements != null && traceElements.length > 0) {
				
				StackTraceElement[] includedElements = null;

				StackTraceElement element = null;

				int index = 0, size = traceElements.length;

				element = traceElements[0];

				/*
				 * The java.lang.Thread.getStackTrace element is at the top of every recorded trace,
				 * so it is skipped.
				 */
				
				if (element.getClassName().equals(GET_STACK_TRACE_ELEMENT_CLASS_NAME)
						&& element.getMethodName().equals(GET_STACK_TRACE_ELEMENT_METHOD_NAME)) {
					index = 1;
				}
				
				// Stops at the first frame outside the patterns. Example: [Thread.getStackTrace,
				// agentA, agentB, appC, appD] with agentA and agentB matching gives index 3 and a
				// copy [appC, appD]. If every frame matches, the loop never breaks and index keeps
				// its start value, so the whole trace after the capture frame is kept.
				for (int i = index; i < size; i++) {

					element = traceElements[i];

					if (!Utils.doesElementPackageMatch(element, packagePrefixesForAgentElements)) {
						index = i;
						break;
					}
				}

				includedElements = Arrays.copyOfRange(traceElements, index, size);
				
				return includedElements;
			}

			// Null or empty input is returned unchanged.
			return traceElements;
		}

	}
}
