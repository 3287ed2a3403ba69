package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transaction element that keeps its children in a concurrent map from key to element, for
 * elements that get many children, such as the root. Subclasses say what happens when the element
 * is published and removed.
 */
public abstract class APureMapTransactionElement extends AbstractTransactionElement implements
		IEditableTransactionElement {

	private final ConcurrentHashMap fMap = new ConcurrentHashMap();

	public APureMapTransactionElement(final ITransactionElement parent, final boolean isStartTrace) {
		super(parent, isStartTrace);
	}

	/**
	 * The child elements themselves (not wrapped): the end-transaction child first, then a
	 * snapshot of the others.
	 */
	@SuppressWarnings("unchecked")
	public Iterator iterateChildren() {
		List snapshot = new ArrayList();
		Object end = fEndTransactionChild.get();
		if (end != null) {
			snapshot.add(end);
		}
		snapshot.addAll(fMap.values());
		return snapshot.iterator();
	}

	public int countChildren() {
		return fMap.size() + (fEndTransactionChild.get() == null ? 0 : 1);
	}

	public boolean hasChildren() {
		return fMap.size() > 0 || fEndTransactionChild.get() != null;
	}

	public boolean isLastInTransaction() {
		return false;
	}

	public ITransactionElement goToChild(Object key, ITransactionElementProvider provider) {
		return goToChildStartTransaction(key, 0, null, provider);
	}

	public ITransactionElement goToChild(Object key, IStackElement data, ITransactionElementProvider provider) {
		return goToChildStartTransaction(key, 0, data, provider);
	}

	/**
	 * Returns the existing child under the key, or creates it through the provider. When two
	 * threads create the same child, one of them wins and both get the winner's element.
	 */
	@SuppressWarnings("unchecked")
	public ITransactionElement goToChildStartTransaction(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider) {
		ITransactionElement found = (ITransactionElement) fMap.get(key);
		if (found != null) {
			needToSendDiscoveryTraceAgain(data, found);
			return found;
		}
		checkCount(provider, key, tracerIndex, data, this);
		ITransactionElement result = provider.getElementOnStartTrace(key, tracerIndex, data, this);
		ITransactionElement other = (ITransactionElement) fMap.putIfAbsent(key, result);
		if (other != null) {
			return other;
		}
		result.notifyPublished();
		markTransactionElementForDiscoveryTrace(data, result);
		return result;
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

	public void offerChildrenForEdit(IChildEditor editor) {
		Iterator i = fMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			ITransactionElement e = (ITransactionElement) entry.getValue();
			if (editor.removeElement(e, entry.getKey())) {
				if (fMap.remove(entry.getKey(), e)) {
					editor.onPostRemove(e);
				}
			}
		}
	}

	public void offerChildrenForRead(IChildRead reader) {
		Iterator i = fMap.values().iterator();
		while (i.hasNext()) {
			reader.readElement((ITransactionElement) i.next());
		}
		ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
		if (e != null) {
			reader.readElement(e);
		}
	}

	public void clearAllChildren() {
		fMap.clear();
		fEndTransactionChild.set(null);
	}
}
