package com.dorratra.ui.widget;

public class DialMeterWidget extends AContinuousValueDisplayWidget {
}
