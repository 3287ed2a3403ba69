/*
 * Parses and formats user-entered date and time text. The constructor builds an ordered list of
 * candidate formats from localized message patterns plus the locale's standard short and medium
 * styles, and sets every one to the given time zone and strict parsing. parseTimestamp tries them
 * in that order and accepts the first that consumes the whole trimmed input. A separate static
 * canonical format, set by each constructor, serves the two static methods, which first create the
 * default instance if that format is still unset.
 */
package com.dorratra.util.datetime;

import com.dorratra.utilities.properties.Messages;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class UIDateParser {

    /**
     * Static, yet every constructor overwrites it, using the default locale rather than the locale
     * argument. The static methods below build the default instance first if none exists yet.
     */
    private static DateFormat canonicalDateFormat;

    /**
     * Not final because handleDayFormatError swaps in fallback patterns when a localized day
     * pattern is rejected.
     */
    private String[] dayFormats;

    private final String[] hourFormats;
    
    /**
     * Final order: friendly SHORT/SHORT, SHORT date, MEDIUM date, MEDIUM/SHORT date-time, then the
     * message-built patterns from longest to shortest.
     */
    private final ArrayList<DateFormat> timestampFormats;
    private DateFormat friendlyTimestampFormat;
    private Locale locale;

    private static UIDateParser defaultInstance = null;
    
    /**
     * Lazily creates the shared instance with the default locale and time zone.
     */
    public static UIDateParser getInstance() {
        if (defaultInstance == null)
            defaultInstance = new UIDateParser();
        return defaultInstance;
    }
    
    public UIDateParser() {
        this(Locale.getDefault(), TimeZone.getDefault());
    }
    
    public UIDateParser(Locale loc, TimeZone tz) {
      try {
        // If the localized pattern is rejected, the fallback below is used and the localized value
        // is printed to stderr.
        canonicalDateFormat = new SimpleDateFormat(Messages.getString("UIDateParser.CanonicalDateFormat"), Locale.getDefault()); //$NON-NLS-1$
      } catch (IllegalArgumentException e1) {
        canonicalDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.getDefault()); //$NON-NLS-1$
        System.err.println(   "UIDateParser.CanonicalDateFormat " + Messages.getString("UIDateParser.CanonicalDateFormat") + " has an invalid value in locale " + Locale.getDefault().getLanguage());  //$NON-NLS-1$
      }
        
        dayFormats = new String[] { Messages.getString("UIDateParser.DayFormat1"), //$NON-NLS-1$
                                   Messages.getString("UIDateParser.DayFormat2") }; //$NON-NLS-1$
        
        hourFormats = new String[] { Messages.getString("UIDateParser.HourFormat1"), //$NON-NLS-1$
        							  Messages.getString("UIDateParser.HourFormat2") //$NON-NLS-1$
        };
        
        timestampFormats = new ArrayList<DateFormat>();
        
        locale = loc;
        for (int d=0; d<dayFormats.length; d++) {
            try {
                // If this pattern is rejected, the handler replaces all of dayFormats, so the
                // retry uses the fallback at the same index, and later iterations also use the
                // fallback patterns.
                timestampFormats.add(new SimpleDateFormat(dayFormats[d], locale));
            } catch (IllegalArgumentException e1) {
                handleDayFormatError(d);
                timestampFormats.add(new SimpleDateFormat(dayFormats[d], locale));
            }
        }
        // Each hour pattern is joined to each day pattern with a space, giving hour-count times
        // day-count combined formats.
        for (int h=0; h<hourFormats.length; h++) {
            for (int d=0; d<dayFormats.length; d++) {
                try {
                    timestampFormats.add(new SimpleDateFormat(dayFormats[d] + " " +  hourFormats[h], locale)); //$NON-NLS-1$
                } catch (IllegalArgumentException e2) {
                    handleDayFormatError(d);
                    timestampFormats.add(new SimpleDateFormat(dayFormats[d] + " " +  hourFormats[h], locale)); //$NON-NLS-1$
                }
            }
        } 
        // Longer patterns sort ahead of shorter ones, so more complete date-time patterns are
        // tried before date-only ones.
        Collections.sort(timestampFormats,  new Comparator() {
            public int compare(Object o1, Object o2) {
                String s1 = ((SimpleDateFormat) o1).toPattern();
                String s2 = ((SimpleDateFormat) o2).toPattern();
                if (s1.length() > s2.length())
                    return -1;
                else
                    return 1;
            }
        });
        // Each add at index 0 pushes the earlier entries down, so the one added last ends up
        // first.
        timestampFormats.add(0, SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, locale));
        
        friendlyTimestampFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale);
        timestampFormats.add(0, SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale));
        timestampFormats.add(0, SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale));
        timestampFormats.add(0, friendlyTimestampFormat);

        Iterator<DateFormat> i = timestampFormats.iterator();
        while (i.hasNext()) {
            SimpleDateFormat df = (SimpleDateFormat) i.next();
            df.setTimeZone(tz);
            // Non-lenient parsing rejects out-of-range fields such as a month of 13 instead of
            // rolling them over.
            df.setLenient(false);
        }
    }

    /**
     * Replaces both day patterns with fixed month-first patterns, whichever index failed.
     */
    private void handleDayFormatError (int d) {
        System.err.println("UIDateParser.DayFormat " + dayFormats[d] + " has an invalid value in locale " + Locale.getDefault().getLanguage());   //$NON-NLS-1$
        String[] newDayFormats = new String[2];
        newDayFormats[0] = "MM/dd/yyyy"; //$NON-NLS-1$
        newDayFormats[1] = "MM-dd-yyyy"; //$NON-NLS-1$
        dayFormats = newDayFormats;
    }
    
    public String formatFriendlyTimestamp(Date d) {
        // Null yields an empty string rather than an exception.
        if(d == null) {
          return ""; //$NON-NLS-1$
        }
        return friendlyTimestampFormat.format(d);
    }

    public Date parseTimestamp(String s) throws DateFormatException {
        // Only null or zero-length input returns null; whitespace is trimmed after this check, so
        // blank input falls through to the loop below.
        if (s == null || s.length() == 0)
            return null;
        
        s = s.trim();
        Iterator i = timestampFormats.iterator();
        while (i.hasNext()) {
            DateFormat f = (DateFormat) i.next();
            ParsePosition p = new ParsePosition(0);
            Date d = f.parse(s, p);
            if (d != null) {
                // A format must consume the whole string. For example, "01/02/2020 10:30" parsed
                // with "MM/dd/yyyy" stops at index 10 of 16 and is skipped, leaving a later
                // date-time format to match.
                if (p.getIndex() >= s.length()) {
                    return d;
                }
            }
        }
        // Reached when no format parses the full input.
        throw new DateFormatException(Messages.getString("UIDateParser.DateFormatError_Log",//$NON-NLS-1$ 
                                                   s)); 
    }
    
    public static String getCanonicalStringRep(Date d) {
        if(d != null) {
            // Building the default instance assigns canonicalDateFormat as a side effect.
            if(canonicalDateFormat == null)
                getInstance();
            return canonicalDateFormat.format(d);
        }
        else
            return ""; //$NON-NLS-1$
    }
    
    public static Date parseCanonicalString(String timestamp) throws DateFormatException {
        if(timestamp != null && timestamp.length() > 0) {
            try {
                if(canonicalDateFormat == null)
                    getInstance();
                // Unlike parseTimestamp, this parse may stop before the end of the string without
                // failing.
                return canonicalDateFormat.parse(timestamp);
            }
            catch(ParseException e) {
                throw new DateFormatException(Messages.getString("UIDateParser.InvalidTimestampError_Log",timestamp)); //$NON-NLS-1$
            }
        }
        else
            return null;
    }
}
