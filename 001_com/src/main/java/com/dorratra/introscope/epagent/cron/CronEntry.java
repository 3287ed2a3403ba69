package com.dorratra.introscope.epagent.cron;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.StringTokenizer;

/**
 * Represents a single cron schedule entry.  Is used to parse and construct the in-memory version
 * of the schedule.
 *
 */
class CronEntry
{
  private boolean[] mMinutes = new boolean[ 60 ];
  

  /**
   * Gets the minutes bitfield
   * @return the minutes bitfield
   */
  boolean[] getMinutes()
  {
    return mMinutes;
  }
  
  private boolean[] mHours = new boolean[ 24 ];

  /**
   * Gets the hours bitfield
   * @return the hours bitfield
   */
  boolean[] getHours()
  {
    return mHours;
  }
  
  private boolean[] mDaysOfMonth = new boolean[ 31 ];

  /**
   * Gets the days of month bitfield
   * @return the days of month bitfield
   */
  boolean[] getDaysOfMonth()
  {
    return mDaysOfMonth;
  }
  
  private boolean[] mMonths = new boolean[ 12 ];

  /**
   * Gets the months bitfield
   * @return the months bitfield
   */
  boolean[] getMonths()
  {
    return mMonths;
  }
  
  private boolean[] mDaysOfWeek = new boolean[ 8 ];

  /**
   * Gets the days of week bitfield
   * @return the days of week bitfield
   */
  boolean[] getDaysOfWeek()
  {
    return mDaysOfWeek;
  }

  
  private boolean mRunAllDaysOfWeek = false;
  /**
   * Checks whether all days of the week will have this job run
   * @return whether all days of the week will have this job run
   */
  boolean runAllDaysOfWeek()
  {
    return mRunAllDaysOfWeek;
  }
  
  private boolean mRunAllDaysOfMonth = false;
  /**
   * Checks whether all days of the month will have this job run
   * @return whether all days of the month will have this job run
   */
  boolean runAllDaysOfMonth()
  {
    return mRunAllDaysOfMonth;
  }
  

  private ICronJob mJob = null;
  
  /**
   * Gets the job that is associated with this entry
   * @return the job that is associated with this entry
   */
  ICronJob getJob()
  {
    return mJob;
  }
  
  /**
   * List of month names.   Used in parsing ranges of months by name
   */
  private static final String[] kMonthNames = new String[]{ "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
  /**
   * List of day names.  Used in parsing ranges of days by name
   */
  private static final String[] kDayNames = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
  /**
   * An empty set of names (numbers only please) 
   */
  private static final String[] kEmptyNames = new String[]{};
  
  /**
   * Builds a new entry from the specified POSIX-style crontab schedule and associates it with the specified job.  Note
   * that additionally, the following keywords may be used to specify the schedule, a la <code>/etc/crontab</code>:
   * <ul>
   * <li><code>@yearly</code> (Use 0 0 1 1 *)</li>
   * <li><code>@annually</code> (Use 0 0 1 1 *)</li>
   * <li><code>@monthly</code> (Use 0 0 1 * *)</li>
   * <li><code>@weekly</code> (Use 0 0 * * 0)</li>
   * <li><code>@daily</code> (Use 0 0 * * *)</li>
   * <li><code>@midnight</code> (Use 0 0 * * *)</li>
   * <li><code>@hourly</code> (Use 0 * * * *)</li>
   * </ul>
   *
   * @param feecback the {@link IModuleFeedbackChannel} to be used in logging debug messages about this schedule
   * @param localizer the {@link IStringLocalizer} to be used in looking up localized strings relevant to this schedule
   * @param scheduleString the String representing the schedule
   * @param job the {@link ICronJob} that will be associated with this schedule
   * @throws CronEntryScheduleException if an attempt is made to construct the schedule and fails due to malformed input
   */
  CronEntry( IModuleFeedbackChannel feecback,
			 IStringLocalizer localizer,
			 final String scheduleString,
			 final ICronJob job ) throws CronEntryScheduleException
  {
    mJob = job;    
    
    final String schedule = scheduleString.toLowerCase();
    
    try {
      if( '@' == schedule.charAt(0) ) {
        // handle keyworded schedules
        if( schedule.startsWith( "@yearly" ) || schedule.startsWith( "@annually" ) ) {
          setBit( mMinutes, SecondsPastTheMinute );
          setBit( mHours, HoursPastMidnight );
          setBit( mDaysOfMonth, 0 );
          setBit( mMonths, 0 );
          setBits( mDaysOfWeek );
        }
        else if( schedule.startsWith( "@monthly" ) ) {
          setBit( mMinutes, SecondsPastTheMinute );
          setBit( mHours, HoursPastMidnight );
          setBit( mDaysOfMonth, 0 );
          setBits( mMonths );
          setBits( mDaysOfWeek );
        }
        else if( schedule.startsWith( "@weekly" ) ) {
          setBit( mMinutes, SecondsPastTheMinute );
          setBit( mHours, HoursPastMidnight );
          setBits( mDaysOfMonth );
          setBits( mMonths );
          setBit( mDaysOfWeek, 0 );
        }
        else if( schedule.startsWith( "@daily" ) || schedule.startsWith( "@midnight" ) ) {
          setBit( mMinutes, SecondsPastTheMinute );
          setBit( mHours, HoursPastMidnight );
          setBits( mDaysOfMonth );
          setBits( mMonths );
          setBits( mDaysOfWeek );
        }
        else if( schedule.startsWith( "@hourly" ) ) {
          setBit( mMinutes, SecondsPastTheMinute );
          setBits( mHours );
          setBits( mDaysOfMonth );
          setBits( mMonths );
          setBits( mDaysOfWeek );
        }
        else {
          final String s = localizer.IStringLocalizer_getFormattedLocalizedString( "invalid_keyword_1P", scheduleString );
          throw new CronEntryScheduleException( s );
        }
      }
      else {
        StringTokenizer st = new StringTokenizer( schedule );
        
        if( CountFields != st.countTokens() ) {
          final String s = localizer.IStringLocalizer_getFormattedLocalizedString( "wrong_field_count_1P", scheduleString );
          throw new CronEntryScheduleException( s );
        }
        
        try {
          parseList( st.nextToken(), mMinutes, kEmptyNames, false );
          parseList( st.nextToken(), mHours, kEmptyNames, false );
          parseList( st.nextToken(), mDaysOfMonth, kEmptyNames, true );
          parseList( st.nextToken(), mMonths, kMonthNames, true );
          parseList( st.nextToken(), mDaysOfWeek, kDayNames, false );
        }
        catch( NotANumberOrWordException e ) {
          final String s = localizer.IStringLocalizer_getFormattedLocalizedString( "invalid_word_or_number_2P", e.getMessage(), scheduleString );          
          throw new CronEntryScheduleException( s );
        }
      }
      
      // Special case handling for zero as ALIAS of last day (7-day week)
      if( mDaysOfWeek[ 0 ] || mDaysOfWeek[ 7 ] ) {
        setBit( mDaysOfWeek, 0 );
        setBit( mDaysOfWeek, 7 );
      }
      
      mRunAllDaysOfMonth = mDaysOfMonth[ 0 ];
      for( int index = 1; index < mDaysOfMonth.length; index++ ) {
        mRunAllDaysOfMonth &= mDaysOfMonth[ index ];
      }
      
      mRunAllDaysOfWeek = mDaysOfWeek[ 0 ];
      for( int index = 1; index < mDaysOfWeek.length; index++ ) {
        mRunAllDaysOfWeek &= mDaysOfWeek[ index ];
      }      
    }
    catch( ArrayIndexOutOfBoundsException e ) {
      final String s = localizer.IStringLocalizer_getFormattedLocalizedString( "number_out_of_range_2P", e.getMessage(), scheduleString );      
      throw new CronEntryScheduleException( s );
    }
  }
  
  private static final int SecondsPastTheMinute = 0;
  private static final int HoursPastMidnight = 0;
  private static final int CountFields = 5;
  
  private static class NotANumberOrWordException extends Exception
  {
    private static final long serialVersionUID = -4876887097811181199L;
    NotANumberOrWordException( String message )
    {
      super( message );
    }
  }
  
  /**
   * Parses a comma-separated list of numbers/words/ranges, setting up the bitfields for the appropriate bits.
   * 
   * @param list the List of numbers or words or ranges of numbers/words
   * @param bits the bitfield that will represent those numbers or words 
   * @param names corresponding names, if available
   * @param oneBased whether this bit field is one-based
   */
  private static void parseList( final String list, boolean[] bits, String[] names, boolean oneBased ) throws NotANumberOrWordException
  {
    clearBits( bits );
    
    StringTokenizer st = new StringTokenizer( list, "," );
    
    while( st.hasMoreTokens() ) {
      parseRange( st.nextToken(), bits, names, oneBased );
    }
  }
  
  
  /**
   * Parses a range of numbers/words, setting up the bitfields for the appropriate bits.  
   * Note: Should be just what is internal to a comma-separated list
   * 
   * @param range the range to parse, not including any commas from a surrounding comma-separated list  
   * @param bits the bitfield that will represent those numbers or words
   * @param names corresponding names, if available
   * @param oneBased whether this bit field is one-based
   *                                          
   */
  private static void parseRange( String range, boolean[] bits, String[] names, boolean oneBased ) throws NotANumberOrWordException
  {
    int step = 1;
    int sIndex;
    int begin = 0;
    int end = bits.length - 1;
    
    if( -1 != ( sIndex = range.indexOf( '/' ) ) ) {
      String stepString = range.substring( sIndex + 1 );
      step = Integer.parseInt( stepString );
      if( 0 == step ) {
        throw new NotANumberOrWordException( stepString );
      }
      range = range.substring( 0, sIndex );
    }
    
    if( !range.equals( "*" ) ) {
      if( -1 != ( sIndex = range.indexOf( '-' ) ) ) {
        String beginString = range.substring( 0, sIndex );
        begin = getNumber( beginString, names, oneBased );
        
        String endString = range.substring( sIndex + 1 );
        end = getNumber( endString, names, oneBased );
      }
      else {
        begin = end = getNumber( range, names, oneBased );
      }
    }
    
    for( int index = begin; index <= end; index += step ) {
      setBit( bits, index );
    }
  }
  
  /**
   * Converts the specified number or word into a number, accounting for potential use of
   * names for months or days (stored in specified names array), as well as one-based
   * ranges of some fields.
   * 
   * @param numberOrWord
   * @param names 
   * @param oneBased
   * @return the actual integer corresponding to the number or word
   */
  private static int getNumber( String numberOrWord, String[] names, boolean oneBased ) throws NotANumberOrWordException 
  {
    try {
      int value = Integer.parseInt( numberOrWord );
      if( oneBased ) {
        value--;
      }
      return value;
    }
    catch( NumberFormatException nfe ) {
      for( int index = 0; index < names.length; index++ ) {
        if( names[ index ].equalsIgnoreCase( numberOrWord ) ) {
          return index;
        }
      }
      throw new NotANumberOrWordException( numberOrWord );
    }
  }

  /**
   * Sets the specified bit to true
   * 
   * @param bits the bitfield
   * @param offset index of the bit I want to change
   */
  private static void setBit( boolean[] bits, int offset )
  {
    bits[ offset ] = true;
  }

  /**
   * Sets each bit in the specified bitfield to be true
   * @param bits the bitfield
   * 
   */
  private static void setBits( boolean[] bits )
  {
    setBits( bits, 0, bits.length );
  }

  /**
   * Sets the specified bits to true
   * @param bits the bitfield
   * @param offset index of the first bit to set
   * @param length length of the bitfield to set
   */
  private static void setBits( boolean[] bits, int offset, int length )
  {
    for( int index = offset; index < offset + length; index++ ) {
      bits[ index ] = true;
    }
    
  }

  /**
   * Clears all bits in the specified bitfield
   * @param bits the bitfield
   */
  private static void clearBits( boolean[] bits )
  {
    clearBits( bits, 0, bits.length );
  }
  
  /**
   * Clears the specified bits to false
   * @param bits the bitfield
   * @param offset index of the first bit to clear
   * @param length length of the bitfield to clear 
   */
  private static void clearBits( boolean[] bits, int offset, int length )
  {
    for( int index = offset; index < offset + length; index++ ) {
      bits[ index ] = false;
    }
  }

}
