package com.dorratra.ui.swing.layout;

public class YAlignedTitleComponentPairsPanel extends javax.swing.JPanel {
}
