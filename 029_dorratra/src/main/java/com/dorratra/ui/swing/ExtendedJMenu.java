package com.dorratra.ui.swing;

public class ExtendedJMenu extends javax.swing.JMenu {
}
