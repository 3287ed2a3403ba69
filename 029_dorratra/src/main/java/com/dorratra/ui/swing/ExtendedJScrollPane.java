package com.dorratra.ui.swing;

public class ExtendedJScrollPane extends javax.swing.JScrollPane {
}
