/*
 * Stand-in for Tom Sawyer Visualization's TSUIStyleConstants (com.tomsawyer, not served by any registry): the names of the style properties of UI elements.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.style;

public interface TSUIStyleConstants
{
	String ANTI_ALIASING_ENABLED = "antiAliasingEnabled";
	String FILL_COLOR = "fillColor";
	String FILL_GRADIENT_ENABLED = "fillGradientEnabled";
	String FIXED_ELEMENT_LOCATION = "fixedElementLocation";
	String GRADIENT_COLOR = "gradientColor";
	String GRADIENT_COLOR1 = "gradientColor1";
	String GRADIENT_COLOR2 = "gradientColor2";
	String GRADIENT_DIRECTION = "gradientDirection";
	String HEIGHT = "height";
	String WIDTH = "width";
	String IMAGE = "image";
	String INTERPOLATION_ENABLED = "interpolationEnabled";
	String LINE_COLOR = "lineColor";
	String LINE_STYLE = "lineStyle";
	String LINE_WIDTH = "lineWidth";
	String NESTED_BORDER_SIDE = "nestedBorderSide";
	String TEXT_COLOR = "textColor";
	String TEXT_FONT = "textFont";
	String TEXT_TRUNCATION_ENABLED = "textTruncationEnabled";
	String TEXT_WRAP_ENABLED = "textWrapEnabled";
	String TIGHT_IMAGE_PERCENT = "tightImagePercent";
	String TOOL_TIP = "toolTip";
}
