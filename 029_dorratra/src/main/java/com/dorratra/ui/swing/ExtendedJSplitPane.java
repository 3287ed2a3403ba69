package com.dorratra.ui.swing;

public class ExtendedJSplitPane extends javax.swing.JSplitPane {
}
