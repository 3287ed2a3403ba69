package com.dorratra.util.history;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.osgi.service.prefs.BackingStoreException;

/**
 * The entries a user typed before (servers, ports, user names, queries ...), most recent first, kept
 * per key in the user's preferences under a history name.
 */
public class HistoryHelper
{
	/** How many entries a key keeps unless told otherwise. */
	private static final int kDefaultStackDepth = 10;

	private static final String kRootNode = "com/dorratra/history";

	private final Preferences fNode;

	private int fStackDepth = kDefaultStackDepth;

	/**
	 * @param historyName the name of this history (e.g. a file name), one node of the preferences
	 */
	public HistoryHelper(String historyName)
	{
		fNode = Preferences.userRoot().node(kRootNode).node(historyName.replace('/', '_'));
	}

	public void setHistoryStackDepth(Integer depth)
	{
		if (depth != null && depth.intValue() > 0)
		{
			fStackDepth = depth.intValue();
		}
	}

	/**
	 * Puts the entry first under the key; an equal entry further down is dropped, and entries past
	 * the stack depth fall off.
	 */
	public synchronized void push(String key, String entry)
	{
		if (entry == null || entry.trim().length() == 0)
		{
			return;
		}
		List<String> entries = read(key, Integer.MAX_VALUE);
		entries.remove(entry);
		entries.add(0, entry);
		while (entries.size() > fStackDepth)
		{
			entries.remove(entries.size() - 1);
		}
		write(key, entries);
	}

	/**
	 * @return every entry of the key, most recent first
	 */
	public synchronized Object[] pop(String key)
	{
		return read(key, Integer.MAX_VALUE).toArray();
	}

	/**
	 * @return the entries of the key up to the stack depth, most recent first
	 */
	public synchronized Object[] popStackDepth(String key)
	{
		return read(key, fStackDepth).toArray();
	}

	/**
	 * Writes the history to the backing store.
	 */
	public void flush() throws BackingStoreException
	{
		try
		{
			fNode.flush();
		}
		catch (java.util.prefs.BackingStoreException e)
		{
			throw new BackingStoreException(e.getMessage(), e);
		}
	}

	private List<String> read(String key, int max)
	{
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < max; i++)
		{
			String entry = fNode.get(key + "." + i, null);
			if (entry == null)
			{
				break;
			}
			entries.add(entry);
		}
		return entries;
	}

	private void write(String key, List<String> entries)
	{
		int i = 0;
		for (; i < entries.size(); i++)
		{
			fNode.put(key + "." + i, entries.get(i));
		}
		while (fNode.get(key + "." + i, null) != null)
		{
			fNode.remove(key + "." + i);
			i++;
		}
	}
}
