package com.dorratra.ui.linking;

public class WebBrowserHyperlinkNavigatorItem extends AHyperlinkNavigatorItem {
}
