package com.dorratra.introscope.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Base for parsers that try a list of DateFormats in turn. The first format that consumes the
 * whole string and yields a year from 1901 to 2099 wins.
 */
public abstract class ADateParser
{
    private final List<DateFormat> fFormatters = new ArrayList<DateFormat>();

    /**
     * Orders SimpleDateFormats by pattern length, shortest first. Any other pair compares equal,
     * and since Collections.sort is stable, such formats keep their relative order.
     */
    private static class FormatSorter implements Comparator<DateFormat>
    {
        @Override
        public int compare(DateFormat f1, DateFormat f2)
        {
            if ((f1 instanceof SimpleDateFormat) &&
                (f2 instanceof SimpleDateFormat)) {
            
                SimpleDateFormat s1 = (SimpleDateFormat) f1;
                SimpleDateFormat s2 = (SimpleDateFormat) f2;
                
                if (s1.toPattern().length() > s2.toPattern().length()) {
                    return 1;
                }
                
                if (s2.toPattern().length() > s1.toPattern().length()) {
                    return -1;
                }
            }
            
            return 0;
        }
    }

    protected ADateParser()
    {
        
    }
    
    protected void addFormatter(DateFormat f)
    {
        // Ensure that this formatter throws exceptions when
        // parsing inexactly (which it normally wouldn't do).
        f.setLenient(false);
        fFormatters.add(f);        
    }
    
    /**
     * Attempts to parse the string using various supported date formats.
     *
     * @param dateString the date string you want to parse.
     * @return the parsed date
     * @throws ParseException if the date string cannot be parsed.
     */
    protected Date parseTimestamp(String dateString) throws ParseException
    {
        for (DateFormat format : fFormatters) {
            try {
                Date date = null;
                ParsePosition pos = null;

                //Assume that format is a SimpleDateFormat, which is not thread-safe.
                synchronized(format) {
                    // The plain parse throws ParseException when no prefix matches, which moves on
                    // to the next format. The ParsePosition parse then reports how far parsing
                    // got. Both calls hold the format's lock because the format keeps state
                    // between calls.
                    date = format.parse(dateString);
                    pos = new ParsePosition(0);
                    format.parse(dateString, pos);
                }
                
                //The whole string must have been consumed.
                if (pos.getIndex() != dateString.length()) {
                    continue;
                }

                //Reject dates whose year is outside 1901..2099.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                if (cal.get(Calendar.YEAR) <= 1900 ||
                    cal.get(Calendar.YEAR) >= 2100) {

                    continue;
                }
                
                return date;
            } catch (ParseException e) {}
        }
        // Also thrown when no formatters were added. The error offset is always 0.
        throw new ParseException(dateString, 0);
    }

    protected void sortFormatters()
    {
        // After sorting, shorter patterns are tried first.
        Collections.sort(fFormatters, new FormatSorter());
    }

    protected String getDateFormatHelp()
    {
        StringBuffer buffer = new StringBuffer(com.dorratra.introscope.em.client.properties.Messages.getString("ADateParser.ValidDateFormatsTxt")); //$NON-NLS-1$
        
        //List each format applied to the current date.
        Date now = new Date();
        for (DateFormat dateFormat : fFormatters) {
            buffer.append("\n");
            synchronized(dateFormat) {
                buffer.append(dateFormat.format(now));
            }
        }

        return buffer.toString();
    }
}
