/*
 * Column layout for the error trace table. Each index constant points into the parallel header-key
 * and column-class arrays, so column i has header kTableColumnHeaderKeys[i] and value class
 * kTableColumnClasses[i].
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;

import java.util.Date;

interface KErrorTableColumnConstants
    extends KThornhillConsoleStringsKeys
{
  public static final int kColumnCount=4;
  
  public static final int kAgentColumnIndex = 0;
  public static final int kTimestampColumnIndex=1;
  /**
   * The category column uses the description header key.
   */
  public static final int kCategoryColumnIndex=2;
  public static final int kErrorMessageColumnIndex=3;
  
  public static final String kTableColumnHeaderKeys[] =  
    { "ITTAgentColumnName",
      "ITTTimestampColumnName",
      "ITTDescriptionColumnName",
      "ITTErrorMessageColumnName"};

  public static final Class kTableColumnClasses[] =
    { String.class,
      Date.class, 
      String.class,
      String.class};

}
