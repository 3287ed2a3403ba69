package com.dorratra.ui;

public class ColorSeriesFactory {
}
