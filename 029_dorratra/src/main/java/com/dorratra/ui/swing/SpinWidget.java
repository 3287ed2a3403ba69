package com.dorratra.ui.swing;

public class SpinWidget extends javax.swing.JComponent {
}
