package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transaction element that keeps its children in a copy-on-write list while they are few, and
 * moves them into a concurrent map once there are more than kMaxListSize, so lookups stay cheap
 * for elements with many children. Children are stored as SetElement (key and element) in both
 * modes; the end-transaction child is kept apart, as in AbstractTransactionElement.
 */
public abstract class AMixedTransactionElement extends AbstractTransactionElement implements
		IEditableTransactionElement {

	/**
	 * Number of children above which the element switches from the list to the map.
	 */
	static final int kMaxListSize = 8;

	private final CopyOnWriteArrayList fList = new CopyOnWriteArrayList();

	private volatile ConcurrentHashMap fMap;

	/**
	 * True once the children are in the map; never goes back to false.
	 */
	protected volatile boolean fUseMap = false;

	private final WeakReference<AMixedTransactionElement> fWeakReference = new WeakReference<AMixedTransactionElement>(
			this);

	public AMixedTransactionElement(final ITransactionElement parent, final boolean isStartTrace) {
		super(parent, isStartTrace);
	}

	/**
	 * A weak reference to this element, made once, for holders that must not keep it from
	 * aging out.
	 */
	public WeakReference<AMixedTransactionElement> getWeakReference() {
		return fWeakReference;
	}

	/**
	 * The children as SetElement objects: the end-transaction child first (unwrapped), then a
	 * snapshot of the others.
	 */
	@SuppressWarnings("unchecked")
	public Iterator iterateChildren() {
		List snapshot = new ArrayList();
		Object end = fEndTransactionChild.get();
		if (end != null) {
			snapshot.add(end);
		}
		if (fUseMap) {
			snapshot.addAll(fMap.values());
		} else {
			snapshot.addAll(fList);
		}
		return snapshot.iterator();
	}

	public int countChildren() {
		int sizeOfEnd = fEndTransactionChild.get() == null ? 0 : 1;
		return (fUseMap ? fMap.size() : fList.size()) + sizeOfEnd;
	}

	public boolean hasChildren() {
		return countChildren() > 0;
	}

	public boolean isLastInTransaction() {
		return false;
	}

	public ITransactionElement goToChild(final Object key, final ITransactionElementProvider provider) {
		return goToChildStartTransaction(key, 0, null, provider);
	}

	public ITransactionElement goToChild(Object key, IStackElement data, ITransactionElementProvider provider) {
		return goToChildStartTransaction(key, 0, data, provider);
	}

	private SetElement findChild(Object key) {
		if (fUseMap) {
			return (SetElement) fMap.get(key);
		}
		int currentSize = fList.size();
		for (int i = 0; i < currentSize; i++) {
			try {
				SetElement se = (SetElement) fList.get(i);
				if (se.equalsObject(key)) {
					return se;
				}
			} catch (IndexOutOfBoundsException e) {
				// the list shrank concurrently
			}
		}
		// The list may have been moved into the map meanwhile.
		return fUseMap ? (SetElement) fMap.get(key) : null;
	}

	/**
	 * Returns the existing child under the key, or creates it through the provider. When two
	 * threads create the same child, one of them wins and both get the winner's element.
	 */
	public ITransactionElement goToChildStartTransaction(final Object key, final int tracerIndex,
			final IStackElement data, final ITransactionElementProvider provider) {
		SetElement found = findChild(key);
		if (found != null) {
			needToSendDiscoveryTraceAgain(data, found.element);
			return found.element;
		}
		checkCount(provider, key, tracerIndex, data, this);
		ITransactionElement result = provider.getElementOnStartTrace(key, tracerIndex, data, this);
		SetElement newElement = new SetElement(key, result);
		if (addChild(newElement)) {
			result.notifyPublished();
			markTransactionElementForDiscoveryTrace(data, result);
			return result;
		}
		return goToChildStartTransaction(key, tracerIndex, data, provider);
	}

	@SuppressWarnings("unchecked")
	private synchronized boolean addChild(SetElement newElement) {
		if (fUseMap) {
			return fMap.putIfAbsent(newElement.key, newElement) == null;
		}
		if (!fList.addIfAbsent(newElement)) {
			return false;
		}
		if (fList.size() > kMaxListSize) {
			ConcurrentHashMap map = new ConcurrentHashMap();
			Iterator i = fList.iterator();
			while (i.hasNext()) {
				SetElement se = (SetElement) i.next();
				map.put(se.key, se);
			}
			fMap = map;
			fUseMap = true;
			fList.clear();
		}
		return true;
	}

	public void terminateTransaction(String endKey) {
	}

	public ITransactionElement getNextOnEndTransaction() {
		return this;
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

	public void notifyPublished() {
	}

	public void notifyRemoved() {
		invalidate();
	}

	public synchronized void offerChildrenForEdit(IChildEditor editor) {
		Iterator i = fUseMap ? fMap.values().iterator() : fList.iterator();
		while (i.hasNext()) {
			SetElement se = (SetElement) i.next();
			if (editor.removeElement(se.element, se.key)) {
				if (fUseMap) {
					fMap.remove(se.key, se);
				} else {
					fList.remove(se);
				}
				editor.onPostRemove(se.element);
			}
		}
	}

	public void offerChildrenForRead(IChildRead reader) {
		Iterator i = fUseMap ? fMap.values().iterator() : fList.iterator();
		while (i.hasNext()) {
			reader.readElement(((SetElement) i.next()).element);
		}
		ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
		if (e != null) {
			reader.readElement(e);
		}
	}

	public synchronized void clearAllChildren() {
		fList.clear();
		if (fMap != null) {
			fMap.clear();
		}
		fEndTransactionChild.set(null);
	}
}
