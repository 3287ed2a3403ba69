package com.dorratra.ui.swing;

public class ActionPerformingConfirmationDialog {
}
