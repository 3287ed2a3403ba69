package com.dorratra.ui.swing.table;

public class TooltipSavyTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {
}
