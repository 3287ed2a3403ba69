package com.dorratra.ui;

public class ListToComboBoxModelAdapter extends javax.swing.AbstractListModel implements javax.swing.ComboBoxModel {
}
