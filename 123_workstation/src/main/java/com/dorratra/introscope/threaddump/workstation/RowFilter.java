/*
 * Decides whether a thread table row is shown by combining the state choice in a FilterComboBox
 * with a case-insensitive substring search typed into a text field. The state test runs first, and
 * only rows that pass it are searched by text.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.ui.swing.table.RowFilteringTableModel;

import javax.swing.JTextField;
import javax.swing.table.TableModel;

public class RowFilter implements RowFilteringTableModel.IRowFilter
{
  private JTextField fFilterTextField;
  private FilterComboBox fFilterPopup;
  
  public RowFilter( JTextField filterTextField, FilterComboBox filterPopup )
  {
    fFilterTextField = filterTextField;
    fFilterPopup = filterPopup;
  }

  public boolean shouldIncludeRow( TableModel underlyingModel, int row )
  {
    // Assumes the underlying model is a ThreadTableModel; any other model throws
    // ClassCastException here.
    WilyThreadInfo info = ((ThreadTableModel)underlyingModel).getThreadInfoForRow( row );
    if (fFilterPopup.shouldShowThread( info ))
    {
      return( textMatches( info ));
    }
    return false;
  }

  private boolean textMatches( WilyThreadInfo info )
  {
    // check thread name
    String searchText = fFilterTextField.getText().trim().toLowerCase();
    // The text is read again for each row, and empty or blank text is a substring of every name,
    // so it matches every row that passed the state test.
    if (info.getThreadName().toLowerCase().indexOf( searchText ) >= 0 )
      return true;
      
    // check thread state
    if (info.getThreadState().toLowerCase().indexOf( searchText ) >= 0 )
      return true;

    // check stack trace
    StackTraceElement[] stackTrace = info.getStackTrace();
    // Only class and method names are searched, not file names or line numbers, and the first hit
    // in any frame ends the search.
    for (int i = 0; i < stackTrace.length; i++)
    {
      // check fully-qualified classname - toString() also has method signature
      if (stackTrace[i].getClassName().toLowerCase().indexOf( searchText ) >= 0)
        return true;
        
      // check method name
      if (stackTrace[i].getMethodName().toLowerCase().indexOf( searchText ) >= 0)
        return true;
    }
    
    return false;
  }

} // class RowFilter
