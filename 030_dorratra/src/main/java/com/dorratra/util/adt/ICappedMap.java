package com.dorratra.util.adt;

import java.util.Map;

public interface ICappedMap<K, V> {
	public interface IOnEntryRemovedListener<K, V> {

		public void onEntryRemoved(Map.Entry<K, V> entryRemoved);

	}

	public interface IOperateOnEntry<K, V> {
		/**
		 * This method will be called for each entry.
		 * @param entry
		 * The current entry
		 */
		public void doOnEntry(Map.Entry<K, V> entry);
	}

	/**
	 * Sets the listener that is given each entry removed from the map.
	 */
	public void setCallback(IOnEntryRemovedListener<K, V> callback);
	
	/**
	 * Passes every entry to lambda.doOnEntry().
	 */
	public void iterateThrougEntries(IOperateOnEntry<K, V> lambda);
	
	public void increaseMaxSize(int increaseStep);
}
