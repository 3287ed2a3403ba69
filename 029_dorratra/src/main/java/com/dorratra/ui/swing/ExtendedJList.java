package com.dorratra.ui.swing;

public class ExtendedJList extends javax.swing.JList {
}
