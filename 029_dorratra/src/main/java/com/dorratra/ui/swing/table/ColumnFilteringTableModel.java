package com.dorratra.ui.swing.table;

public class ColumnFilteringTableModel extends javax.swing.table.AbstractTableModel {
}
