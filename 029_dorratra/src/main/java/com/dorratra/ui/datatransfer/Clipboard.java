package com.dorratra.ui.datatransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's own clipboard, for objects that only this application can paste (e.g.
 * dashboard widgets); its listeners are told of each change.
 */
public final class Clipboard
{
	private static final Clipboard kClipboard = new Clipboard();

	private final List<IClipboardListener> fListeners = new ArrayList<IClipboardListener>();

	private Object fContents;

	private Clipboard()
	{
	}

	public static Clipboard getClipboard()
	{
		return kClipboard;
	}

	public synchronized Object getContents()
	{
		return fContents;
	}

	public void setContents(Object contents)
	{
		List<IClipboardListener> listeners;
		synchronized (this)
		{
			fContents = contents;
			listeners = new ArrayList<IClipboardListener>(fListeners);
		}
		for (IClipboardListener listener : listeners)
		{
			listener.IClipboardListener_clipboardChanged(contents);
		}
	}

	public synchronized void registerListener(IClipboardListener listener)
	{
		fListeners.add(listener);
	}

	public synchronized void unregisterListener(IClipboardListener listener)
	{
		fListeners.remove(listener);
	}
}
