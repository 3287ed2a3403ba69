package com.dorratra.util.datetime;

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

/**
 * Handles the formatting and parsing of dates and datetimes for display in GUI
 * components and for conversion from GUI components to date objects. Also
 * responsible for converting dates to and from a canonical string
 * representation.
 */
public class UIDateParser
{  
  /** Unique instance per application of this singleton object */
  private static UIDateParser          defaultInstance;
  
  /* The list of timestamp formats */
  private final ArrayList timestampFormats;
  
  /** Canonical date format used to store dates in configuration files */
  private static DateFormat canonicalDateFormat;

  /* Day formats used for parsing UI timestamps */
  private       String[] dayFormats;
  private final String[] hourFormats;
  
  /** Used to format a timestamp in a user friendly way */
  private DateFormat     friendlyTimestampFormat;
  
  /** The locale used to expand date formats that depend on language */
  private Locale locale;
  
  /**
   * Returns the default instance of UIDateParser
   * @return An instance of UIDateParser
   */
  public static UIDateParser getInstance()
  {
    // The first call fixes the default locale and time zone for every later caller. The null check
    // and the assignment are not synchronized.
    if (defaultInstance == null)
    {
      defaultInstance = new UIDateParser();
    }
    return defaultInstance;
  }
  
  /**
   * Builds an instance of UIDateParser with the default locale and time zone
   */
  public UIDateParser()
  {
    this(Locale.getDefault(), TimeZone.getDefault());
  }

  /**
   * Builds a UIDateParser object for parsing Strings into dates and for
   * handling user input of dates.
   *
   * @param loc the locale used to expand date formats that depend on language
   * @param tz the time zone of the formatted timestamps
   */
  public UIDateParser(Locale loc, TimeZone tz)
  {
    // Fall back to a fixed pattern if the localized canonical format is invalid
    try
    {
      // canonicalDateFormat is static, so every constructor call replaces the format that the
      // static methods use. It always uses the default locale, not loc, and its time zone is not
      // set from tz.
      canonicalDateFormat = new SimpleDateFormat(
        com.dorratra.utilities.properties.Messages.getString("UIDateParser.CanonicalDateFormat"), Locale.getDefault());
    }
    catch (IllegalArgumentException iae)
    {
      // This fixed pattern is used when the message holds an invalid pattern. The error text reads
      // the bad value again from the messages.
      canonicalDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.getDefault());
      System.err.println("UIDateParser.CanonicalDateFormat " + com.dorratra.utilities.properties.Messages.getString("UIDateParser.CanonicalDateFormat") + " has an invalid value in locale " + Locale.getDefault().getLanguage());
    }

    // Two day formats and two hour formats give 2 day-only patterns plus 2 × 2 combined ones, six
    // in all before the locale formats are added.
    dayFormats =  new String[]
    {
      com.dorratra.utilities.properties.Messages.getString("UIDateParser.DayFormat1"),
      com.dorratra.utilities.properties.Messages.getString("UIDateParser.DayFormat2")
    };
    hourFormats = new String[]
    {
      com.dorratra.utilities.properties.Messages.getString("UIDateParser.HourFormat1"),
      com.dorratra.utilities.properties.Messages.getString("UIDateParser.HourFormat2")
    };
    timestampFormats = new ArrayList();
    locale = loc;

    // Add all of the days only formats
    for (int d = 0; d < dayFormats.length; d++)
    {
      try
      {
        timestampFormats.add(new SimpleDateFormat(dayFormats[d], locale));
      }
      catch (IllegalArgumentException iae)
      {
        // Replaces the whole dayFormats array, so the retry below and every later iteration use
        // the fixed patterns. Formats already added keep the old ones.
        handleDayFormatError(d);
        timestampFormats.add(new SimpleDateFormat(dayFormats[d], locale));
      }
    }

    // Generate the timestamp formats and add them to the list
    for (int h = 0; h < hourFormats.length; h++)
    {
      for (int d = 0; d < dayFormats.length; d++)
      {
        try
        {
          timestampFormats.add(new SimpleDateFormat(dayFormats[d] + " " + hourFormats[h], locale));
        }
        catch (IllegalArgumentException iae)
        {
          handleDayFormatError(d);
          timestampFormats.add(new SimpleDateFormat(dayFormats[d] + " " + hourFormats[h], locale));
        }
      }
    }
    // Sort all of the timestamp formats so that the longest is parsed first
    Collections.sort(timestampFormats, new Comparator()
    {

      // Longer patterns sort first. parseTimestamp takes the first format that consumes the whole
      // string, so the longest matching pattern wins when several match.
      public int compare(Object o1, Object o2)
      {
        String s1 = ((SimpleDateFormat)o1).toPattern();
        String s2 = ((SimpleDateFormat)o2).toPattern();
        if (s1.length() > s2.length()) { return -1; }
        else { return 1; }
      }

    });
    // Add date formats for different presentations
    timestampFormats.add(0, SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale));
    friendlyTimestampFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
    timestampFormats.add(0, SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, locale) );
    timestampFormats.add(0, SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale) );
    timestampFormats.add(0, friendlyTimestampFormat);

    // Set the time zone and strict parsing on all of the date formats
    for (Iterator i = timestampFormats.iterator(); i.hasNext(); )
    {
      // The cast holds only while the DateFormat factory methods return SimpleDateFormat
      // instances.
      SimpleDateFormat df = (SimpleDateFormat) i.next();
      df.setTimeZone(tz);
      // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
      // into the next year.
      df.setLenient(false);
    }
  }
  
  /**
   * Handles an error in a day format by replacing the day format with
   * something known to work in the current locale.
   * @param d The index of the bad day format.
   */
  private void handleDayFormatError(int d)
  {
    // Fix the error and write out a message
    System.err.println("UIDateParser.DayFormat " + dayFormats[d] + " has an invalid value in locale " + Locale.getDefault().getLanguage());
    // Both replacements are fixed patterns and no longer depend on the locale.
    dayFormats = new String[2];
    dayFormats[0] = "MM/dd/yyyy";
    dayFormats[1] = "MM-dd-yyyy";
  }

  /**
   * Formats a date to a human friendly display string
   *
   * @param d the date to format
   *
   * @return formatted UI date string
   */
  public String formatFriendlyTimestamp(Date d)
  {
    if (d == null)
    {
      // A null date formats to an empty string rather than throwing.
      return "";
    }
    return friendlyTimestampFormat.format(d);
  }

  /**
   * Parses a timestamp or day, month and year to create a date object.
   *
   * @param s the string to parse
   * @return Date object representing timestamp, or day only.
   * @throws DateFormatException if cannot parse string
   */
  public Date parseTimestamp(String s) throws DateFormatException
  {
    // Null or empty input returns null. Whitespace-only input also returns null: after trimming it
    // is empty, index 0 already reaches the length, and the first format's null result is
    // returned.
    if (s == null || s.length() == 0)
    {
      return null;
    }
    s = s.trim();
    for (int i = 0; i < timestampFormats.size(); i++)
    {
      DateFormat f = (DateFormat) timestampFormats.get(i);
      // A fresh position for each format, so every attempt starts at index 0.
      ParsePosition p = new ParsePosition(0);
      Date date = f.parse(s, p);
      // A format counts only if it consumed the whole trimmed string. A partial match, such as a
      // date followed by extra text, falls through to the next format.
      if (p.getIndex() >= s.length()) { return date; }
    }
    // Format not recognized
    throw new DateFormatException(com.dorratra.utilities.properties.Messages.getString("UIDateParser.DateFormatError_Log", s));
  }

  /**
   * Creates the canonical string representation of a date.
   *
   * @param d the date to parse
   *
   * @return canonical string representation of date
   */
  public static String getCanonicalStringRep(Date d)
  {
    if (d != null)
    {
      // canonicalDateFormat is set only by a constructor, so the default instance is built first
      // if no UIDateParser exists yet.
      if (canonicalDateFormat == null)
      {
        getInstance();
      }
      return canonicalDateFormat.format(d);
    }
    return "";

  }

  /**
   * Parses the canonical string representation of a timestamp.
   *
   * @param timestamp the string to parse
   *
   * @return Data object representing timestamp
   * @throws DateFormatException if cannot parse string
   */
  public static Date parseCanonicalString(String timestamp) throws DateFormatException
  {
    if (timestamp != null && timestamp.length() > 0)
    {
      try
      {
        // Unlike parseTimestamp, this parse is lenient by default and ignores text after a
        // successful match.
        if (canonicalDateFormat == null)
        {
          getInstance();
        }
        return canonicalDateFormat.parse(timestamp);
      }
      catch (ParseException pe)
      {
        throw new DateFormatException(com.dorratra.utilities.properties.Messages.getString("UIDateParser.InvalidTimestampError_Log", timestamp));
      }
    }
    return null;
  }

}
