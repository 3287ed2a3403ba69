package com.dorratra.ui.swing;

public class WilyFocusableToolbarButton extends javax.swing.JButton {
}
