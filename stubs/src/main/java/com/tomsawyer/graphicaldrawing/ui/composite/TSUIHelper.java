/*
 * Stand-in for Tom Sawyer Visualization's TSUIHelper (com.tomsawyer, not served by any registry): helpers of composite UIs: loading element trees from the library's definition resources.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite;

import java.net.URL;

import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;

public final class TSUIHelper
{
	private TSUIHelper()
	{
	}

	/**
	 * The element tree a definition resource describes. The library's definition resources (such as
	 * its selection marks) are not part of this stand-in, so the tree is an empty group named after the
	 * resource: it paints nothing.
	 */
	public static TSUIElement loadUIElementTree(URL url, TSUIStyle style, Object context, Class<?> resourceBase)
	{
		return new TSGroupUIElement(url != null ? url.getPath() : "undefined");
	}
}
