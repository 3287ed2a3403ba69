package com.dorratra.ui.widget;

public class TrafficLightWidget extends ATrafficLightWidget {
}
