/*
 * Keeps a subscription set's view ordered by each subscription's metric URL, by rewriting the base
 * class's data-model-to-view mapping. A whole-set change re-sorts everything: Collections.sort
 * reads the view through DataModelList as SortCookie pairs and writes them back through set, one
 * view position at a time. A changed or inserted subscription instead gets a binary search among
 * the others and only its own mapping is moved. Removals, moves and data updates leave the order
 * untouched. Errors caught inside the list adapters are stored and rethrown once the library call
 * returns.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.event.InvalidEventMarkerException;

import java.util.AbstractList;
import java.util.Collections;

/**
 * An AlphabeticalSubscriptionSetSorter sorts a data model by fully qualified 
 * attribute name.
 */
public final class AlphabeticalSubscriptionSetSorter extends ASubscriptionSetSorter {
	/**
	 * Adapter that lets Collections.sort read and reorder the whole view; it holds no data of its
	 * own.
	 */
	private final DataModelList fDataModelListWrapper		= new DataModelList();
	/**
	 * Holds an InvalidEventMarkerException caught inside a list adapter, whose AbstractList
	 * methods cannot throw it, until throwIfInvalidEventMarkerExceptionOccurred rethrows and
	 * clears it.
	 */
	private InvalidEventMarkerException fInvalidEventMarkerException;
	
	/**
	 * Construct an AlphabeticalSubscriptionSetSorter.
	 */
	public AlphabeticalSubscriptionSetSorter() {
		super();
	}
	
	/* @see com.dorratra.introscope.util.subscription.ASubscriptionSetSorter#dataValuesAffectOrdering() */
	protected boolean dataValuesAffectOrdering() {
		// Order rests on metric URLs only, so the base class passes quantum changes on as such
		// instead of firing an entire-set change.
		return false;
	}
	
	protected void noticeEntireSetChanged() throws InvalidEventMarkerException {
		sort();
	}
	
	protected void noticeSubscriptionChanged(int dataModelIndex) throws InvalidEventMarkerException {
		sort(dataModelIndex);
	}
	
	protected void noticeSubscriptionInserted(int dataModelIndex) throws InvalidEventMarkerException {
		sort(dataModelIndex);
	}
	
	protected void noticeSubscriptionRemoved(int dataModelIndex) throws InvalidEventMarkerException {
		// Removing an element couldn't possibly reorder an already-sorted set. 
	}
		
	protected void noticeSubscriptionMoved(int oldDataModelIndex, int newDataModelIndex) {
		// Moving an element couldn't possibly reorder an already-sorted set.
	}
		
	protected void noticeDatasetChanged(int dataModelIndex) {
		// Modifying an element couldn't possibly reorder an already-sorted set. 
	}
	
	protected void noticeQuantumChanged(long newQuantum) {
		// Modifying an element couldn't possibly reorder an already-sorted set. 
	}
	
	private void sort() throws InvalidEventMarkerException {
		// Sorting reads every view position through get and writes each sorted cookie back through
		// set, so the mapping is rebuilt in place; the check afterwards surfaces any error stored
		// during the sort.
		Collections.sort(fDataModelListWrapper);
		throwIfInvalidEventMarkerExceptionOccurred();
	}
	
	private void sort(int dataModelIndex) throws InvalidEventMarkerException {
		final int currentViewIndex = dataModelToView(dataModelIndex);
		int targetViewIndex = getTargetIndexForSubscription(currentViewIndex);
				
		if (currentViewIndex != targetViewIndex)
			moveMapping(dataModelIndex, targetViewIndex);
	}
	
	private int getTargetIndexForSubscription(int viewIndex) throws InvalidEventMarkerException {
		// The subscription is left out of the searched list so its own stale position cannot skew
		// the search; the key is its current URL.
		int result = Collections.binarySearch(new SuppressingDataModelList(viewIndex), ISubscriptionSetDataModel_getMetricForSubscription(viewIndex).getMetricUrl());
		
		throwIfInvalidEventMarkerExceptionOccurred();
		
		if (result >= 0) {
			return result;
		} else {
			// A miss comes back as -(insertion point) - 1; for example, other URLs a, c, d and key
			// x give -4, so the target is 3.
			final int insertionPoint = - (result + 1);
			
			return insertionPoint;
		}	
	}
	
	private void rememberInvalidEventMarkerExceptionOcurred(InvalidEventMarkerException ieme) {
		fInvalidEventMarkerException = ieme;
	}
	
	private void throwIfInvalidEventMarkerExceptionOccurred() throws InvalidEventMarkerException {
		if (fInvalidEventMarkerException != null) {
			InvalidEventMarkerException ieme = fInvalidEventMarkerException;
			// Cleared before throwing so one failure is reported only once.
			fInvalidEventMarkerException = null;
			throw ieme;
		}	
	}
	
	/**
	 * The metric URLs of the view, leaving out the subscription at one view index.
	 */
	private class SuppressingDataModelList extends AbstractList {
		private final int fSize;
		private final int fViewIndexToSuppress;
		
		public SuppressingDataModelList(int viewIndexToSuppress) throws InvalidEventMarkerException {
			// One shorter than the set, since the suppressed subscription is left out.
			fSize = (ISubscriptionSetDataModel_getSubscriptionCount() - 1);
			fViewIndexToSuppress = viewIndexToSuppress;
		}
		
		public int size() {
			return fSize;
		}
		
		/**
		 * Indices at or past the suppressed one shift up by one; with view index 1 suppressed, 0,
		 * 1, 2 read view 0, 2, 3.
		 */
		public Object get(int viewIndex) {
			Object url = "";
			
			// Skip over the suppressed element.
			if (viewIndex >= fViewIndexToSuppress)
				viewIndex++;
			
			try {
				Metric attribute = ISubscriptionSetDataModel_getMetricForSubscription(viewIndex);
				
				url = attribute.getMetricUrl();
			} catch (InvalidEventMarkerException ieme) {
				// get cannot throw the checked exception, so it is stored and the empty string
				// stands in for the URL.
				rememberInvalidEventMarkerExceptionOcurred(ieme);
			}
			
			return url;
		}
	}
	
	private class DataModelList extends AbstractList {
		public int size() {
			int size = 0;
			
			try {
				size = ISubscriptionSetDataModel_getSubscriptionCount();
			} catch (InvalidEventMarkerException ieme) {
				rememberInvalidEventMarkerExceptionOcurred(ieme);
			}
				
			return size;
		}
			
		public Object get(int viewIndex) {
			String metricName = "";
			
			try {
				Metric attribute = ISubscriptionSetDataModel_getMetricForSubscription(viewIndex);
				
				metricName = attribute.getMetricUrl();
				
				// Pairs the URL with the data model index currently at this view position, so set
				// can place that index at its sorted position.
				return new SortCookie(metricName, viewToDataModel(viewIndex));
			} catch (InvalidEventMarkerException ieme) {		
				rememberInvalidEventMarkerExceptionOcurred(ieme);
			}
		
			return new SortCookie(metricName, -1); 
		}
		
		public Object set(int viewIndex, Object element) {
			assert element instanceof SortCookie;
			
			SortCookie cookie = (SortCookie) element;
			int dataModelIndex = cookie.getDataModelIndex();
			
			// Called during the sort's write-back: the cookie's data model index is mapped to the
			// view position it was sorted into.
			setMapping(dataModelIndex, viewIndex);
			
			return null;
		}
	}
	
	/**
	 * Orders by metric URL alone using String.compareTo, which compares character codes, so "B"
	 * sorts before "a"; equals and hashCode also use only the URL, matching that order.
	 */
	private final static class SortCookie implements Comparable {
		private final String fMetricName;
		private final int fDataModelIndex;
		
		public SortCookie(String metricName, int dataModelIndex) {
			fMetricName = metricName;
			fDataModelIndex = dataModelIndex;
		}
		
		public int getDataModelIndex() {
			return fDataModelIndex;
		}
		
		public int compareTo(Object obj) {
			SortCookie cookie = (SortCookie)obj; // Unsafe narrowing cast... 
			
			return fMetricName.compareTo(cookie.fMetricName);
		}
		
		public boolean equals(Object obj) {
			if (obj == null || obj.getClass() != SortCookie.class)	
				return false;
			
			SortCookie cookie = (SortCookie)obj; // Unsafe narrowing cast... 
			
			return fMetricName.equals(cookie.fMetricName);
		}
		
		public int hashCode() {
			return fMetricName.hashCode();
		}
		
		public String toString() {
			return getClass().getName() + ": fMetricName = " + fMetricName + ", fDataModelIndex = " + fDataModelIndex;
		}
	}
}
