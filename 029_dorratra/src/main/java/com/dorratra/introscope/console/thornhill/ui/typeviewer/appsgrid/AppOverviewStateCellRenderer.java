package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.ui.alert.AlertState;
import com.dorratra.introscope.ui.alert.AlertTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

/**
 * This is a CellRenderer that renders text in red/yellow/green, depending on the status contained in that specified String.
 */
public class AppOverviewStateCellRenderer extends AlertTableCellRenderer {

  static private final long serialVersionUID = 1386281468191482273L;

  /**
   * Constructs one status cell renderer.
   * @param fontSize the size of the font for the cell being rendered.
   */
  public AppOverviewStateCellRenderer(int fontSize) {
  }

  /**
   * Returns the rendering component using the text in the color coded as well (R, Y, G).
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The base renderer receives an AlertState in place of the raw text.
    return super.getTableCellRendererComponent(table, getAlertStateValue(value), isSelected, hasFocus, row, column);
  }

  /**
   * Maps the cell text to an alert state: "red" in any case gives 3, "yellow" gives 2, and
   * anything else, including null or empty, gives 1.
   */
  private AlertState getAlertStateValue(Object value) {
    String theText = value != null ? value.toString() : "";
    if ("red".equalsIgnoreCase(theText))
      return new AlertState(3);
    if ("yellow".equalsIgnoreCase(theText))
      return new AlertState(2);
    return new AlertState(1);
  }

}
