package com.dorratra.ui;

public class WilyIntegerTextField extends WilyTextField {
}
