package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;

/**
 * A node of the transaction structure: the tree of the paths that transactions took through the
 * traced components. Children are reached by key and created on first use through an
 * ITransactionElementProvider; elements not touched for long age out of the tree.
 */
public interface ITransactionElement {

	ITransactionElement getParent();

	/**
	 * Iterates the children; the iterator does not support removal.
	 */
	Iterator iterateChildren();

	int countChildren();

	boolean hasChildren();

	boolean isLastInTransaction();

	/**
	 * The child under the key, created through the provider if there is none yet.
	 */
	ITransactionElement goToChild(Object key, ITransactionElementProvider provider);

	ITransactionElement goToChild(Object key, IStackElement data, ITransactionElementProvider provider);

	/**
	 * The child that a transaction step starting with the key leads to, created through
	 * {@link ITransactionElementProvider#getElementOnStartTrace} if there is none yet.
	 * 
	 * @throws TransactionTransitionException
	 *             when the structure refuses a new element
	 */
	ITransactionElement goToChildStartTransaction(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider);

	/**
	 * The child that ends the transaction step, created through
	 * {@link ITransactionElementProvider#getElementOnEndTrace} if there is none yet.
	 * 
	 * @throws TransactionTransitionException
	 *             when the structure refuses a new element
	 */
	ITransactionElement goToChildEndTransaction(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider);

	/**
	 * Where the walk through the structure goes on when the transaction step of this element
	 * ends.
	 */
	ITransactionElement getNextOnEndTransaction();

	void terminateTransaction(String endKey);

	/**
	 * The subscriber that downstream errors are reported to, or null.
	 */
	IErrorSubscriber getErrorSubscriber();

	/**
	 * The subscriber that downstream stalls are reported to, or null.
	 */
	IStallSubscriber getStallSubscriber();

	/**
	 * The subscriber that downstream faults are reported to, or null.
	 */
	IFaultSubscriber getFaultSubscriber();

	/**
	 * Marks the element as used at the given time; returns the element.
	 */
	ITransactionElement touch(long now);

	ITransactionElement touch();

	long lastTouched();

	void markReadTime(long readTime);

	boolean wasTouchedSinceLastReadTime();

	/**
	 * Bit mask of the published metrics this element may create.
	 */
	long getFilterEnablerBit();

	/**
	 * Called once the element is part of the structure.
	 */
	void notifyPublished();

	/**
	 * Called once the element was taken out of the structure.
	 */
	void notifyRemoved();

	boolean isNotValid();

	/**
	 * Distance of the element from the root of the structure.
	 */
	short getDepth();

	/**
	 * Makes the element report its app map data again at the next check.
	 */
	void resetAppMapStamp();

	int getAgentFeatureIndicant();

	void setAgentFeatureIndicant(int agentFeatureIndicant);
}
