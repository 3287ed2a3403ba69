package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

/**
 * The application map owners (applications, business transaction components) current on a thread:
 * those of this process (local) and those that called it from other processes (remote).
 */
public interface IOwnerRepository
{
	public List getCurrentLocalOwners();

	public List getCurrentRemoteOwners();

	public void setCurrentLocalOwners(List value);

	public void setCurrentRemoteOwners(List value);

	public boolean isEmpty();

	public boolean hasLocalOwners();

	public boolean hasRemoteOwners();

	public IAppMapOwner getLastRemoteOwner();

	public void setLastRemoteOwner(IAppMapOwner owner);

	public boolean hasLastRemoteOwner();
}
