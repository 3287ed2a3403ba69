package com.dorratra.introscope.appmap.agent.trace;

/**
 * Gives the owner name to push for cross-process data only when it is needed (the name may be costly
 * to format).
 */
public interface ICallbackOnLazyPushOwnerName {

	public String getOwnerName();
}
