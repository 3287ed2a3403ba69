package com.dorratra.ui.swing;

public class WilyButtonGroup extends javax.swing.ButtonGroup {
}
