package com.dorratra.ui.swing.datepicker;

public class WilyMonthView extends javax.swing.JPanel {
}
