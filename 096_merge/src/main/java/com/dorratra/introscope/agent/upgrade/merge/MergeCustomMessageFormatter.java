package com.dorratra.introscope.agent.upgrade.merge;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats the merge utility's log records as one line each: time, level and message, followed by
 * the stack trace of an attached exception.
 */
public class MergeCustomMessageFormatter extends Formatter
{
	private static final String kLine = System.lineSeparator();

	@Override
	public String format(LogRecord record)
	{
		StringBuilder strBldr = new StringBuilder();
		strBldr.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis())))
			   .append(" [").append(record.getLevel().getName()).append("] ")
			   .append(formatMessage(record))
			   .append(kLine);
		if (record.getThrown() != null)
		{
			StringWriter stack = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(stack));
			strBldr.append(stack);
		}
		return strBldr.toString();
	}
}
