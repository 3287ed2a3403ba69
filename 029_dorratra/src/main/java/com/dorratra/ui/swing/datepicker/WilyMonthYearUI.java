/*
 * Declares the class alone, with no fields, constructors or methods.
 */
package com.dorratra.ui.swing.datepicker;

public class WilyMonthYearUI {
}
