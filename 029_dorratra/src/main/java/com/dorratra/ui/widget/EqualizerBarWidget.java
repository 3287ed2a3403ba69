package com.dorratra.ui.widget;

public class EqualizerBarWidget extends AContinuousValueDisplayWidget {
}
