package com.dorratra.ui.swing;

public class ExtendedJComboBox extends javax.swing.JComboBox implements com.dorratra.util.validate.IValidatable {
}
