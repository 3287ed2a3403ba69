package com.dorratra.ui.swing.grid;

public class GridTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {
}
