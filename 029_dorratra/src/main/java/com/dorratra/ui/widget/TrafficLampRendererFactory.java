package com.dorratra.ui.widget;

public class TrafficLampRendererFactory {
}
