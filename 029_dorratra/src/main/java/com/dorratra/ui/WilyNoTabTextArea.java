package com.dorratra.ui;

public class WilyNoTabTextArea extends javax.swing.JTextArea {
}
