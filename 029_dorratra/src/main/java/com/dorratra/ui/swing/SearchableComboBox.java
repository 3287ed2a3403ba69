package com.dorratra.ui.swing;

public class SearchableComboBox extends javax.swing.JComboBox {
}
