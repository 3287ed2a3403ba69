package com.dorratra.ui.swing;

public interface IPrettyLabel {
}
