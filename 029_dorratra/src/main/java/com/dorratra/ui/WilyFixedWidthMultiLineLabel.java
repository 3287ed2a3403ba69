package com.dorratra.ui;

public class WilyFixedWidthMultiLineLabel extends WilyMultiLineLabel {
}
