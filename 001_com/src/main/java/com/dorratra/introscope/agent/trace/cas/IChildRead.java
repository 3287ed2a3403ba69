package com.dorratra.introscope.agent.trace.cas;

/**
 * Visits the children of an element; see
 * {@link IEditableTransactionElement#offerChildrenForRead(IChildRead)}.
 */
public interface IChildRead {

	void readElement(ITransactionElement element);
}
