package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tree of the paths that transactions take through the traced components. Each thread keeps
 * a cursor into the tree (on its stack elements): a component that starts moves the cursor to the
 * child under its key, a component that ends moves it to the end child and then on to where the
 * enclosing component continues. The first component of a transaction starts at the root.
 * <p>
 * Along the way the structure updates the metrics of the elements (through the IMetricUpdater),
 * offers the elements to the transaction trace (through the ITransactionInstanceProvider) and
 * tells its ITransactionEventListeners. An element that the structure refuses to create aborts the
 * transaction.
 */
public abstract class TransactionStructure implements ITransactionStructure {

	private static final String kRootKey = "Root"; //$NON-NLS-1$

	private final ITransactionElement fRoot;

	private final CopyOnWriteArrayList<ITransactionEventListener> fListeners = new CopyOnWriteArrayList<ITransactionEventListener>();

	/**
	 * @param provider
	 *            makes the root element, with a null parent
	 */
	public TransactionStructure(ITransactionElementProvider provider) {
		fRoot = provider.getElement(kRootKey, null);
	}

	public ITransactionElement getRoot() {
		return fRoot;
	}

	/**
	 * The agent the listeners are told about; null until the agent is set.
	 */
	public abstract IAgent getAgent();

	/**
	 * Decides whether the element is offered to the instance provider for the transaction trace.
	 */
	protected abstract boolean conditionalStartTransactionInstanceCreate(ITransactionInstanceProvider instanceProvider,
			IStackElement data, ITransactionElement element, int tracerIndex, boolean onStartTransaction,
			boolean doTrySampling);

	/**
	 * Offers the end of a component to the instance provider if its start was offered.
	 */
	protected abstract void conditionalEndTransactionInstanceCreate(ITransactionInstanceProvider instanceProvider,
			IStackElement data, ITransactionElement element, int tracerIndex);

	/**
	 * Gives the stack element a fresh collect status for a new transaction.
	 */
	protected abstract void refreshTransactionCollectionStatus(IStackElement data);

	public void registerTxnEventListener(ITransactionEventListener listener) {
		if (listener != null) {
			fListeners.addIfAbsent(listener);
		}
	}

	/**
	 * Marks the transaction of the current thread aborted; its stack elements are no longer
	 * submitted.
	 */
	public void abortTransaction(Throwable th, IStackElement data) {
		VirtualStack.abortTransaction();
	}

	/*
	 * Start of a transaction: the component is the first one on its thread.
	 */

	public ITransactionElement submitStartTransaction(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider) {
		return submitStartTransaction(key, tracerIndex, data, provider, instanceProvider, null);
	}

	public ITransactionElement submitStartTransaction(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider, IMetricUpdater updater) {
		data.markStartTransaction();
		refreshTransactionCollectionStatus(data);
		ITransactionElement element = goToStart(getRoot(), key, tracerIndex, data, provider);
		if (element == null) {
			return null;
		}
		data.setStartTransactionElement(element);
		fireTransactionStarted(data);
		onStart(element, tracerIndex, data, instanceProvider, updater, true);
		return element;
	}

	/**
	 * Moves from the root to the child under the key for a tracer that takes no part in the
	 * transaction: nothing is marked, offered or told.
	 */
	public ITransactionElement submitStartTransactionNoBlameTracer(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider) {
		return goToStart(getRoot(), key, tracerIndex, data, provider);
	}

	/*
	 * A component that starts inside a running transaction.
	 */

	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider) {
		return submitNextStartTransaction(key, cursor, tracerIndex, data, provider, null, null);
	}

	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider) {
		return submitNextStartTransaction(key, cursor, tracerIndex, data, provider, instanceProvider, null);
	}

	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider, IMetricUpdater updater) {
		return submitNextStartTransaction(key, cursor, tracerIndex, data, provider, null, updater);
	}

	public ITransactionElement submitNextStartTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider,
			IMetricUpdater updater) {
		ITransactionElement element = goToStart(cursor, key, tracerIndex, data, provider);
		if (element == null) {
			return null;
		}
		onStart(element, tracerIndex, data, instanceProvider, updater, false);
		return element;
	}

	/*
	 * A component that ends; endsTransaction is true for the last component of the transaction.
	 * The result is the cursor that the enclosing component continues from.
	 */

	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider) {
		return submitNextEndTransaction(key, cursor, tracerIndex, data, provider, null, null, false);
	}

	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider) {
		return submitNextEndTransaction(key, cursor, tracerIndex, data, provider, instanceProvider, null, false);
	}

	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider,
			boolean endsTransaction) {
		return submitNextEndTransaction(key, cursor, tracerIndex, data, provider, instanceProvider, null,
				endsTransaction);
	}

	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider, IMetricUpdater updater, boolean endsTransaction) {
		return submitNextEndTransaction(key, cursor, tracerIndex, data, provider, null, updater, endsTransaction);
	}

	public ITransactionElement submitNextEndTransaction(Object key, ITransactionElement cursor, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider,
			IMetricUpdater updater, boolean endsTransaction) {
		ITransactionElement element;
		try {
			element = cursor.goToChildEndTransaction(key, tracerIndex, data, provider);
		} catch (TransactionTransitionException e) {
			abortTransaction(e, data);
			return null;
		}
		element.touch();
		if (updater != null) {
			updater.doOnEndTrace(tracerIndex, data, element);
		}
		if (instanceProvider != null) {
			conditionalEndTransactionInstanceCreate(instanceProvider, data, element, tracerIndex);
		}
		fireComponentRemoved(data);
		ITransactionElement next = element.getNextOnEndTransaction();
		data.setCursor(next);
		if (endsTransaction) {
			firePreTransactionEnd(data);
			if (instanceProvider != null) {
				instanceProvider.suggestEndTrace(tracerIndex, data, element);
			}
			firePostTransactionEnd(data);
		}
		return next;
	}

	/**
	 * Moves to the child under the key without starting or ending anything.
	 */
	public ITransactionElement submitNextCursor(Object key, ITransactionElement cursor, IStackElement data,
			ITransactionElementProvider provider) {
		try {
			ITransactionElement element = cursor.goToChild(key, data, provider);
			element.touch();
			return element;
		} catch (TransactionTransitionException e) {
			abortTransaction(e, data);
			return null;
		}
	}

	private ITransactionElement goToStart(ITransactionElement cursor, Object key, int tracerIndex,
			IStackElement data, ITransactionElementProvider provider) {
		try {
			ITransactionElement element = cursor.goToChildStartTransaction(key, tracerIndex, data, provider);
			element.touch();
			data.setCursor(element);
			return element;
		} catch (TransactionTransitionException e) {
			abortTransaction(e, data);
			return null;
		}
	}

	private void onStart(ITransactionElement element, int tracerIndex, IStackElement data,
			ITransactionInstanceProvider instanceProvider, IMetricUpdater updater, boolean onStartTransaction) {
		if (updater != null) {
			updater.doOnStartTrace(tracerIndex, data, element);
		}
		if (instanceProvider != null) {
			conditionalStartTransactionInstanceCreate(instanceProvider, data, element, tracerIndex,
					onStartTransaction, true);
		}
		fireComponentAdded(data);
	}

	private void fireTransactionStarted(IStackElement data) {
		for (ITransactionEventListener listener : fListeners) {
			listener.transactionStartedCallback(getAgent(), data);
		}
	}

	private void fireComponentAdded(IStackElement data) {
		for (ITransactionEventListener listener : fListeners) {
			listener.transactionComponentAddCallback(getAgent(), data);
		}
	}

	private void fireComponentRemoved(IStackElement data) {
		for (ITransactionEventListener listener : fListeners) {
			listener.transactionComponentRemoveCallback(getAgent(), data);
		}
	}

	private void firePreTransactionEnd(IStackElement data) {
		for (ITransactionEventListener listener : fListeners) {
			listener.preTransactionEndCallback(getAgent(), data);
		}
	}

	private void firePostTransactionEnd(IStackElement data) {
		for (ITransactionEventListener listener : fListeners) {
			listener.postTransactionEndCallback(getAgent(), data);
		}
	}

	/**
	 * Prints the tree, one element a line indented by its depth, and the number of distinct
	 * repositories its elements use.
	 */
	@SuppressWarnings("unchecked")
	public void dump(PrintStream out) {
		Set reps = new HashSet();
		Stack<Object[]> stack = new Stack<Object[]>();
		stack.push(new Object[] { getRoot(), Integer.valueOf(0) });
		while (!stack.isEmpty()) {
			Object[] next = stack.pop();
			ITransactionElement leaf = (ITransactionElement) next[0];
			int depth = ((Integer) next[1]).intValue();
			for (int i = 0; i < depth; i++) {
				out.print("  "); //$NON-NLS-1$
			}
			printNodeString(out, leaf);
			out.println();
			addReps(reps, leaf);
			Iterator children = leaf.iterateChildren();
			while (children != null && children.hasNext()) {
				stack.push(new Object[] { children.next(), Integer.valueOf(depth + 1) });
			}
		}
		reps.remove(null);
		out.println("[Size of reps=" + reps.size()); //$NON-NLS-1$
	}

	protected void printNodeString(PrintStream out, ITransactionElement leaf) {
		out.print(leaf.toString() + "[" + leaf.countChildren() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Adds the repositories of the element to the set.
	 */
	protected void addReps(Set reps, ITransactionElement leaf) {
	}
}
