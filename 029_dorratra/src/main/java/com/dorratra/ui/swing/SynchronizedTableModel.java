package com.dorratra.ui.swing;

public abstract class SynchronizedTableModel extends javax.swing.table.AbstractTableModel {
}
