/*
 * Extends ConcurrentHashMap with an optional per-thread layer. With fUseThreadLocal off, calls go
 * straight to the shared map, except that putting a null value removes the key. With it on, writes
 * go to the calling thread's private HashMap and get checks that map first; only when
 * fConsolidateThreadLocals is also on does get fall back to the shared map and do writes and
 * removals reach it. Callers drive flushing: checkFlushThreadLocal flags a thread's map and the
 * next access replaces it with an empty one.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentThreadLocalHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final float kDefaultLoadFactor = 0.75f;
	private static final int kDefaultThreadLocalSize = 750;
	private static final int kDefaultMapSize = 75000;

	private static IModuleFeedbackChannel kNullFeedbackChannel = new SystemOutFeedbackChannel("ConcurrentThreadLocalHashMap", SeverityLevel.OFF);

	final int fThreadLocalSize;
    final float fLoadFactor;
	final boolean fUseThreadLocal;
	final boolean fConsolidateThreadLocals;

	private IModuleFeedbackChannel fFeedback;
	private static final long serialVersionUID = 1L;

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidateThreadLocals, int initialSize, int threadLocalSize, float loadFactor, int numberOfThreads) {
		super(initialSize, loadFactor, numberOfThreads);
		setFeedback(feedback);
		fUseThreadLocal = useThreadLocal;
		fThreadLocalSize = threadLocalSize;
		fLoadFactor = loadFactor;
		fConsolidateThreadLocals = consolidateThreadLocals;
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidateThreadLocals,int numberOfThreads) {
		this(feedback, useThreadLocal, consolidateThreadLocals, kDefaultMapSize, kDefaultThreadLocalSize, kDefaultLoadFactor,numberOfThreads);
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidateThreadLocals, int numberOfThreads, int size) {
		this(feedback, useThreadLocal, consolidateThreadLocals, size, kDefaultThreadLocalSize, kDefaultLoadFactor,numberOfThreads);
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidateThreadLocals) {
		this(feedback, useThreadLocal, consolidateThreadLocals, 8);
	}

	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback) {
		this(feedback, false, false, 8);
	}

	public ConcurrentThreadLocalHashMap() {
		this(kNullFeedbackChannel, false, false, 8);
	}



	/**
	 * These are per instance, so each thread has its own local map, creation time and flush flag
	 * in every instance.
	 */
	private transient ThreadLocal<Map<?, ?>> fLocalMap = new ThreadLocal<Map<?, ?>>();
	private transient ThreadLocal<Long> fCreationDate = new ThreadLocal<Long>();
	private transient ThreadLocal<Boolean> fShouldFlush = new ThreadLocal<Boolean>();
	
	public int getLocalMapSize() {
		return getLocalMap().size();
	}

	/**
	 * getLocalMapSize runs first and creates this thread's map if it is missing, so the age test
	 * always sees a set creation time. The flag is set when the map holds more than maxValues
	 * entries or, with maxTime 60000, was created over 60 s ago.
	 */
	public boolean checkFlushThreadLocal(int maxValues, long maxTime) {
		if (getLocalMapSize() > maxValues || System.currentTimeMillis() - maxTime > getLocalMapCreationTime()) {
			fShouldFlush.set(Boolean.TRUE);
			return true;
		}
		return false;
	}

	/**
	 * Returns Long.MAX_VALUE when this thread has no map, so an age comparison against it never
	 * passes.
	 */
	protected long getLocalMapCreationTime() {
		Long creationDate = fCreationDate.get();
		if (creationDate != null) {
			return creationDate.longValue();
		} else {
			return Long.MAX_VALUE;
		}
	}

	protected Boolean getShouldFlushLocalMap() {
		return fShouldFlush.get();
	}

	protected void setShouldFlushLocalMap() {
		fShouldFlush.set(true);
	}

	/**
	 * In shared mode a null value removes the key, because ConcurrentHashMap rejects null values.
	 * In thread-local mode the result is the thread's previous value, or failing that the shared
	 * map's current value, whether or not consolidation is on.
	 */
	public V put(K key, V value) {
		V isAlreadyThere;
		onPut();
		if (!fUseThreadLocal) {
			if (value == null) {
				return super.remove(key);
			}
			return super.put(key, value);
		}
		isAlreadyThere = getLocalMap().put(key, value);
		if (isAlreadyThere == null) {
			isAlreadyThere = super.get(key);
		}
		if (fConsolidateThreadLocals) {
			enqueueAdd(key, value);
		}
		return isAlreadyThere;
	}

	public V remove(Object key) {
		onRemove();
		if (!fUseThreadLocal) {
			return super.remove(key);
		}
		// The shared map is read for the return value even without consolidation, but it is
		// changed only when consolidation is on.
		V removedValue = getLocalMap().remove(key);
		if (removedValue == null) {
			removedValue = super.get(key);
		}
		if (fConsolidateThreadLocals) {
			enqueueRemove((K) key);
		}
		return removedValue;
	}

	public boolean remove(Object key, Object value) {
		onRemove();
		if (!fUseThreadLocal) {
			return super.remove(key, value);
		}
		// Without consolidation only this thread's map is checked, so a key held only in the
		// shared map yields false.
		V currentValue = getLocalMap().get(key);
		if (currentValue == null && fConsolidateThreadLocals) {
			currentValue = super.get(key);
		}
		if (currentValue == null || !currentValue.equals(value)) {
			return false;
		}
		getLocalMap().remove(key);
		if (fConsolidateThreadLocals) {
			enqueueRemove((K) key);
		}
		return true;
	}

	/**
	 * onPut, onRemove and onGet are empty here and run first in every put, remove and get, before
	 * the mode branch, so an override sees each call in both modes.
	 */
	protected void onPut() {
	}

	protected void onRemove() {
	}

	public V get(Object key) {
		onGet();
		if (!fUseThreadLocal) {
			return super.get(key);
		}
		V result = getLocalMap().get(key);
		if (result != null) {
			return result;
		}
		if (fConsolidateThreadLocals) {
			return super.get(key);
		}
		return result;
	}

	protected void onGet() {
	}

	/**
	 * Writes into the shared map at once; a null value removes the key.
	 */
	protected final void enqueueAdd(K key, V value) {
		if (value == null) {
			super.remove(key);
		} else {
			super.put(key, value);
		}
	}

	protected final void enqueueRemove(K key) {
		super.remove(key);
	}

	@SuppressWarnings("unchecked")
	private Map<K, V> getLocalMap() {
		Map<K, V> localMap = (Map<K, V>) fLocalMap.get();
		// The null check must come first: createLocalmap sets the map and the flush flag together,
		// so once a map exists the flag is non-null and unboxing it cannot throw. A replaced map
		// starts empty, dropping this thread's entries that never reached the shared map.
		if (localMap == null || getShouldFlushLocalMap()) {
			localMap = createLocalmap();
		}
		return localMap;
	}

	private Map<K, V> createLocalmap() {
		Map<K, V> localMap = new HashMap<K, V>(fThreadLocalSize, fLoadFactor);
		fLocalMap.set(localMap);
		fCreationDate.set(System.currentTimeMillis());
		fShouldFlush.set(Boolean.FALSE);
		return localMap;
	}

	/**
	 * A null channel falls back to the static SystemOut channel at severity OFF.
	 */
	public void setFeedback(IModuleFeedbackChannel fFeedback) {
		if (fFeedback == null) {
			this.fFeedback = kNullFeedbackChannel;
		} else {
			this.fFeedback = fFeedback;
		}
	}

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

}
