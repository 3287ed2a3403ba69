package com.dorratra.ui.swing.table;

public class DateTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {
}
