package com.dorratra.ui.swing;

public class WilyJDialog extends javax.swing.JDialog {
}
