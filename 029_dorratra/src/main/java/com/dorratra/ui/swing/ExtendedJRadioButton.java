package com.dorratra.ui.swing;

public class ExtendedJRadioButton extends javax.swing.JRadioButton implements com.dorratra.util.IStateSaver {
}
