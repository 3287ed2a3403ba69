package com.dorratra.introscope.agent.trace.cas;

/**
 * Placeholder element for a cross-process correlation in the transaction structure. The start
 * element holds the place of the correlated work; the end element, a child of the start, hands the
 * walk back to where the start was entered.
 */
public class ACrossCorrelationElement extends APureSetTransactionElement implements IPlaceholderElement {

	private final Object fKey;

	private final ITransactionElementProvider fProvider;

	public ACrossCorrelationElement(Object key, ITransactionElement parent, boolean isStartTrace,
			ITransactionElementProvider provider) {
		super(parent, isStartTrace);
		fKey = key;
		fProvider = provider;
	}

	public ITransactionElementProvider getProvider() {
		return fProvider;
	}

	/**
	 * A start element is where its children continue; an end element returns to the parent of
	 * the start element it ends.
	 */
	public ITransactionElement getNextOnEndTransaction() {
		if (isStartTrace()) {
			return this;
		}
		ITransactionElement start = getParent();
		if (start == null) {
			return this;
		}
		ITransactionElement next = start.getParent();
		return next == null ? start : next;
	}

	public void notifyPublished() {
	}

	public void notifyRemoved() {
		invalidate();
	}

	public String toString() {
		return getParent() + "-->(CC" + (isStartTrace() ? "-S)" : "-E)") + fKey; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
