package com.dorratra.ui.linking;

public class HyperlinkNavigationBar extends javax.swing.JPanel {
}
