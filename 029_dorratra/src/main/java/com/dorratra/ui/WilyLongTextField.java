package com.dorratra.ui;

public class WilyLongTextField extends WilyTextField {
}
