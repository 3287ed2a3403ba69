/*
 * Parses user-entered timestamps against a list of date patterns kept for each locale, and builds
 * help text that shows those patterns. Each locale gets one parser, built lazily by getParser and
 * cached in a static map; the public static methods fetch that parser and lock on it before
 * calling the base class. The constructor adds non-lenient formatters in priority order: the
 * locale's short date with and then without a zone, then each day-by-time combination with a zone
 * ahead of the same pattern without one. Since sortFormatters is never called here, parsing tries
 * them in exactly that order, and the first one that consumes the whole string with a year in
 * range wins.
 */
package com.dorratra.introscope.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CLWTimestampParser extends ADateParser
{
    /**
     * Shared by all threads and never cleared; it is a plain HashMap, so every access goes through
     * the lock in getParser.
     */
    private static Map<Locale, ADateParser> sLocalizedCLWFormats = new HashMap<Locale, ADateParser>();
    private final List<DateFormat> fHelpFormatters = new ArrayList<DateFormat>();

    //Formatters are tried in the order they are added.
    private CLWTimestampParser(Locale locale)
    {
        // The fourth entry is the locale's short date pattern, so it is also paired with each time
        // pattern in the loop below.
        String[] days = new String[]
        {
            com.dorratra.introscope.em.client.properties.Messages.getString("CLWTimestampParser.DayFormats1"), //$NON-NLS-1$
            com.dorratra.introscope.em.client.properties.Messages.getString("CLWTimestampParser.DayFormats2"), //$NON-NLS-1$
            com.dorratra.introscope.em.client.properties.Messages.getString("CLWTimestampParser.DayFormats3"), //$NON-NLS-1$
            ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern()
        };

        String[] times = new String[]
        {
            com.dorratra.introscope.em.client.properties.Messages.getString("CLWTimestampParser.HourFormats1"), //$NON-NLS-1$
            com.dorratra.introscope.em.client.properties.Messages.getString("CLWTimestampParser.HourFormats2") //$NON-NLS-1$
        };

        //Date only, with the locale's short date pattern.
        {
            String dateFormat = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();

            //Top priority: If the zone is explicitly provided, then interpret it
            //exactly.
            addFormatter(new SimpleDateFormat(dateFormat + " z", locale)); //$NON-NLS-1$
            //Otherwise, without a zone.
            SimpleDateFormat pureTimeDateFormat = new SimpleDateFormat(dateFormat, locale);
            addFormatter(pureTimeDateFormat);
            addHelpFormatter(pureTimeDateFormat);
        }
        
        // Four day patterns times two time patterns give eight combinations, each adding two parse
        // formatters and one help formatter; with the two added above, that makes 18 parse
        // formatters and 9 help formatters.
        for (String day : days) {
            for (String time : times) {
                String dateFormatString = day + " " + time; //$NON-NLS-1$
                
                //Pure.
                SimpleDateFormat pureTimeDateFormat = new SimpleDateFormat(dateFormatString, locale);
                // The same instance is held in both lists, so the help text shows the form without
                // a zone.
                addHelpFormatter(pureTimeDateFormat);

                //With time zone.
                addFormatter(new SimpleDateFormat(dateFormatString + " z", locale)); //$NON-NLS-1$

                //Without time zone.
                addFormatter(pureTimeDateFormat);
            }
        }
    }

    private static CLWTimestampParser getParser(Locale locale)
    {
        synchronized(sLocalizedCLWFormats) {
            ADateParser formatter = sLocalizedCLWFormats.get(locale);
            if (formatter == null) {
                formatter = new CLWTimestampParser(locale);
                sLocalizedCLWFormats.put(locale, formatter);
            }
            
            return (CLWTimestampParser) formatter;
        }
    }
    
    public static Date parseTimestamp(String dateString, Locale locale) throws ParseException
    {
        CLWTimestampParser parser = getParser(locale);
        // Every caller for this locale shares the same formatters, so calls are serialized on the
        // parser.
        synchronized(parser) {
            return parser.parseTimestamp(dateString);
        }
    }
    
    public static String getDateFormatHelp(Locale locale)
    {
        CLWTimestampParser parser = getParser(locale);
        synchronized(parser) {
            return parser.getCLWDateFormatHelp();
        }
    }

    protected void addHelpFormatter(DateFormat f)
    {
        // Ensure that this formatter throws exceptions when
        // parsing inexactly (which it normally wouldn't do).
        f.setLenient(false);
        fHelpFormatters.add(f);        
    }

    protected String getCLWDateFormatHelp()
    {
        StringBuffer buffer = new StringBuffer(com.dorratra.introscope.em.client.properties.Messages.getString("CLWTimestampParser.ValidDateFormatsLabel")); //$NON-NLS-1$
        
        //List each help format applied to the current date.
        Date now = new Date();
        // No lock is taken on each formatter here, because getDateFormatHelp already holds the
        // parser lock.
        for (DateFormat dateFormat : fHelpFormatters) {
            buffer.append("\n"); //$NON-NLS-1$
            buffer.append(dateFormat.format(now));
        }

        return buffer.toString();
    }

    public static void main(String[] args)
    {
        System.out.println(getDateFormatHelp(Locale.US));
    }
}
