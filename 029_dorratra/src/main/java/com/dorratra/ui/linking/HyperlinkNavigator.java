package com.dorratra.ui.linking;

public class HyperlinkNavigator {
}
