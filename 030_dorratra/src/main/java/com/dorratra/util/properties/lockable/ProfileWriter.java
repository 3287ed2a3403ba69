package com.dorratra.util.properties.lockable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Writes property changes into a profile file, on a thread of its own (it is the Runnable of
 * that thread): each batch of changes is written with the file locked, keeping the file's
 * comments and layout, and the notifier is told.
 */
public class ProfileWriter implements ILockableProfileWriter, Runnable
{
	private final LockableFileManager fManager;
	private final IPropertyChangeEventNotifier fNotifier;
	private final LinkedList fPending = new LinkedList();
	private boolean fShutdown;

	/**
	 * @param notifier told after each write; may be null
	 */
	public ProfileWriter(LockableFileManager manager, IPropertyChangeEventNotifier notifier)
	{
		fManager = manager;
		fNotifier = notifier;
	}

	public void profileChanged(Map changedProperties)
	{
		synchronized (fPending)
		{
			fPending.addLast(new HashMap(changedProperties));
			fPending.notifyAll();
		}
	}

	public void shutdown()
	{
		synchronized (fPending)
		{
			fShutdown = true;
			fPending.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			Map changes = new HashMap();
			synchronized (fPending)
			{
				while (fPending.isEmpty() && !fShutdown)
				{
					try
					{
						fPending.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				if (fPending.isEmpty())
				{
					return;
				}
				// one write for all that is queued
				while (!fPending.isEmpty())
				{
					changes.putAll((Map) fPending.removeFirst());
				}
			}
			try
			{
				write(changes);
				if (fNotifier != null)
				{
					fNotifier.propertiesWritten(changes);
				}
			}
			catch (IOException e)
			{
				System.err.println("Could not write " + changes.keySet() + " into " + fManager.getFile() + ": " + e);
			}
		}
	}

	/**
	 * Writes the changes into the profile, with the file locked.
	 */
	void write(Map changes) throws IOException
	{
		RandomAccessFile file = fManager.lock();
		try
		{
			byte[] bytes = new byte[(int) file.length()];
			file.readFully(bytes);
			Profile profile = Profile.read(new BufferedReader(new InputStreamReader(
				new java.io.ByteArrayInputStream(bytes), StandardCharsets.ISO_8859_1)));
			profile.update(changes);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
			profile.write(writer);
			file.seek(0);
			file.write(out.toByteArray());
			file.setLength(out.size());
		}
		finally
		{
			fManager.release(file);
		}
	}
}
