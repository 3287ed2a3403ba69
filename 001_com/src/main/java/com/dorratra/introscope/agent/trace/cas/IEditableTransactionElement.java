package com.dorratra.introscope.agent.trace.cas;

/**
 * A transaction element whose children can be visited and removed, as aging does.
 */
public interface IEditableTransactionElement {

	/**
	 * Offers each child to the editor and removes those it chooses.
	 */
	void offerChildrenForEdit(IChildEditor editor);

	/**
	 * Offers each child to the reader.
	 */
	void offerChildrenForRead(IChildRead reader);

	void clearAllChildren();
}
