/*
 * Stores one string per locale key, where keys are plain strings. Locale-based reads and writes
 * first map the Locale to a key through LocaleUtils.bestAvailableLocale over the keys already
 * present, while the String-key overloads use the key exactly. The map is serialized whole through
 * Externalizable, and clone gives an independent copy of it.
 */
package com.dorratra.introscope.util;

import com.dorratra.util.locale.LocaleUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/****************************************************************************/
/****************************************************************************/
/** A class used to store a bunch of strings, one for each locale.
 *  Allows querying of the containing strings using Locale objects.
 */

public class LocalizedStringMap implements Externalizable, Cloneable
/****************************************************************************/
/****************************************************************************/
{
	//**************************** fields ***********************************
	
	private HashMap<String, String> fLocalizedStrings;
	
	//********************************************************************

	public LocalizedStringMap()
	{
		// Backing map from locale key string to text; every read and write goes through it.
		fLocalizedStrings = new HashMap<String, String>();
	}
	
	//********************************************************************
	
	public LocalizedStringMap(String item)
	{
		this();
		// The single string is filed under the default locale's resolved key.
		addString(item);		
	}		
	
	//********************************************************************

	private LocalizedStringMap(final HashMap<String, String> map)
	{
		// Adopts the given map without copying; clone relies on this after copying the map itself.
		this.fLocalizedStrings = map;
	}
	
	//********************************************************************
	
	public Set<String> getLocaleKeys()
	{
		// The returned view is read-only but backed by the live map, so later additions show
		// through it.
		return Collections.unmodifiableSet(this.fLocalizedStrings.keySet());
	}
	
	//********************************************************************
	
	public Map<String, String> getLocalizedStrings()
	{
		return Collections.unmodifiableMap(this.fLocalizedStrings);
	}
	
	//********************************************************************
	
	public void addString(String value)
	{
		addString(Locale.getDefault(), value);
	}

	//********************************************************************
	
	public void addString(Locale locale,String value)
	{
		// The key comes from bestAvailableLocale applied to the current key set and the locale,
		// not from the locale directly, so the result depends on which keys already exist.
		final String key = LocaleUtils.bestAvailableLocale(this.fLocalizedStrings.keySet(), locale);
		addString(key, value);
	}
	
	//********************************************************************

	public void addString(String lang, String value)
	{
		// An existing entry with the same key is replaced.
		this.fLocalizedStrings.put(lang, value);		
	}
	
	//********************************************************************

	/**
	 * The getString method with a Locale parameter should be used instead.
	 */
	public String getString()
	{
		return getLocaleMessage(Locale.getDefault());
	}
	
	//********************************************************************
	
	public String getString(Locale locale)
	{
		return this.getLocaleMessage(locale);
	}
	
	//********************************************************************
	
	public String getString(String lang)
	{
		// Exact key lookup with no locale matching; returns null when the key is absent.
		return this.getMessageInSpecifiedLanguage(lang);
	}
	
	//********************************************************************

	private String getLocaleMessage(Locale locale)
	{
		// Uses the same key resolution as addString(Locale, String), so with an unchanged key set
		// a locale reads back the entry that it wrote.
		final String key = LocaleUtils.bestAvailableLocale(this.fLocalizedStrings.keySet(), locale);
		
		return getMessageInSpecifiedLanguage(key);
	}
	
	//********************************************************************
	
	private String getMessageInSpecifiedLanguage(String lang)
	{
		return this.fLocalizedStrings.get(lang);		
	}
	
	//********************************************************************
	
	public int size()
	{
		return this.fLocalizedStrings.size();
	}

	//********************************************************************
	
	public void setAllStrings(String value)
	{
		// Calling put only on keys that already exist changes no structure, so iterating the key
		// set while doing it does not trigger a ConcurrentModificationException.
		for(final String key : this.fLocalizedStrings.keySet())
		{
			this.addString(key, value);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	//********************************************************************
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fLocalizedStrings);
	}
	
	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	//********************************************************************
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Replaces the whole map with whatever object was read; the public no-argument constructor
		// is what Externalizable needs to create the instance first.
		fLocalizedStrings = (HashMap)in.readObject();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	//********************************************************************
	
	public String toString()
	{
		StringBuilder result = new StringBuilder(getClass().getName());
		result.append(", ");		
		result.append(this.fLocalizedStrings.toString());
		return result.toString();
	}

	//********************************************************************
	
	@Override
	public LocalizedStringMap clone()
	{
		// HashMap.clone copies the entries into a new map, so adding or replacing entries in
		// either copy leaves the other untouched; the immutable String values can be shared.
		return new LocalizedStringMap((HashMap<String, String>)this.fLocalizedStrings.clone());
	}
	
	//********************************************************************
	
	public void copyAll(final Map<String, String> newFLocalizedStrings)
	{
		// Entries with matching keys are overwritten by the incoming values.
		this.fLocalizedStrings.putAll(newFLocalizedStrings);
	}
	
}
