package com.dorratra.ui.linking;

public class HyperlinkAction extends com.dorratra.ui.action.AOneWayExtendedAction<Object, Object> {
}
