/*
 * Column layout for the main trace result table. The header-key and column-class arrays are
 * parallel, and each index constant selects an entry from both arrays.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;

import java.util.Date;

import javax.swing.JLabel;

/**
 * Constants for creating the main table result display.
 */
interface KTableColumnConstants
    extends KThornhillConsoleStringsKeys
{
  
  public static final int kTraceTypeIndex = 0;
  public static final int kDomainColumnIndex = 1;
  public static final int kHostColumnIndex = 2;
  public static final int kProcessColumnIndex = 3;
  public static final int kAgentColumnIndex = 4;
  public static final int kTimestampColumnIndex = 5;
  public static final int kDurationColumnIndex = 6;
  public static final int kDescriptionColumnIndex = 7;
  public static final int kUserIDColumnIndex = 8;
  
  /**
   * The base table has nine columns, indexes 0 to 8. The arrays hold ten entries so that they also
   * cover the total duration column.
   */
  public static final int kColumnCount = 9;
  
  /**
   * Index 9 is valid only in the ten-column layout. A nine-column table uses just the first nine
   * array entries.
   */
  public static final int kTotalDurationColumnIndex = 9;
  
  public static final int kColumnCountWithTotalDuration = 10;
  
  /**
   * The duration header at index 6 is the inherited constant durationColms, not a literal key.
   */
  public static final String kTableColumnHeaderKeys[] = { "ITTTraceTypeColumnName",
                                                         "ITTDomainColumnName",
                                                         "ITTHostColumnName",
                                                         "ITTProcessColumnName",
                                                         "ITTAgentColumnName",
                                                         "ITTTimestampColumnName",
                                                         durationColms,
                                                         "ITTDescriptionColumnName",
                                                         "ITTUserIDColumnName",
                                                          "ITTTotalDurationColumnName"};
  
  /**
   * The trace type column holds JLabel values, the timestamp holds Date, and both duration columns
   * hold Long.
   */
  public static final Class kTableColumnClasses[] = { JLabel.class,
                                                     String.class,
                                                     String.class,
                                                     String.class,
                                                     String.class,
                                                     Date.class,
                                                     Long.class,
                                                     String.class,
                                                     String.class,
                                                     Long.class};
  
}
