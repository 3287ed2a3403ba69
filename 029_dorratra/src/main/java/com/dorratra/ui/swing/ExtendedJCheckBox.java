package com.dorratra.ui.swing;

public class ExtendedJCheckBox extends javax.swing.JCheckBox implements com.dorratra.util.IStateSaver {
}
