package com.dorratra.ui;

public class AxisLabel {
}
