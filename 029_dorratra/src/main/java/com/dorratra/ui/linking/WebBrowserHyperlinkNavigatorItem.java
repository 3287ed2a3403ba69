package com.dorratra.ui.linking;

import java.net.URL;

/**
 * A link to a web page: the item is the page's address, opened in the web browser.
 */
public class WebBrowserHyperlinkNavigatorItem
	extends AHyperlinkNavigatorItem
{
	public WebBrowserHyperlinkNavigatorItem(String name, String url)
	{
		super(name, url);
	}

	public Class getTargetWindowClass()
	{
		return URL.class;
	}
}
