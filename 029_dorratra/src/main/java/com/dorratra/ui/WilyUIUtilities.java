package com.dorratra.ui;

public class WilyUIUtilities {
}
