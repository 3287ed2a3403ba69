package com.dorratra.ui;

public class ThresholdValue {
}
