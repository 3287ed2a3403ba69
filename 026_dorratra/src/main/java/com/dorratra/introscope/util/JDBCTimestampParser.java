/*
 * Parses timestamp strings against a list of date formats built for one locale, caching one parser
 * per locale. The two public static methods look up or create the cached parser and hand the
 * string, or the help request, to the inherited ADateParser methods. The formats are the JDK's
 * localized short, medium and long styles plus eleven explicit patterns read from a message
 * bundle.
 */
package com.dorratra.introscope.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JDBCTimestampParser extends ADateParser
{
	/**
	 * Locale-to-parser cache shared by all callers and guarded by synchronizing on the map itself
	 * in getParser; the shown code only ever adds entries.
	 */
	private static Map<Locale, ADateParser> sLocalizedJDBCFormats = 
		new HashMap<Locale, ADateParser>();
	
	/**
	 * With three styles, the nested loops below add 3 × 3 = 9 date-time formatters and 3 date-only
	 * formatters, 12 in all, before the eleven pattern formatters, giving 23 per locale.
	 */
	private static final int[] sFormatStyles = new int[] {
		DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG };
	
	/**
	 * Private, so instances come only from getParser, which builds at most one per locale;
	 * formatters are registered in this order.
	 */
	private JDBCTimestampParser(Locale locale) 
	{
		
		for (int i : sFormatStyles) {
			for (int j : sFormatStyles) {
				addFormatter(DateFormat.getDateTimeInstance(i, j, locale));
			}
			addFormatter(DateFormat.getDateInstance(i, locale));
		}

		// Patterns are looked up by key from the client properties bundle, so changing an accepted
		// format means editing that bundle; the locale argument governs localized names such as
		// months within each pattern.
		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat1"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat2"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat3"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat4"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat5"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat6"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat7"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat8"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat9"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat10"), locale));

		addFormatter(new SimpleDateFormat(com.dorratra.introscope.em.client.properties.Messages.getString(
				"JDBCTimestampParser.TimestampFormat11"), locale));
	}

	private static ADateParser getParser(Locale locale)
	{
		// Holding the lock across the get, construct and put makes the check-then-insert atomic,
		// so concurrent first calls for one locale cannot build two parsers.
		synchronized (sLocalizedJDBCFormats) {
			ADateParser formatter = sLocalizedJDBCFormats.get(locale);
			if (formatter == null) {
				formatter = new JDBCTimestampParser(locale);
				sLocalizedJDBCFormats.put(locale, formatter);
			}
			return formatter;
		}
	}
	
	public static Date parseTimestamp(String dateString, Locale locale) 
		throws ParseException 
	{
		return getParser(locale).parseTimestamp(dateString);
	}

	public static String getDateFormatHelp(Locale locale)
	{
		return getParser(locale).getDateFormatHelp();
	}

	/**
	 * Prints the US-locale format help to standard output.
	 */
	public static void main(String[] args) 
	{
		System.out.println(getDateFormatHelp(Locale.US));
	}
}
