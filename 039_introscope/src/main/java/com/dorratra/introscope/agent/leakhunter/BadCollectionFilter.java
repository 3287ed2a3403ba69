/*
 * Decides which class names are left out of leak tracking by matching them against globs (the
 * WeakHashMap glob plus the configured filters) and caches each name's verdict. isOK reads the
 * cache under its lock and computes only on a miss; ignoreClassOfName adds a glob and clears the
 * cache.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.util.Glob;

import java.util.ArrayList;
import java.util.HashMap;

public class BadCollectionFilter
{	
	/**
	 * Glob that is always excluded from tracking: WeakHashMap and its
	 * inner classes.
	 */
	public static final String kWeakHashMapBannedGlob = "java.util.WeakHashMap*";
	private Glob[]	fGlobs;
	private final HashMap	fCache = new HashMap(1009);
	
	public BadCollectionFilter(String[] filters)
	{
		ArrayList globs = new ArrayList();
		globs.add(new Glob(kWeakHashMapBannedGlob));
		int i;
		
		for (i = 0; i < filters.length; ++i)
		{
			// Empty entries are skipped, so an empty filter list keeps only the WeakHashMap glob.
			if(filters[i].length() == 0)
				continue;
			globs.add(new Glob(filters[i]));	
		}
		fGlobs = (Glob[]) globs.toArray(new Glob[globs.size()]);
	}
	
	public boolean isOK(String className)
	{
		Boolean b;
		synchronized (fCache) { b = (Boolean)fCache.get(className); }
		
		if (b == null)
		{
			synchronized (fCache)
			{
				// Another thread may have stored this verdict between the two locked sections.
				b = (Boolean)fCache.get(className);
				if (b == null)
				{		
					b = (computeIsOK(className) ? Boolean.TRUE : Boolean.FALSE);
					fCache.put(className, b);
				}
			}
		}
		
		return b.booleanValue();
	}
	private boolean computeIsOK(String className)
	{
		int i, l = fGlobs.length;
		
		for (i = 0; i < l; ++i)
		{
			// The first matching glob excludes the class.
			if (fGlobs[i].matches(className))
			{
				return false;
			}
		}
		return true;		
	}
	 public void ignoreClassOfName(String className) {
		 Glob[] newGlobs = new Glob[fGlobs.length+1];
		 System.arraycopy(fGlobs, 0, newGlobs, 0, fGlobs.length);
		 newGlobs[fGlobs.length] = new Glob(className);
		 synchronized (fCache) {
			 fGlobs = newGlobs;
			 // Clearing inside the same lock as the swap keeps verdicts from the old globs from
			 // being served.
			 fCache.clear();
		 }
	 }
}
