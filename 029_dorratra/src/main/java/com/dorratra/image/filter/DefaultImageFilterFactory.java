package com.dorratra.image.filter;

import java.awt.image.ImageFilter;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds image filters (decorators, the look of inactive items ...) under the keys that callers ask
 * for them by. Subclasses register their filters with rememberImageFilter.
 */
public class DefaultImageFilterFactory
{
	private final Map<String, ImageFilter> fFilters = new HashMap<String, ImageFilter>();

	protected synchronized void rememberImageFilter(String key, ImageFilter filter)
	{
		fFilters.put(key, filter);
	}

	/**
	 * @return the filter registered under the key, or null
	 */
	public synchronized ImageFilter getImageFilter(String key)
	{
		return fFilters.get(key);
	}
}
