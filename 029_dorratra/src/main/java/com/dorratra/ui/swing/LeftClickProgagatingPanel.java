package com.dorratra.ui.swing;

public class LeftClickProgagatingPanel extends javax.swing.JPanel {
}
