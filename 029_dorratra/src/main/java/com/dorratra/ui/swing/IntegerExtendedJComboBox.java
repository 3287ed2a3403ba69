package com.dorratra.ui.swing;

public class IntegerExtendedJComboBox extends ExtendedJComboBox {
}
