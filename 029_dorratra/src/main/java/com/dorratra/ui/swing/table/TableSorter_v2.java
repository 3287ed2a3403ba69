package com.dorratra.ui.swing.table;

public class TableSorter_v2 extends javax.swing.table.AbstractTableModel {
}
