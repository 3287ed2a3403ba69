package com.dorratra.ui.swing;

public class ExtendedJLabel extends javax.swing.JLabel {
}
