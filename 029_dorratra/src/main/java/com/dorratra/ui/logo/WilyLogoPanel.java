package com.dorratra.ui.logo;

public class WilyLogoPanel extends javax.swing.JPanel {
}
