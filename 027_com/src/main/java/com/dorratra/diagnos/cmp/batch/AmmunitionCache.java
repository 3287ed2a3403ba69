/*
 * Wraps an LRU cache, bounded by the given size, that maps arbitrary keys to IAmmunition values;
 * flushing clears every entry.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.adt.IFlushable;
import com.dorratra.util.adt.NonSyncLRUCache;

public class AmmunitionCache implements IFlushable {
    private final ICompilerLog fLog;
	private final NonSyncLRUCache fCache;
	
	public AmmunitionCache (ICompilerLog log, int size) {
	    fLog = log;
		fCache = new NonSyncLRUCache (size);
	}
	
	public void IFlushable_flush() {
		fCache.clear();
	}
	
	public void putAmmunition(Object key, IAmmunition value) {
		fCache.put (key, value);
	}
	
	public IAmmunition getAmmunition(Object key) {
		return (IAmmunition)fCache.get (key);
	}
}
