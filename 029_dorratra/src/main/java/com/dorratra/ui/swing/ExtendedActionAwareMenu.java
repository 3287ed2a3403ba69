package com.dorratra.ui.swing;

public class ExtendedActionAwareMenu extends ExtendedJMenu {
}
