package com.dorratra.ui.widget;

public class SimpleTrafficLampRendererProducer {
}
