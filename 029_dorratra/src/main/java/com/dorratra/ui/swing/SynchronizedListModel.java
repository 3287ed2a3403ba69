package com.dorratra.ui.swing;

public class SynchronizedListModel extends javax.swing.AbstractListModel {
}
