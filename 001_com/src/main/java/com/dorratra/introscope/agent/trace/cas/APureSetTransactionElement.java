/*
 * Keeps a transaction element's children as key-to-element entries in a copy-on-write list, plus
 * the single end-transaction child held by the base class. A lookup scans the list. On a miss it
 * runs the structure's count check, asks the provider for a new element and publishes it with
 * addIfAbsent, retrying when another thread published first. Iteration, counting and reading treat
 * the end child as one more child alongside the list entries.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class APureSetTransactionElement extends
		AbstractTransactionElement implements ITransactionElement,
		IEditableTransactionElement {

	/**
	 * Yields the end-transaction child first, if one is set when next() is first called, and then
	 * the entries of a snapshot of the list taken when the iterator was built.
	 */
	static public class PureSetIterator implements Iterator {

		boolean hasStartedUsingSnapshotIterator = false;
		final AtomicReference fEnd;
		final Iterator snapshotIterator;

		PureSetIterator(CopyOnWriteArrayList set, AtomicReference end) {
			fEnd = end;
			snapshotIterator = set.iterator();
		}

		public boolean hasNext() {
			if (hasStartedUsingSnapshotIterator) {
				return snapshotIterator.hasNext();
			} else {
				return fEnd.get() != null || snapshotIterator.hasNext();
			}

		}

		public Object next() {

			if (hasStartedUsingSnapshotIterator) {
				return snapshotIterator.next();
			} else {
				// With no end child set, the flag is flipped and next() recurses once, falling
				// through to the snapshot iterator.
				Object o = fEnd.get();
				if (o == null) {
					hasStartedUsingSnapshotIterator = true;
					return next();
				} else {
					hasStartedUsingSnapshotIterator = true;
					return o;
				}
			}

		}

		public void remove() {

		}

	}

	public APureSetTransactionElement(final ITransactionElement parent,
			boolean isStartTrace) {
		super(parent, isStartTrace);
	}

	/**
	 * Holds SetElement entries; copy-on-write lets readers index or iterate without locking while
	 * writers add or remove.
	 */
	private final CopyOnWriteArrayList fSet = new CopyOnWriteArrayList();

	@SuppressWarnings("unchecked")
	public Iterator iterateChildren() {
		return new PureSetIterator(fSet, fEndTransactionChild); // $JL-UNMOD$ not
		// meant to be
		// modified
	}

	@SuppressWarnings("unchecked")
	public int countChildren() {
		// Example: three set entries and an end child give 4.
		int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
		return fSet.size() + sizeOfEnd;
	}

	public boolean isLastInTransaction() {
		return false;
	}

	public ITransactionElement goToChild(final Object key,
			final ITransactionElementProvider provider) {
		return goToChildStartTransaction(key, 0, null, provider);
	}

	@SuppressWarnings("unchecked")
	public ITransactionElement goToChildStartTransaction(final Object key,
			final int tracerIndex, final IStackElement data,
			final ITransactionElementProvider provider) {

		// The size is captured once; if entries are removed concurrently, get(i) past the new end
		// throws IndexOutOfBoundsException, which is swallowed so the scan simply ends short.
		int currentSize = fSet.size();
		for (int i = 0; i < currentSize; i++)

			try {
				SetElement se = ((SetElement) fSet.get(i));
				if (!se.equalsObject(key)) {
					continue;
				}
				 // A hit may still flag the stack data for a discovery trace when the structure's
				 // aging counter has moved since this element last recorded it.
				 needToSendDiscoveryTraceAgain(data, se.element);
				return se.element;
			} catch (IndexOutOfBoundsException e) {
				// the list shrank concurrently
			}

		// If it is not in the list, put it.

		checkCount(provider, key, tracerIndex, data, (ITransactionElement) this);
		ITransactionElement result = provider
				.getElementOnStartTrace(key, tracerIndex, data,
						(ITransactionElement) this);
		SetElement newElement = new SetElement(key, result);
		// addIfAbsent fails when an equal SetElement was added by another thread after the scan;
		// the recursive call then finds and returns that entry, so the element built here is
		// dropped without being notified as published.
		if (fSet.addIfAbsent(newElement)) {
			result.notifyPublished();
			markTransactionElementForDiscoveryTrace(data, result);
			return result;
		}
		return goToChildStartTransaction(key, tracerIndex, data, provider);

	}

	public void terminateTransaction(String endKey) {
	}

	@SuppressWarnings("unchecked")
	public boolean hasChildren() {
		return fSet.size() > 0 || fEndTransactionChild.get() != null;
	}

	public ITransactionElement goToChild(Object keyToNextStep,
			IStackElement currentData, ITransactionElementProvider elementProvider) {
		return goToChildStartTransaction(keyToNextStep, 0, currentData,
				elementProvider);
	}

	public IErrorSubscriber getErrorSubscriber() {
		return null;
	}

	public IStallSubscriber getStallSubscriber() {
		return null;
	}

	public IFaultSubscriber getFaultSubscriber() {
		return null;
	}

	public ITransactionElement getNextOnEndTransaction() {
		return this;

	}

	@SuppressWarnings("unchecked")
	public void offerChildrenForEdit(IChildEditor editor) {
		// The copy-on-write iterator walks a snapshot, so removing entries from fSet inside the
		// loop does not disturb it.
		Iterator i = fSet.iterator();
		while (i.hasNext()) {
			SetElement se = (SetElement) i.next();
			ITransactionElement e = se.element;
			if (editor.removeElement(e, se.key)) {
				fSet.remove(se);
				editor.onPostRemove(se);
			}

		}
	}

	@SuppressWarnings("unchecked")
	public void offerChildrenForRead(IChildRead reader) {
		int currentSize = fSet.size();
		for (int i = 0; i < currentSize; i++) {

			try {

				SetElement se = ((SetElement) fSet.get(i));
				ITransactionElement e = se.element;
				reader.readElement(e);
			} catch (IndexOutOfBoundsException e) {
				// the list shrank concurrently
			}

		}
		// The end child is offered last, after all set entries.
		ITransactionElement e = (ITransactionElement) fEndTransactionChild
				.get();
		if (e != null) {
			reader.readElement(e);

		}
	}

	@SuppressWarnings("unchecked")
	public void clearAllChildren() {
		fSet.clear();
		fEndTransactionChild.set(null);
	}

}
