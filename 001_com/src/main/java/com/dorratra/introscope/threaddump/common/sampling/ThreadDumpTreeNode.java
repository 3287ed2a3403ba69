package com.dorratra.introscope.threaddump.common.sampling;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One frame in a call tree with its hit count and children keyed by StackTraceElement.
 */
public class ThreadDumpTreeNode implements IConstructorExternalizable {
	private StackTraceElement fCodeLocation;
	private Map fNodes;
	private int fHitCount;

	/**
	 * Must read in exactly the order writeExternal writes.
	 */
	public ThreadDumpTreeNode(ObjectInput in) throws ClassNotFoundException, IOException {
		fCodeLocation = (StackTraceElement) in.readObject();
		fNodes = (Map) in.readObject();
		fHitCount = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fCodeLocation);
		out.writeObject(fNodes);
		out.writeInt(fHitCount);
	}

	public ThreadDumpTreeNode(StackTraceElement codeLocation) {
		fCodeLocation = codeLocation;
		fNodes = new HashMap();
	}

	/**
	 * Warning!
	 * Modifies the node tree if the specified location entry doesn't exist,
	 * in which case it is created
	 * 
	 * @param codeLocation
	 * @return Returns a matching node for code location.
	 */
	public ThreadDumpTreeNode getNode(StackTraceElement codeLocation) {
		ThreadDumpTreeNode node = (ThreadDumpTreeNode) fNodes.get(codeLocation);
		if (node == null) {
			node = new ThreadDumpTreeNode(codeLocation);
			fNodes.put(codeLocation, node);
		}
		return node;
	}

	/**
	 * @return The location of the actual node in the tree.
	 */
	public StackTraceElement getCodeLocation() {
		return fCodeLocation;
	}

	/**
	 * Increment the hit count of this node
	 */
	public void incrementHitCount() {
		++fHitCount;
	}

	/**
	 * @return The number of time in the callstack this code location node appeared.
	 */
	public int getHitCount() {
		return fHitCount;
	}

	private static void tabs(java.io.PrintStream out, int indent) {
		for (int i = 0; i < indent; ++i)
			out.print("   ");
	}

	public ThreadDumpTreeNode[] getChildren() {
		return (ThreadDumpTreeNode[]) fNodes.values().toArray(
				new ThreadDumpTreeNode[fNodes.size()]);
	}

	private static String getNodePrintableName(ThreadDumpTreeNode node) {
		String className = node.getCodeLocation().getClassName();

		// Finds the last '.', so the package is dropped from the printed name.
		int index = className.length() - 1;
		for (; index >= 0; --index)
			if (className.charAt(index) == '.')
				break;

		String line;
		// Non-positive line numbers, such as -2 for native frames or 0 in the no-line trees, print
		// as unknown with the raw value.
		if (node.getCodeLocation().getLineNumber() > 0)
			line = " line: " + node.getCodeLocation().getLineNumber();
		else
			line = " unknown line (" + node.getCodeLocation().getLineNumber()
					+ ")";

		// Without a '.' the class has no package, and the element's own toString() is printed
		// instead.
		if (index >= 0)
			return className.substring(index + 1) + "."
					+ node.getCodeLocation().getMethodName() + line;
		else
			return node.getCodeLocation().toString();
	}

	private static void dump(ThreadDumpTreeNode node, java.io.PrintStream out,
			int totalCount, int indent) {
		tabs(out, indent);

		// scaled by 100 to get a percentage
		int hitCount = node.getHitCount() * 100;
		hitCount = hitCount / totalCount;

		out.println("[" + hitCount + "%] " + getNodePrintableName(node));

		ThreadDumpTreeNode[] children = node.getChildren();
		for (int i = 0; i < children.length; ++i)
			dump(children[i], out, totalCount, indent + 1);
	}

	public void dump(java.io.PrintStream out, int totalCount) {
		dump(this, out, totalCount, 0);
	}
}
