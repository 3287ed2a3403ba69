package com.dorratra.ui.swing;

public class SynchronizedTreeModel extends javax.swing.tree.DefaultTreeModel {
}
