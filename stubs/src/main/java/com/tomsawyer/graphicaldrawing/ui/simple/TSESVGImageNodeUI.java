/*
 * Stand-in for Tom Sawyer Visualization's TSESVGImageNodeUI (com.tomsawyer, not served by any registry): a node painted as an SVG image (its raster fallback here).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.simple;

public class TSESVGImageNodeUI extends TSEImageNodeUI
{
	public com.tomsawyer.graphicaldrawing.awt.TSESVGImage getImage()
	{
		return (com.tomsawyer.graphicaldrawing.awt.TSESVGImage) super.getImage();
	}
}
