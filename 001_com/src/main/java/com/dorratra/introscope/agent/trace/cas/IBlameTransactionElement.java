package com.dorratra.introscope.agent.trace.cas;

/**
 * A blame point in the transaction structure, linked to the preceding blame point and the first
 * one of its stack.
 */
public interface IBlameTransactionElement extends ITransactionElement {

	boolean isFrontend();

	boolean isBackend();

	boolean isAutomaticEntryPoint();

	/**
	 * returns the start trace transaction element point of this transaction
	 * element. It is usually the first blame transaction element in the current
	 * stack.
	 * 
	 * @return the first blame point in the stack
	 */
	IBlameTransactionElement getStartTraceBlamePoint();

	/**
	 * the blame point from the same stack that precedes this blame point.
	 * @return
	 */
	IBlameTransactionElement getPreviousBlamePoint();

	/**
	 * True if this element or any preceding blame point in the same stack is a backend.
	 */
	boolean hasBackendInStack();
	/**
	 * get the component name of this backend (or of the backend to which this belongs).
	 * @return
	 */
	String getComponentName() ;
	
	/**
	 * get the name of the resource represented by this transaction element.
	 * @return
	 */
	String getResourceName();
}
