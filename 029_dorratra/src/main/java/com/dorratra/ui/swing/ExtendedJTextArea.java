package com.dorratra.ui.swing;

public class ExtendedJTextArea extends javax.swing.JTextArea {
}
