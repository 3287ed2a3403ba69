package com.dorratra.ui;

public class WilyTextField extends javax.swing.JTextField implements com.dorratra.util.IStateSaver, com.dorratra.util.validate.IValidatable {
}
