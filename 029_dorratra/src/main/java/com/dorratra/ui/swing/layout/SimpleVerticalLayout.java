package com.dorratra.ui.swing.layout;

public class SimpleVerticalLayout implements java.awt.LayoutManager {
}
