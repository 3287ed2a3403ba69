package com.dorratra.ui.mouse;

public class LeftClickPropagator extends java.awt.event.MouseAdapter {
}
