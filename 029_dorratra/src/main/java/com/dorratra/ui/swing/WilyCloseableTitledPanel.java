package com.dorratra.ui.swing;

public class WilyCloseableTitledPanel extends javax.swing.JPanel {
}
