package com.dorratra.ui;

public class WilyTimeTextField extends WilyTextField {
}
