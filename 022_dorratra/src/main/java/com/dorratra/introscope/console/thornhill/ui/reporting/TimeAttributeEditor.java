package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.reporting.common.attrs.TimeAttribute;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.selection.DateTimeSelector;
import com.dorratra.util.datetime.DateFormatException;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * TimeAttributeEditor - implements the editor given by the tabModel for time attributes
 */
class TimeAttributeEditor extends AbstractCellEditor implements TableCellEditor {

  private static final long serialVersionUID = 1L;

  /**
   * Null until setValue runs. getCellEditorValue and finishEditing need a value set first.
   */
  private TimeAttribute fTimeAttr = null;


  // this is the basic Swing DateTime widget which knows how to parse date&time strings according to the given date&time format
  private final DateTimeSelector fDateTimeEditor;

  // utility service object
  private final IGenericServices fGenericServices;

  /**
   * The date formatter that is used to format time values.
   */
  protected SimpleDateFormat dateFormatter;



  /**
   * constructor for time attribute editor
   */
  public TimeAttributeEditor(DateTimeSelector dtEditor, IGenericServices genericServices) {
    fDateTimeEditor = dtEditor;
    fGenericServices = genericServices;
    initDateFormatter(Locale.getDefault());
  } // end constructor




  /**
   * Helper method to return a suitably configured formatter for time values.
   */
  private void initDateFormatter(Locale locale) {
    // Short date and short time in the default locale. This format is used only for the editor's
    // accessible name.
    dateFormatter = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
  } // end initDateFormatter




  /*
   * (non-Javadoc)
   * @see javax.swing.CellEditor#getCellEditorValue()
   */
  public Object getCellEditorValue() {
    // Commits the editor's date first. If parsing fails, the returned attribute still holds its
    // previous value.
    finishEditing();

    return fTimeAttr;
  } // end getCellEditorValue




    /**
     * stores the date of the editor into the time attribute
     * 
     * @return true if the date could be stored, otherwise false
     */
    public boolean finishEditing() {

        try {
            // Throws DateFormatException when the typed text cannot be parsed.
            Date d = fDateTimeEditor.getDate();

            // TODO: only fire event of the value has changed
            fTimeAttr.setDateValue(d);

            return true;
        }
        catch (DateFormatException e) {
            // restore old value
            fDateTimeEditor.setDate(fTimeAttr.getDateValue());

            // tell user what happened
            GUIUtils.errorMsg(fGenericServices, e.getMessage(), fDateTimeEditor);

            return false;
        }

    }                       // end finishEditing




  /**
   * sets the time attribute to edit and shows its date in the editor
   */
  public void setValue(Object value) {
    // value must be a non-null TimeAttribute.
    fTimeAttr = (TimeAttribute) value;
    fDateTimeEditor.setDate(fTimeAttr.getDateValue());
    // when time has no value
    if(fTimeAttr.getDateValue() == null)
      fDateTimeEditor.setDate(new Date(ClockManager.currentTimeMillis()));
        try {
            fDateTimeEditor.getAccessibleContext().setAccessibleName(dateFormatter.format(fDateTimeEditor.getDate()));
        }
        catch (DateFormatException e) {
            GUIUtils.errorMsg(fGenericServices, e.getMessage(), fDateTimeEditor);
        }
    
  } // end setValue




  /*
   * (non-Javadoc)
   * inherit doc.
   * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
   */
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column) {
    // setValue runs before the editor is handed out, so it always shows this cell's attribute.
    setValue(value);
    return fDateTimeEditor;
  }          // end getTableCellEditorComponent


} // end class TimeAttributeEditor
