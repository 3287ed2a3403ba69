package com.dorratra.ui.swing.grid;

public class Grid extends javax.swing.JPanel {
}
