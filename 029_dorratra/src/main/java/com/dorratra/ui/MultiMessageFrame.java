package com.dorratra.ui;

public class MultiMessageFrame extends com.dorratra.ui.swing.ExtendedJFrame {
}
