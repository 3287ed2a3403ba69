package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

/**
 * The owners (applications or business transaction components) of one owner type that the current
 * thread runs in: a stack of them per thread, and what goes to and comes from other processes.
 */
public interface IAppMapNameHelper {

	/** The owner of the name (the name from the data when none is given); the null owner when there is none. */
	public IAppMapOwner getOwnerFromData(String name, InvocationData data, boolean create);

	public IAppMapOwner getNullOwner();

	/** The owner on top of the thread's stack, or null. */
	public IAppMapOwner peekCurrentOwnerName();

	public void pushCurrentOwnerName(SharedCrossProcessData cache, IAppMapOwner owner);

	public void popCurrentOwnerName(SharedCrossProcessData cache);

	/** Also tells the called processes that the owner calls them. */
	public void pushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner);

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, IAppMapOwner owner);

	public void popCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, String ownerName);

	/** Tells the called processes the callback's owner name, unless an owner is told already. */
	public void lazyPushCurrentOwnerNameForCrossProcess(SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback);

	/** Empties the thread's stack; true when something was on it. */
	public boolean reset();

	/** The thread's owners and the calling processes' owners. */
	public IOwnerRepository getCurrentOwnerList(SharedCrossProcessData cache);
}
