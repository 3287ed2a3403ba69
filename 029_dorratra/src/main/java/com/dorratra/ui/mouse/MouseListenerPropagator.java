package com.dorratra.ui.mouse;

public class MouseListenerPropagator {
}
