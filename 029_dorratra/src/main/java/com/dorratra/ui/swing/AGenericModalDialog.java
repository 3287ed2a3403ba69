package com.dorratra.ui.swing;

public abstract class AGenericModalDialog extends WilyJDialog {
}
