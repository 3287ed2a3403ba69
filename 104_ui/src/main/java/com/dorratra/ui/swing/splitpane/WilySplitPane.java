package com.dorratra.ui.swing.splitpane;

public class WilySplitPane extends javax.swing.JSplitPane {
}
