/*
 * Collects stack traces for exit-point detection, each tagged with the invocation id from the
 * virtual stack, until the candidate finder harvests them.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint;

import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.intelligent.detection.RecordingData;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.WrappedStackTrace;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Holds the stack traces recorded until the next harvest
 */
public class ExitPointRecordingData extends RecordingData {

	/**
	 * A concurrent deque, so recording threads can offer traces while the finder harvests.
	 */
	private final Deque<WrappedStackTrace> deque = new ConcurrentLinkedDeque<WrappedStackTrace>();

	/**
	 * @return the recorded stack trace entries, or null if none were recorded
	 */
	public WrappedStackTrace[] harvest() {
		if (!deque.isEmpty()) {
			// Copies the entries in insertion order before clearing; returning null rather than an
			// empty array lets the finder skip empty bundles.
			WrappedStackTrace[] array = deque.toArray(new WrappedStackTrace[deque.size()]);
			deque.clear();
			return array;
		}
		return null;
	}

	public int getStorageSize() {
		return deque.size();
	}

	@Override
	public boolean acceptTrace(StackTraceElement[] trace) {
		IStackElement element = VirtualStack.peek();
		// A trace is kept only while the top of the virtual stack is an InvocationData; otherwise
		// nothing is stored and false is returned.
		if ((Object) element instanceof InvocationData) {
			return this.deque.offer(new WrappedStackTrace(((InvocationData) (Object) element).getInvocationId(), trace));
		}
		return false;
	}

	@Override
	public StackTraceElement[] getTrace() {
		// The most recently offered trace, or null when the deque is empty.
		WrappedStackTrace wrappedTrace = deque.peekLast();
		if (wrappedTrace != null) {
			return wrappedTrace.getTrace();
		} else {
			return null;
		}
	}
}
