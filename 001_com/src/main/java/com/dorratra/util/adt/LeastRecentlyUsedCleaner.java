/*
 * Periodic job that trims a ConcurrentLRUAgingHashMap by usage count. Each run either
 * reinitialises the map when its ismaxUsedCount flag is set or, once the map reaches upperbound
 * entries, removes enough least-used entries to leave lowerbound.
 */
package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class LeastRecentlyUsedCleaner<K, V> extends WaitAndExecuteBehavior {

	private final ConcurrentLRUAgingHashMap<K, V> map;

	private int lowerbound;

	private int upperbound;

	private final Object behaviorKillLock = new Object();

	public LeastRecentlyUsedCleaner(ConcurrentLRUAgingHashMap<K, V> map, IntervalHeartbeat register, long wait, int upperbound, int lowerbound, String name) {
		super(register, wait, name);
		this.map = map;
		this.lowerbound = lowerbound;
		this.upperbound = upperbound;
	}

	protected boolean execute() {

		if (map.ismaxUsedCount.get()) {
			return map.reInit();
		} else {

			if (map.size() >= upperbound) {
				synchronized (behaviorKillLock) {

					// Example: upperbound 1000, lowerbound 800 and 1000 entries give blockClear
					// 200. If lowerbound exceeds the size, blockClear is negative, i never equals
					// it, and every entry in the copied list is removed.
					int blockClear = map.size() - lowerbound;
					// Sorts a copy of the entries, so the map itself is not reordered.
					ArrayList templist = new ArrayList(map.entrySet());

					// least used entries first
					Collections.sort(templist, new Comparator() {

						public int compare(Object o1, Object o2) {

							AtomicInteger x = ((UsedCounterValue) ((Map.Entry) o1).getValue()).usedCount;
							AtomicInteger y = ((UsedCounterValue) ((Map.Entry) o2).getValue()).usedCount;
							if (x.longValue() < y.longValue()) {
								return -1;
							}
							if (x.longValue() == y.longValue()) {
								return 0;
							}

							return 1;
						}
					});

					Iterator<Map.Entry<K, UsedCounterValue<V>>> iterator = templist.iterator();
					for (int i = 0; iterator.hasNext() && i != blockClear; i++) {
						map.remove(iterator.next().getKey());
					}

					return true;
				}
			}
		}

		return false;
	}
}
