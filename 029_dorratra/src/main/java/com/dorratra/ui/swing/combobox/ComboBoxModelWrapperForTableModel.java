package com.dorratra.ui.swing.combobox;

public abstract class ComboBoxModelWrapperForTableModel extends javax.swing.AbstractListModel implements javax.swing.ComboBoxModel {
}
