/*
 * Collects the added, changed and removed matches of one query for one event; each list stays null
 * until its first item, and the manager sends a notification only for lists that are not null.
 */
package com.dorratra.isengard.ongoingquery;

import java.util.ArrayList;
import java.util.Collection;

public class FilteredStates {
	private Collection stateAdded;
	private Collection stateChanged;
	private Collection stateRemoved;
	
	public Collection getStateAdded() {
		return stateAdded;
	}
	public void setStateAdded(Collection stateAdded) {
		this.stateAdded = stateAdded;
	}
	public Collection getStateChanged() {
		return stateChanged;
	}
	public void setStateChanged(Collection stateChanged) {
		this.stateChanged = stateChanged;
	}
	public Collection getStateRemoved() {
		return stateRemoved;
	}
	public void setStateRemoved(Collection stateRemoved) {
		this.stateRemoved = stateRemoved;
	}

	/**
	 * The list is made on first use; duplicates are kept and items stay in call order.
	 */
	public void changed(Object item) {
		if ( stateChanged == null ) {
			stateChanged = new ArrayList();
		}
		stateChanged.add(item);
	}

	public void added(Object item) {
		if ( stateAdded == null ) {
			stateAdded = new ArrayList();
		}
		stateAdded.add(item);
	}
	
	public void removed(Object item) {
		if ( stateRemoved == null ) {
			stateRemoved = new ArrayList();
		}
		stateRemoved.add(item);
	}

}
