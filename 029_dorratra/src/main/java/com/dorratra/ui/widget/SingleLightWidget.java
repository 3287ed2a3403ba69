package com.dorratra.ui.widget;

public class SingleLightWidget extends ATrafficLightWidget {
}
