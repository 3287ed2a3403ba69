package com.dorratra.ui.swing.table;

public class RowFilteringTableModel extends javax.swing.table.AbstractTableModel {
}
