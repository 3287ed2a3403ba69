package com.dorratra.ui.swing;

public class ExtendedJPanel extends javax.swing.JPanel {
}
