package com.dorratra.ui.swing;

public interface KSwingPropertyNames {
}
