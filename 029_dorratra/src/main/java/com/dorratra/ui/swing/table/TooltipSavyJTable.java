package com.dorratra.ui.swing.table;

public class TooltipSavyJTable extends javax.swing.JTable {
}
