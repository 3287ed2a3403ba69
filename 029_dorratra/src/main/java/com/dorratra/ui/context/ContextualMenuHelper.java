package com.dorratra.ui.context;

public class ContextualMenuHelper extends java.awt.event.MouseAdapter {
}
