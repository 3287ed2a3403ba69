package com.dorratra.ui.widget;

public class WidgetComponent extends javax.swing.JComponent {
}
