package com.dorratra.ui.swing.table;

public class KeyboardAccessibleJTable extends javax.swing.JTable {
}
