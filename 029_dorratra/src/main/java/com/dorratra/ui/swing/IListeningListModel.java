package com.dorratra.ui.swing;

public interface IListeningListModel extends javax.swing.ListModel {
}
