package com.dorratra.ui.widget;

public abstract class ATrafficLightWidget implements IWidget {
}
