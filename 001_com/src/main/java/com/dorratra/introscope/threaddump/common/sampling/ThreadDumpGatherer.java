package com.dorratra.introscope.threaddump.common.sampling;

import com.dorratra.introscope.threaddump.common.WilyThreadDump;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Merges stack traces into four call trees. Top-down trees are rooted at each outermost frame and
 * bottom-up trees at each innermost frame. The NoLines variants set every line number to 0, so
 * frames differing only by line merge into one node.
 */
public class ThreadDumpGatherer implements IConstructorExternalizable {
	private Map fTopLevelNodes;
	private Map fTopLevelNodesNoLines;
	private Map fBottomLevelNodes;
	private Map fBottomLevelNodesNoLines;
	/**
	 * Number of traces counted as running; ThreadDumpTreeNode.dump uses it as the 100% base.
	 */
	private int fTraceCount;

	/**
	 * Must read in exactly the order writeExternal writes.
	 */
	public ThreadDumpGatherer(ObjectInput in) throws IOException,
			ClassNotFoundException {
		fTopLevelNodes = (Map) in.readObject();
		fTopLevelNodesNoLines = (Map) in.readObject();
		fBottomLevelNodes = (Map) in.readObject();
		fBottomLevelNodesNoLines = (Map) in.readObject();
		fTraceCount = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fTopLevelNodes);
		out.writeObject(fTopLevelNodesNoLines);
		out.writeObject(fBottomLevelNodes);
		out.writeObject(fBottomLevelNodesNoLines);
		out.writeInt(fTraceCount);
	}

	public ThreadDumpGatherer() {
		fTopLevelNodes = new HashMap();
		fTopLevelNodesNoLines = new HashMap();
		fBottomLevelNodes = new HashMap();
		fBottomLevelNodesNoLines = new HashMap();
		clear();
	}

	public void clear() {
		fTopLevelNodes.clear();
		fTopLevelNodesNoLines.clear();
		fBottomLevelNodes.clear();
		fBottomLevelNodesNoLines.clear();
		fTraceCount = 0;
	}

	/**
	 * Guesses if the thread is actually running, or just waiting for I/O
	 */
	private boolean isThreadRunning(WilyThreadInfo thread) {
		if (thread.getThreadState().equals("RUNNABLE")) {
			java.lang.StackTraceElement[] trace = thread.getStackTrace();
			// A RUNNABLE thread with an empty trace counts as running. It raises fTraceCount but
			// adds no nodes.
			if (trace.length > 0) {
				if (trace[0].getMethodName().equals("socketAccept"))
					return false;
				
				if (trace[0].getLineNumber() == -2) {
					String methodName = trace[0].getMethodName();
					if (methodName.equals("socketRead0"))
						return false;	
					if (methodName.equals("socketWrite0"))
						return false;
					if (methodName.equals("readBytes"))
						return false;
				} 
			}
			return true;
		} else if (thread.getThreadState().equals("BLOCKED")) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the stack information in the dump to the calling tree
	 * 
	 * @param dump
	 */
	public void addThreadDump(WilyThreadDump dump) {
		WilyThreadInfo[] threads = dump.getThreads();

		for (int i = 0; i < threads.length; ++i) {
			if (isThreadRunning(threads[i])) {
				// Counted once per running thread per dump, so a thread seen in 10 dumps adds 10
				// to the base.
				++fTraceCount;
				addThreadToTop(threads[i]);
				addThreadToBottom(threads[i]);
			}
		}
	}

	/**
	 * Adds to the top of the stack tree
	 */
	private void addThreadToTop(WilyThreadInfo info) {
		StackTraceElement[] trace = info.getStackTrace();
		ThreadDumpTreeNode regularNode = null;
		ThreadDumpTreeNode noLineNode = null;

		// Nodes from the outermost caller to the innermost frame
		for (int i = trace.length - 1; i >= 0; --i) {
			// Line 0 makes frames equal across lines, since StackTraceElement equality includes
			// the line number.
			StackTraceElement convertedElement = new StackTraceElement(trace[i]
					.getClassName(), trace[i].getMethodName(),
					trace[i].getFileName(), 0);

			if (i == trace.length - 1) {
				// Start at the outermost caller.
				regularNode = (ThreadDumpTreeNode) fTopLevelNodes.get(trace[i]);
				if (regularNode == null) {
					regularNode = new ThreadDumpTreeNode(trace[i]);
					fTopLevelNodes.put(trace[i], regularNode);
				}

				noLineNode = (ThreadDumpTreeNode) fTopLevelNodesNoLines
						.get(convertedElement);
				if (noLineNode == null) {
					noLineNode = new ThreadDumpTreeNode(convertedElement);
					fTopLevelNodesNoLines.put(convertedElement, noLineNode);
				}
			} else {
				// getNode creates the child when absent, which is how the tree grows.
				regularNode = regularNode.getNode(trace[i]);
				noLineNode = noLineNode.getNode(convertedElement);
			}

			regularNode.incrementHitCount();
			noLineNode.incrementHitCount();
		}
	}

	/**
	 * Adds to the bottom of the stack tree
	 */
	private void addThreadToBottom(WilyThreadInfo info) {
		StackTraceElement[] trace = info.getStackTrace();
		ThreadDumpTreeNode regularNode = null;
		ThreadDumpTreeNode noLineNode = null;

		// Nodes from Top element to bottom element (top of stack to the bottom)
		for (int i = 0; i < trace.length; ++i) {
			StackTraceElement convertedElement = new StackTraceElement(trace[i]
					.getClassName(), trace[i].getMethodName(),
					trace[i].getFileName(), 0);

			if (i == 0) {
				// Start at the innermost frame.
				regularNode = (ThreadDumpTreeNode) fBottomLevelNodes
						.get(trace[i]);
				if (regularNode == null) {
					regularNode = new ThreadDumpTreeNode(trace[i]);
					fBottomLevelNodes.put(trace[i], regularNode);
				}

				noLineNode = (ThreadDumpTreeNode) fBottomLevelNodesNoLines
						.get(convertedElement);
				if (noLineNode == null) {
					noLineNode = new ThreadDumpTreeNode(convertedElement);
					fBottomLevelNodesNoLines.put(convertedElement, noLineNode);
				}
			} else {
				regularNode = regularNode.getNode(trace[i]);
				noLineNode = noLineNode.getNode(convertedElement);
			}

			regularNode.incrementHitCount();
			noLineNode.incrementHitCount();
		}
	}

	/**
	 * @param withLines
	 *            If true, returns the full tree, otherwise the special tree table
	 *            without lines is returned.
	 * @return Top level tree array
	 */
	public ThreadDumpTreeNode[] getTopDownTree(boolean withLines) {
		// Returns a new array; its order follows the HashMap and is not sorted.
		if (withLines)
			return (ThreadDumpTreeNode[]) fTopLevelNodes
					.values()
					.toArray(
							new ThreadDumpTreeNode[fTopLevelNodes
									.size()]);
		else
			return (ThreadDumpTreeNode[]) fTopLevelNodesNoLines
					.values()
					.toArray(
							new ThreadDumpTreeNode[fTopLevelNodesNoLines
									.size()]);

	}

	/**
	 * @param withLines
	 *            If true, returns the full tree, otherwise the special tree table
	 *            without lines is returned.
	 * @return Bottom level tree array
	 */
	public ThreadDumpTreeNode[] getBottomUpTree(boolean withLines) {
		if (withLines)
			return (ThreadDumpTreeNode[]) fBottomLevelNodes
					.values()
					.toArray(
							new ThreadDumpTreeNode[fBottomLevelNodes
									.size()]);
		else
			return (ThreadDumpTreeNode[]) fBottomLevelNodesNoLines.values()
					.toArray(
							new ThreadDumpTreeNode[fBottomLevelNodesNoLines
									.size()]);
	}

	/**
	 * Dumps the call tree
	 * @param out Target stream
	 */
	public void dump(java.io.PrintStream out) {
		out.println("TOP DOWN THREAD SAMPLE");
		out.println("===================================");
		ThreadDumpTreeNode[] nodes;

		nodes = getTopDownTree(true);
		// Top-down and bottom-up roots share the same fTraceCount, so each section's root
		// percentages relate to the same total.
		for (int i = 0; i < nodes.length; ++i)
			nodes[i].dump(out, fTraceCount);

		out.println("BOTTOM UP THREAD SAMPLE");
		out.println("===================================");

		nodes = getBottomUpTree(true);
		for (int i = 0; i < nodes.length; ++i)
			nodes[i].dump(out, fTraceCount);
	}
}
