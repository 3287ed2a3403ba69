/*
 * Holds one set of app-map owners: a local list, a remote list and the last remote owner.
 * getInstance returns a new repository on each call. Both lists are created only when first read,
 * so the has and isEmpty checks treat a null list and an empty list as the same.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.List;

final class AOwnerRepository implements IOwnerRepository {

	private List fLocalOwners;
	private List fRemoteOwners;
	private IAppMapOwner fLastremoteOwner;
	
	private AOwnerRepository() {}
	
	/**
	 * Not a singleton: each call creates a new, empty repository.
	 */
	public static final AOwnerRepository getInstance() {
		
		return new AOwnerRepository();
	}

	/**
	 * Creates the list on first use and returns the same list after that, so callers can add to it
	 * in place.
	 */
	public List getCurrentLocalOwners() {
		if (this.fLocalOwners == null)
			this.fLocalOwners = new ArrayList();
		return this.fLocalOwners;
	}
	
	public List getCurrentRemoteOwners() {
		if (this.fRemoteOwners == null)
			this.fRemoteOwners = new ArrayList();
		return this.fRemoteOwners;
	}

	/**
	 * True whenever each list is either null or empty; the four cases cover every combination of
	 * those states.
	 */
	public boolean isEmpty() {
		//easiest and fastest case first
		if ( ((this.fLocalOwners == null) && (this.fRemoteOwners == null))
				|| ((this.fLocalOwners == null) 
					&& (this.fRemoteOwners != null)
					&& (this.fRemoteOwners.isEmpty())
					)
				|| ((this.fRemoteOwners == null) 
					&& (this.fLocalOwners != null)
					&& (this.fLocalOwners.isEmpty())
					)
				|| (
					(this.fLocalOwners != null) 
					&& (this.fLocalOwners.isEmpty())
					&& (this.fRemoteOwners != null)
					&& (this.fRemoteOwners.isEmpty())
					)
			)
			return true;
		else
			return false;
	}

	/**
	 * Stores the AppDef null instance when no owner is set, so hasLastRemoteOwner returns true
	 * after this method has been called once.
	 */
	public IAppMapOwner getLastRemoteOwner() {
		if (this.fLastremoteOwner == null)
			this.fLastremoteOwner = AppDef.getNullInstance();
		return this.fLastremoteOwner;
	}

	public void setLastRemoteOwner(IAppMapOwner owner) {
		this.fLastremoteOwner = owner;
	}

	public boolean hasLastRemoteOwner() {
		if (this.fLastremoteOwner != null)
			return true;
		else
			return false;
	}

	public boolean hasLocalOwners() {
		if (this.fLocalOwners != null && (this.fLocalOwners.size() > 0))
				return true;
		else
			return false;
	}
	
	public boolean hasRemoteOwners() {
		if (this.fRemoteOwners != null && (this.fRemoteOwners.size() > 0))
				return true;
		else
			return false;
	}


	/**
	 * Replaces the list outright; passing null brings back lazy creation on the next read.
	 */
	public void setCurrentLocalOwners(List value) {
		this.fLocalOwners = value;
	}

	public void setCurrentRemoteOwners(List value) {
		this.fRemoteOwners = value;
	}

}
