package com.dorratra.introscope.agent.trace.cas;

/**
 * The element that marks where a transaction step ended. It has no children of its own but the
 * end of a further step; the walk goes on from its parent's next element.
 */
public class EndTransactionElement extends APureSetTransactionElement {

	public EndTransactionElement(ITransactionElement parent) {
		super(parent, false);
	}

	public boolean isLastInTransaction() {
		return true;
	}

	/**
	 * Where the parent's step goes on, or this element for an end without a parent.
	 */
	public ITransactionElement getNextOnEndTransaction() {
		ITransactionElement parent = getParent();
		return parent == null ? this : parent.getNextOnEndTransaction();
	}

	public void notifyPublished() {
	}

	public void notifyRemoved() {
		invalidate();
	}

	public String toString() {
		return getParent() + "-->(End)"; //$NON-NLS-1$
	}
}
