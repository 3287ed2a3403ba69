package com.dorratra.ui.swing;

public class MinimumSizeButton extends javax.swing.JButton {
}
