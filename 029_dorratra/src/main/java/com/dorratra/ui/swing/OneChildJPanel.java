package com.dorratra.ui.swing;

public class OneChildJPanel extends javax.swing.JPanel {
}
