package com.dorratra.introscope.agent.upgrade.merge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages of an agent update's validation (the configuration merge and the trial
 * start of the new agent) and appends them to the update's status log when saved.
 */
public class StatusErrorLogger
{
	private static final String kLine = System.getProperty("line.separator");

	private final File fLogFile;
	private final List<String> fLines = new ArrayList<String>();

	/**
	 * @param logFile the status log of the update
	 * @throws IOException if the status log cannot be written
	 */
	public StatusErrorLogger(String logFile) throws IOException
	{
		fLogFile = new File(logFile);
		// opened once so that an unwritable log is found before the validation starts
		new FileOutputStream(fLogFile, true).close();
	}

	public synchronized void info(String message)
	{
		fLines.add("[INFO] " + message);
	}

	public synchronized void error(String message)
	{
		fLines.add("[ERROR] " + message);
	}

	/**
	 * Appends the messages collected since the last save to the status log. A log that cannot be
	 * written keeps them for the next save.
	 */
	public synchronized void save()
	{
		StringBuilder text = new StringBuilder();
		for (String line : fLines)
		{
			text.append(line).append(kLine);
		}
		try
		{
			Writer writer = new OutputStreamWriter(new FileOutputStream(fLogFile, true), "UTF-8");
			try
			{
				writer.write(text.toString());
			}
			finally
			{
				writer.close();
			}
			fLines.clear();
		}
		catch (IOException e)
		{
			// the messages stay for the next save
		}
	}
}
