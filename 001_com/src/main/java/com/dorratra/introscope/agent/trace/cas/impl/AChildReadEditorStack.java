package com.dorratra.introscope.agent.trace.cas.impl;

import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.ArrayList;

/**
 * A stack of transaction elements for walking the structure without recursion; its editor pushes
 * every child it is offered.
 */
public class AChildReadEditorStack {

	private final ArrayList<ITransactionElement> fStack = new ArrayList<ITransactionElement>();

	private final IChildRead fEditor = new IChildRead() {
		public void readElement(ITransactionElement element) {
			push(element);
		}
	};

	public void push(ITransactionElement element) {
		fStack.add(element);
	}

	/**
	 * The element pushed last; the stack must not be empty.
	 */
	public ITransactionElement pop() {
		return fStack.remove(fStack.size() - 1);
	}

	public boolean isEmpty() {
		return fStack.isEmpty();
	}

	public void clear() {
		fStack.clear();
	}

	/**
	 * The reader that pushes each element it reads onto this stack.
	 */
	public IChildRead getEditor() {
		return fEditor;
	}
}
