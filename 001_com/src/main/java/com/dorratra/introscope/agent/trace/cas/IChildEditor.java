package com.dorratra.introscope.agent.trace.cas;

/**
 * Decides which children of an element are removed; see
 * {@link IEditableTransactionElement#offerChildrenForEdit(IChildEditor)}.
 */
public interface IChildEditor {

	/**
	 * True if the child under the key is to be removed.
	 */
	boolean removeElement(ITransactionElement element, Object key);

	/**
	 * Called for each child after it was removed.
	 */
	void onPostRemove(ITransactionElement removed);
}
