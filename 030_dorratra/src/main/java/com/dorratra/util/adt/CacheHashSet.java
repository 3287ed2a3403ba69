/*
 * A HashSet with a size cap: adding an element not already present, once the cap is reached, first
 * removes one existing element.
 */
package com.dorratra.util.adt;

import java.util.HashSet;
import java.util.Iterator;

public class CacheHashSet<T> extends HashSet<T> {
	private static final long serialVersionUID = 378354842409982194L;
	private int sMaxErrorCacheSize;
	
	public CacheHashSet(int initialCapcity, int maxErrorCacheSize)
	{
		super(initialCapcity);
		sMaxErrorCacheSize = maxErrorCacheSize;
	}
	
	@Override
	public boolean add(T e) {
		if(contains(e) == false && size() >= sMaxErrorCacheSize)
		{
			//evict an error to make room for new error
			Iterator<T> errorsIter = iterator();
			// Evicts whichever element the iterator yields first, which follows hash order, not
			// insertion order or age.
			if(errorsIter.hasNext())
			{
				T toEvict = errorsIter.next();
				remove(toEvict);
			}
		}
		
		return super.add(e);
	}

}
