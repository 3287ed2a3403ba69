package com.dorratra.util;

import java.util.Map;

/**
 * Something that can write its state (selection, entries, window bounds ...) into a map and read it
 * back later, under keys that start with a prefix its owner gives.
 */
public interface IStateSaver
{
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix);

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix);
}
