package com.dorratra.ui.swing;

public class EditJMenu extends ExtendedJMenu {
}
