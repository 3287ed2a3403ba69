package com.dorratra.ui;

public class WilyMultiLineLabel extends javax.swing.JTextArea {
}
