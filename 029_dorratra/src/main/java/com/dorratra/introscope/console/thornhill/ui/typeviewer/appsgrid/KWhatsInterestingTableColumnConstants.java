/*
 * Defines the layout of the what's-interesting table: the index of each of the six columns, the
 * localization key of each header and the value class of each column, with both arrays ordered to
 * match the indices.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;

import java.util.Date;

interface KWhatsInterestingTableColumnConstants extends KThornhillConsoleStringsKeys {
    int kAgentColumnIndex = 0;
    int kTimestampColumnIndex = 1;
    int kColorColumnIndex = 2;
    int kApplicationColumnIndex = 3;
    int kIsolatedToColumnIndex = 4;
    int kWhatsInterestingMessageColumnIndex = 5;
    int kColumnCount = 6;
    /**
     * Entries are looked up by column index, so adding a column means updating the indices,
     * kColumnCount and both arrays together.
     */
    String[] kTableColumnHeaderKeys = {"ITTAgentColumnName",  //$NON-NLS-1$
                                       "ITTTimestampColumnName",  //$NON-NLS-1$
                                       "ITTColorColumnName",  //$NON-NLS-1$
                                       "ITTApplicationColumnName",  //$NON-NLS-1$
                                       "ITTIsolatedToColumnName",  //$NON-NLS-1$
                                       "ITTWhatsInterestingMessageColumnName"};  //$NON-NLS-1$
    Class[] kTableColumnClasses = {String.class,  //Agent
                                   Date.class,  //Timestamp
                                   String.class,  //Color
                                   String.class,  //Application
                                   String.class,  //Isolated To
                                   String.class};  //Message
}
