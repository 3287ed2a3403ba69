package com.dorratra.ui.swing;

public class ExtendedJFrame extends javax.swing.JFrame {
}
