/*
 * Returns a tree that draws a rectangle over the node only while the node reports itself
 * highlighted.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSRectangularUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

/**
 * Draws a translucent rectangle over the node while it is highlighted.
 */
public class HighlightingRectangleOverlap implements SubUIBuilder
{

  /**
   * No attributes are set, because the tree below reads only the built-in $isHighlighted() test.
   */
  public void setAttributes(TSEObject owner)
  {
  }

  public TSUIElement getElementTree(TSUIStyle style)
  {
	  
	TSConditionalUIElement ifHighlighted = new TSConditionalUIElement("ifHighlighted","$isHighlighted()");

	  // Each corner offset has the same sign as its proportion, so every corner moves 2 units
	  // further out than the plain proportional point.
	  TSRectangularUIElement highlightElement =
	      new TSRectangularUIElement("highlight", new TSUIElementPoint(-.5, -2, +.5, +2), new TSUIElementPoint(+.5, +2, -.5, -2));


	// Fill and outline share the color field, which is set when the object is built and so is
	// ready before this method runs.
	style.setProperty(highlightElement,TSUIStyleConstants.FILL_COLOR, color);
	style.setProperty(highlightElement,TSUIStyleConstants.LINE_COLOR, color);
    style.setProperty(highlightElement,TSUIStyleConstants.LINE_WIDTH,
    				   new Integer("0"));
	ifHighlighted.setIfElement(highlightElement);
	
    return ifHighlighted;
  }

  // translucent yellow (RGBA)
  String color = "255 255 0 120";
}
