package com.dorratra.ui.linking;

public abstract class AHyperlinkNavigatorItem implements IHyperlinkNavigatorItem {
}
