package com.dorratra.ui.swing;

public class WorkingDialog extends javax.swing.JDialog {
}
