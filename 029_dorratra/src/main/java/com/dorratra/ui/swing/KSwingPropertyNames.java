package com.dorratra.ui.swing;

/**
 * Names of the bound properties of the user interface's Swing components.
 */
public interface KSwingPropertyNames
{
	public static final String kEnabledPropertyName = "enabled";
}
