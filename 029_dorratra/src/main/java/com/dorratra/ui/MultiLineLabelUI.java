package com.dorratra.ui;

public class MultiLineLabelUI extends javax.swing.plaf.basic.BasicLabelUI {
}
