/*
 * Holds a volatile aged flag for location-map entities; setAged returns true only when the value
 * actually changes.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

public abstract class AgedModelEntity implements ILocationMapModelEntity {

	private volatile boolean fAged;

	public AgedModelEntity(final boolean aged) {
		fAged = aged;
	}

	@Override
	public boolean isAged() {
		return fAged;
	}

	@Override
	public boolean setAged(final boolean aged) {
		if (fAged != aged) {
			fAged = aged;
			return true;
		}
		return false;
	}
}
