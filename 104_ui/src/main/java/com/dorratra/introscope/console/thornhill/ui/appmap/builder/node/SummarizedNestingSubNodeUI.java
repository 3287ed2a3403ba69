/*
 * Builds the drawing tree for an expanded compound node and writes the default display attributes
 * that the tree reads. setAttributes stores the Expanded_* values on the node, and the style
 * expressions set in getElementTree refer to those values by name. getElementTree puts together
 * several parts: a clipped offset shadow, a rounded or square body, either a summary box holding
 * the caller's element or a tag annotation, and alert, type and status icons chosen by chains of
 * conditional elements. getRoundedRectangle supplies the outline of the rounded body, and
 * buildShadowPoints copies that outline with a fixed offset to make the round shadow.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSBoundsAnnotationUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSBoundsUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSClippingUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseDoublePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSNestingAnnotationUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSNestingBorderUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSPolygonUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSRectangularUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTextUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;

import java.util.Iterator;
import java.util.List;

/**
 * Holds one element supplied by the caller and the size of the summary box. Each getElementTree
 * call builds a new tree around that same bodyElement instance.
 */
public class SummarizedNestingSubNodeUI implements SubUIBuilder {

	/**
	 * Placed in the summary group after the translucent backing rectangle. The same instance is
	 * added to every tree that is built.
	 */
	TSUIElement bodyElement;

	/**
	 * Summary box size in constant units. width sets the horizontal span, and width/2 sets how far
	 * the box reaches past the node's proportional 0.5 y edge. height sets the vertical span.
	 */
	double width;
	double height;

	/**
	 * Shadow offset. It is added to constant x and subtracted from constant y for both the
	 * rectangular and the polygon shadow, so each shadow keeps the body's size and shape.
	 */
	double SHADOW_X = 6;

	/**
	 * Stores the arguments unchanged. They are read only later, in getElementTree.
	 */
	public SummarizedNestingSubNodeUI(TSUIElement bodyElement_, double width_,
			double height_) {
		super();
		bodyElement = bodyElement_;
		width = width_;
		height = height_;
	}

	/**
	 * Writes default display attributes onto the node, which must be a TSAttributedObject or the
	 * cast throws ClassCastException. Show_Border is added only when it is absent, so an existing
	 * value is kept. Every Expanded_* value is overwritten on each call, so earlier settings are
	 * replaced.
	 */
	@Override
	public void setAttributes(TSEObject object) {
		TSAttributedObject attributedObject = (TSAttributedObject) object;

		// When getAttributeNames returns null, this test fails and Show_Border is not written at
		// all.
		if ((attributedObject.getAttributeNames() != null)
				&& !attributedObject.getAttributeNames().contains(
						"Show_Border")) {
			attributedObject.setAttribute("Show_Border", true);
		}

		// EXPANDED
		attributedObject.setAttribute("Expanded_Text_Font",
				new TSEFont("SansSerif-plain-6"));
		attributedObject.setAttribute("Expanded_Text_Color",
				new TSEColor("0 0 0"));
		attributedObject.setAttribute(
				"Expanded_Transparent_Background", false);
		// Because gradients are off, FILL_GRADIENT_ENABLED resolves to false. The start colour,
		// finish colour and direction below are stored but do not affect the fill until this
		// attribute becomes true.
		attributedObject.setAttribute(
				"Expanded_Gradient_Color_Enabled", false);

		// Used as the body fill when the node is not highlighted, not selected and has no
		// Highlighted attribute set.
		attributedObject.setAttribute("Expanded_Background_Color",
				new TSEColor("229 246 227"));

		attributedObject.setAttribute(
				"Expanded_Gradient_Start_Color",
				new TSEColor("255 255 255"));
		attributedObject.setAttribute(
				"Expanded_Gradient_Finish_Color",
				new TSEColor("96 96 96"));
		attributedObject.setAttribute("Expanded_Gradient_Direction",
				new Integer(1));

		// With this true, the body line width resolves to Expanded_Border_Width, which is 1 here.
		// With it false, the width becomes 0.
		attributedObject.setAttribute("Expanded_Show_Border", true);
		// Makes the nestedBody condition pick the rounded polygon rather than the plain rectangle.
		attributedObject.setAttribute("Expanded_Rounded_Border",
				true);
		attributedObject.setAttribute("Expanded_Border_Color",
				new TSEColor("190 207 188"));
		attributedObject.setAttribute("Expanded_Border_Style",
				new Integer(0));
		attributedObject.setAttribute("Expanded_Border_Width",
				new Integer(1));
		// With this true, ifSummary draws the summary box holding bodyElement. The tag annotation
		// appears only when this is false.
		attributedObject.setAttribute("Expanded_Show_Summary", true);
		// Passed to the nesting annotation as NESTED_BORDER_SIDE, so it matters only on the
		// annotation path.
		attributedObject.setAttribute(
				"Expanded_Text_Orientation", new Integer(3));

	}

	/**
	 * Builds the expanded nested node: shadow, body, summary or text
	 * annotation, alert image, type image and catalyst status image.
	 */
	@Override
	public TSUIElement getElementTree(TSUIStyle style) {

		// Each image element is created, given IMAGE, interpolation and tight-fit properties from
		// node attributes, and then attached to a conditional. None of them is added to the tree
		// directly.
		TSImageUIElement grayAlertElement = null;
		TSImageUIElement downAlertElement = null;
		TSImageUIElement greenAlertElement = null;
		TSImageUIElement yellowAlertElement = null;
		TSImageUIElement redAlertElement = null;
		TSImageUIElement compoundNodeTypeImageElement = null;
		TSImageUIElement catalystStatusUnknownElement = null;
		TSImageUIElement catalystStatusNormalElement = null;
		TSImageUIElement catalystStatusInfoElement = null;
		TSImageUIElement catalystStatusMinorElement = null;
		TSImageUIElement catalystStatusMajorElement = null;
		TSImageUIElement catalystStatusCriticalElement = null;
		TSImageUIElement catalystStatusFatalElement = null;

		// Each point's arguments are proportional x, constant x, proportional y and constant y,
		// the same order buildShadowPoints reads back. This box runs 16 units in from the
		// proportional 0.5 x edge and 16 units from the -0.5 y edge, making a 16 by 16 square in
		// that corner.
		compoundNodeTypeImageElement = new TSImageUIElement(
				"compoundNodeTypeImageElement", new TSUIElementPoint(0.5, -16.0,
						-0.5, 16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));

		// The status icons share one box, 12 wide and 16 high, in the same corner as the type
		// icon, so a status icon overlaps the type icon when both are shown.
		catalystStatusUnknownElement = new TSImageUIElement(
				"catalystStatusUnknown", new TSUIElementPoint(0.5,
						-12.0, -0.5,
						16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));
		catalystStatusNormalElement = new TSImageUIElement(
				"catalystStatusNormal", new TSUIElementPoint(0.5,
						-12.0, -0.5,
						16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));

		catalystStatusInfoElement = new TSImageUIElement("catalystStatusInfo",
				new TSUIElementPoint(0.5, -12.0, -0.5,
						16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));

		catalystStatusMinorElement = new TSImageUIElement(
				"catalystStatusMinor", new TSUIElementPoint(0.5,
						-12.0, -0.5,
						16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));

		catalystStatusMajorElement = new TSImageUIElement(
				"catalystStatusMajor", new TSUIElementPoint(0.5,
						-12.0, -0.5,
						16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));

		catalystStatusCriticalElement = new TSImageUIElement(
				"catalystStatusCritical", new TSUIElementPoint(0.5,
						-12.0, -0.5,
						16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));

		catalystStatusFatalElement = new TSImageUIElement("catalystStatusFatal",
				new TSUIElementPoint(0.5, -12.0, -0.5,
						16.0), new TSUIElementPoint(
						0.5, 0, -0.5, 0));

		// The alert icons share a 16 by 16 box anchored at the node's proportional (-0.5, 0.5)
		// corner, on the opposite x side from the type and status icons.
		grayAlertElement = new TSImageUIElement("grayAlert",
				new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(
						-0.5, 16.0, 0.5, -16.0));
		downAlertElement = new TSImageUIElement("downAlert",
				new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(
						-0.5, 16.0, 0.5, -16.0));

		greenAlertElement = new TSImageUIElement("greenAlert",
				new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(
						-0.5, 16.0, 0.5, -16.0));

		yellowAlertElement = new TSImageUIElement("yellowAlert",
				new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(
						-0.5, 16.0, 0.5, -16.0));

		redAlertElement = new TSImageUIElement("redAlert",
				new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(
						-0.5, 16.0, 0.5, -16.0));

		// The angle-bracket values are attribute references, so each node shows the image named by
		// its own attributes. All icons share the Image_Smoothing and Tight_Fit_Image_Percent
		// settings.
		style.setProperty(compoundNodeTypeImageElement, TSUIStyleConstants.IMAGE,
				"<TypeImagePath>");

		style.setProperty(compoundNodeTypeImageElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");

		style.setProperty(compoundNodeTypeImageElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(catalystStatusUnknownElement,
				TSUIStyleConstants.IMAGE, "<CatalystStatusUnknown>");
		style.setProperty(catalystStatusUnknownElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(catalystStatusUnknownElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(catalystStatusNormalElement, TSUIStyleConstants.IMAGE,
				"<CatalystStatusNormal>");
		style.setProperty(catalystStatusNormalElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(catalystStatusNormalElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(catalystStatusInfoElement, TSUIStyleConstants.IMAGE,
				"<CatalystStatusInfo>");
		style.setProperty(catalystStatusInfoElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(catalystStatusInfoElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(catalystStatusMinorElement, TSUIStyleConstants.IMAGE,
				"<CatalystStatusMinor>");
		style.setProperty(catalystStatusMinorElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(catalystStatusMinorElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(catalystStatusMajorElement, TSUIStyleConstants.IMAGE,
				"<CatalystStatusMajor>");
		style.setProperty(catalystStatusMajorElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(catalystStatusMajorElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(catalystStatusCriticalElement,
				TSUIStyleConstants.IMAGE, "<CatalystStatusCritical>");
		style.setProperty(catalystStatusCriticalElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(catalystStatusCriticalElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(catalystStatusFatalElement, TSUIStyleConstants.IMAGE,
				"<CatalystStatusFatal>");
		style.setProperty(catalystStatusFatalElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(catalystStatusFatalElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(grayAlertElement, TSUIStyleConstants.IMAGE,
				"<Gray_Alert_Image_Path>");
		style.setProperty(grayAlertElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(grayAlertElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(downAlertElement, TSUIStyleConstants.IMAGE,
				"<Down_Alert_Image_Path>");
		style.setProperty(downAlertElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(downAlertElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(yellowAlertElement, TSUIStyleConstants.IMAGE,
				"<Yellow_Alert_Image_Path>");
		style.setProperty(yellowAlertElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(yellowAlertElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(redAlertElement, TSUIStyleConstants.IMAGE,
				"<Red_Alert_Image_Path>");
		style.setProperty(redAlertElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(redAlertElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		style.setProperty(greenAlertElement, TSUIStyleConstants.IMAGE,
				"<Green_Alert_Image_Path>");
		style.setProperty(greenAlertElement,
				TSUIStyleConstants.INTERPOLATION_ENABLED,
				"<Image_Smoothing>");
		style.setProperty(greenAlertElement,
				TSUIStyleConstants.TIGHT_IMAGE_PERCENT,
				"<Tight_Fit_Image_Percent>");

		// Alert icons appear only while IsInteractionEnabled is true. This condition has no else
		// branch, so otherwise no alert icon is drawn.
		TSConditionalUIElement alertsPermittedCondition = new TSConditionalUIElement(
				"alertsPermittedCondition", "<IsInteractionEnabled>");
		// Levels are tested in the order 0, 1, 2, 3, then below zero. For example, AlertLevel 2
		// fails the gray and green tests and shows yellowAlert. A level of 4 or 1.5 matches no
		// test and shows no icon.
		TSConditionalUIElement grayAlertCondition = new TSConditionalUIElement(
				"grayAlertCondition", "$numberEquals(0, <AlertLevel>)");
		TSConditionalUIElement greenAlertCondition = new TSConditionalUIElement(
				"greenAlertCondition", "$numberEquals(1, <AlertLevel>)");
		TSConditionalUIElement yellowAlertCondition = new TSConditionalUIElement(
				"yellowAlertCondition", "$numberEquals(2, <AlertLevel>)");
		TSConditionalUIElement redAlertCondition = new TSConditionalUIElement(
				"redAlertCondition", "$numberEquals(3, <AlertLevel>)");
		TSConditionalUIElement downAlertCondition = new TSConditionalUIElement(
				"downAlertCondition", "$numberLessThan(<AlertLevel>, 0)");

		// Each condition's else branch points at the next test, which forms a single if-else-if
		// ladder. downAlertCondition has no else, so the ladder ends there.
		alertsPermittedCondition.setIfElement(grayAlertCondition);
		grayAlertCondition.setIfElement(grayAlertElement);
		grayAlertCondition.setElseElement(greenAlertCondition);
		greenAlertCondition.setIfElement(greenAlertElement);
		greenAlertCondition.setElseElement(yellowAlertCondition);
		yellowAlertCondition.setIfElement(yellowAlertElement);
		yellowAlertCondition.setElseElement(redAlertCondition);
		redAlertCondition.setIfElement(redAlertElement);
		redAlertCondition.setElseElement(downAlertCondition);
		downAlertCondition.setIfElement(downAlertElement);

		// Each status test compares CatalystStatus with a KAppMapUserInterfaceConstants value. The
		// constant's string form is written into the expression text itself.
		TSConditionalUIElement catalystStatusUnknownCondition = new TSConditionalUIElement(
				"catalystStatusUnknownCondition",
				"$numberEquals(<CatalystStatus>,"
						+ KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Unknown
						+ ")");
		TSConditionalUIElement catalystStatusNormalCondition = new TSConditionalUIElement(
				"catalystStatusNormalCondition",
				"$numberEquals(<CatalystStatus>,"
						+ KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Normal
						+ ")");
		TSConditionalUIElement catalystStatusInfoCondition = new TSConditionalUIElement(
				"catalystStatusInfoCondition",
				"$numberEquals(<CatalystStatus>,"
						+ KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Info
						+ ")");
		TSConditionalUIElement catalystStatusMinorCondition = new TSConditionalUIElement(
				"catalystStatusMinorCondition",
				"$numberEquals(<CatalystStatus>,"
						+ KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Minor
						+ ")");
		TSConditionalUIElement catalystStatusMajorCondition = new TSConditionalUIElement(
				"catalystStatusMajorCondition",
				"$numberEquals(<CatalystStatus>,"
						+ KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Major
						+ ")");
		TSConditionalUIElement catalystStatusCriticalCondition = new TSConditionalUIElement(
				"catalystStatusCriticalCondition",
				"$numberEquals(<CatalystStatus>,"
						+ KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Critical
						+ ")");
		TSConditionalUIElement catalystStatusFatalCondition = new TSConditionalUIElement(
				"catalystStatusFatalCondition",
				"$numberEquals(<CatalystStatus>,"
						+ KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Fatal
						+ ")");

		// This follows the same ladder shape as the alerts, going from Unknown to Fatal. A status
		// equal to none of the seven constants shows no status icon. Unlike the alerts, this
		// ladder is not gated by IsInteractionEnabled.
		catalystStatusUnknownCondition
				.setIfElement(catalystStatusUnknownElement);
		catalystStatusUnknownCondition
				.setElseElement(catalystStatusNormalCondition);
		catalystStatusNormalCondition.setIfElement(catalystStatusNormalElement);
		catalystStatusNormalCondition.setElseElement(catalystStatusInfoCondition);
		catalystStatusInfoCondition.setIfElement(catalystStatusInfoElement);
		catalystStatusInfoCondition
				.setElseElement(catalystStatusMinorCondition);
		catalystStatusMinorCondition.setIfElement(catalystStatusMinorElement);
		catalystStatusMinorCondition
				.setElseElement(catalystStatusMajorCondition);
		catalystStatusMajorCondition.setIfElement(catalystStatusMajorElement);
		catalystStatusMajorCondition
				.setElseElement(catalystStatusCriticalCondition);
		catalystStatusCriticalCondition
				.setIfElement(catalystStatusCriticalElement);
		catalystStatusCriticalCondition.setElseElement(catalystStatusFatalCondition);
		catalystStatusFatalCondition.setIfElement(catalystStatusFatalElement);

		// Root group returned to the caller. Its children are added at the end in this order:
		// shadow, body border, summary or annotation, alerts, type icon, status icon.
		TSGroupUIElement nested = new TSGroupUIElement("expandedBody");

		style.setProperty(nested,
				TSUIStyleConstants.ANTI_ALIASING_ENABLED, true);

		// main body which only allows one element.
		TSNestingBorderUIElement nestedBorder = new TSNestingBorderUIElement(
				"nestedBorder");

		// can bounce between a rectangle and a rounded rectangle
		TSConditionalUIElement nestedBody = new TSConditionalUIElement(
				"nestedBody", "<Expanded_Rounded_Border>");

		// nested box
		TSRectangularUIElement nestedRectangleBody = new TSRectangularUIElement(
				"nestedRectangle", new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0),
				new TSUIElementPoint(0.5, 0.0, -0.5, 0.0));

		// nested rounded box
		TSPolygonUIElement nestedRoundBody = getRoundedRectangle();

		nestedRectangleBody.setLineWidthTransformEnabled(true);

		// The fill, gradient and line properties below are set on this conditional, not on either
		// shape it chooses between.
		nestedBody.setIfElement(nestedRoundBody);
		nestedBody.setElseElement(nestedRectangleBody);

		// FILL _COLOR
		// if highlighted change color to "255 255 0"
		// if selected, change color to <SelectionColor> else <Expanded
		// Background Color>
		String nestedBorderColor = "$if($isHighlighted(),255 255 0,"
				+ "$if($drawSelected(),<SelectionColor>, "
				+ "$if(<Highlighted>,<Highlighted_Color>, "
				+ "<Expanded_Background_Color>) " + "255))"; // alpha

		// Fill precedence runs from $isHighlighted() yellow, to $drawSelected() SelectionColor, to
		// Highlighted_Color when the Highlighted attribute is set, and finally to the background.
		// The trailing 255 sits inside the innermost branch, after the colours chosen from
		// attributes.
		style.setProperty(nestedBody, TSUIStyleConstants.FILL_COLOR,
				nestedBorderColor);
		style
				.setProperty(nestedBody,
						TSUIStyleConstants.FILL_GRADIENT_ENABLED,
						"<Expanded_Gradient_Color_Enabled>");

		// 1ST GRADIENT COLOR
		// if highlighted change color to "255 255 0"
		// if selected, change color to <SelectionColor> else <Expanded
		// Gradient Start Color>
		nestedBorderColor = "$if($isHighlighted(),255 255 0,"
				+ "$if($drawSelected(),<SelectionColor>, "
				+ "$if(<Highlighted>,<Highlighted_Color>, "
				+ "<Expanded_Gradient_Start_Color>) " + "255))"; // alpha

		style.setProperty(nestedBody, TSUIStyleConstants.GRADIENT_COLOR1,
				nestedBorderColor);

		// 2ND GRADIENT COLOR
		// if highlighted change color to "255 255 0"
		// if selected, change color to <SelectionColor> else <Expanded
		// Gradient Finish Color>
		nestedBorderColor = "$if($isHighlighted(),255 255 0,"
				+ "$if($drawSelected(),<SelectionColor>, "
				+ "$if(<Highlighted>,<Highlighted_Color>, "
				+ "<Expanded_Gradient_Finish_Color>) " + "255))"; // alpha

		style.setProperty(nestedBody, TSUIStyleConstants.GRADIENT_COLOR2,
				nestedBorderColor);

		// The direction and both gradient colours take effect only when
		// Expanded_Gradient_Color_Enabled is true.
		style.setProperty(nestedBody,
				TSUIStyleConstants.GRADIENT_DIRECTION,
				"<Expanded_Gradient_Direction>");

		// LINE_COLOR
		// if highlighted change color to "255 255 0"
		// if selected, change color to <SelectionColor> else <Expanded Border
		// Color>
		nestedBorderColor = "$if($isHighlighted(),255 255 0,"
				+ "$if($drawSelected(),<SelectionColor>, "
				+ "$if(<Highlighted>,<Highlighted_Border_Color>, "
				+ "<Expanded_Border_Color>) " + "255))"; // alpha

		// Unlike the fill, the border uses Highlighted_Border_Color rather than Highlighted_Color
		// for a node whose Highlighted attribute is set.
		style.setProperty(nestedBody, TSUIStyleConstants.LINE_COLOR,
				nestedBorderColor);

		// Border width becomes 0 when Expanded_Show_Border is false, which hides the outline
		// without changing the shape. With the defaults it is 1.
		style.setProperty(nestedBody, TSUIStyleConstants.LINE_WIDTH,
				"$if(<Expanded_Show_Border>,<Expanded_Border_Width>, 0)");
		style.setProperty(nestedBody, TSUIStyleConstants.LINE_STYLE,
				"<Expanded_Border_Style>");

		TSGroupUIElement bodyGroup = new TSGroupUIElement("bodygroup");

		nestedBorder.setChild(bodyGroup);

		bodyGroup.addElement(nestedBody);

		// The summary group holds a white backing rectangle at alpha 200 followed by the caller's
		// bodyElement. This group reaches the tree only through summaryCorner.
		TSGroupUIElement summaryGroup = new TSGroupUIElement();

		TSRectangularUIElement summaryBack = new TSRectangularUIElement(
				"summaryBack", new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0),
				new TSUIElementPoint(0.5, 0.0, -0.5, 0.0));
		style.setProperty(summaryBack, TSUIStyleConstants.FILL_COLOR,
				"255 255 255 200");
		style.setProperty(summaryBack, TSUIStyleConstants.LINE_COLOR,
				"<Expanded_Border_Color>");
		style.setProperty(summaryBack, TSUIStyleConstants.LINE_WIDTH,
				"$if(<Show_Border>,0,<Expanded_Border_Width>)");
		style.setProperty(summaryBack, TSUIStyleConstants.LINE_STYLE,
				"<Expanded_Border_Style>");
		summaryGroup.addElement(summaryBack);

		/*
		 * The summary body
		 */
		summaryGroup.addElement(bodyElement);

		/*
		 * The text in the body
		 */

		TSNestingAnnotationUIElement nestingAnnotation = new TSNestingAnnotationUIElement(
				"nestingAnnotation");

		TSGroupUIElement textGroup = new TSGroupUIElement("textGroup");

		// $tag() shows the node's tag. Truncation is enabled so that long tags are cut to fit the
		// element's bounds.
		TSTextUIElement textElement = new TSTextUIElement("textExpanded",
				"$tag()", new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0),
				new TSUIElementPoint(0.5, 0.0, -0.5, 0.0));
		style.setProperty(textElement, TSUIStyleConstants.TEXT_FONT,
				"<Expanded_Text_Font>");
		style.setProperty(textElement, TSUIStyleConstants.TEXT_COLOR,
				"<Expanded_Text_Color>");

		style.setProperty(textElement,
				TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean
						.valueOf("true"));
		style.setProperty(textElement,
				TSUIStyleConstants.TEXT_TRUNCATION_ENABLED, Boolean
						.valueOf("true"));

		// This box spans the full node height plus 25 constant units past the proportional 0.5 y
		// edge, so the message reaches beyond the node on that side.
		TSTextUIElement messageElement = new TSTextUIElement(
				"messageExpanded", "<Message>", new TSUIElementPoint(-0.5,
						0.0, 0.5, 25.0), new TSUIElementPoint(0.5, 0.0, -0.5,
						0.0)

		);

		style.setProperty(messageElement, TSUIStyleConstants.TEXT_FONT,
				"<Expanded_Message_Font>");
		style.setProperty(messageElement, TSUIStyleConstants.TEXT_COLOR,
				"<Expanded_Message_Text_Color>");
		style.setProperty(messageElement,
				TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean
						.valueOf("true"));
		style.setProperty(messageElement,
				TSUIStyleConstants.TEXT_TRUNCATION_ENABLED, Boolean
						.valueOf("true"));

		// Message text is drawn only when IsMessageEnabled is true. With no else branch, nothing
		// replaces it otherwise.
		TSConditionalUIElement messageCondition = new TSConditionalUIElement(
				"messageCondition", "<IsMessageEnabled>");
		messageCondition.setIfElement(messageElement);

		textGroup.addElement(textElement);
		textGroup.addElement(messageCondition);

		// Double-pressing the tag or message text fires the editText action. This wrapper exists
		// only on the annotation path, and summaryGroup gets no such handler here.
		TSMouseDoublePressedActionUIElement textEditActionElement = new TSMouseDoublePressedActionUIElement(
				"editTextActionExpanded", "editText");
		textEditActionElement.setChild(textGroup);

		nestingAnnotation.setChild(textEditActionElement);

		// Expanded_Text_Orientation, which is 3 by default, selects the side of the nesting border
		// that holds the annotation.
		style.setProperty(nestingAnnotation,
				TSUIStyleConstants.NESTED_BORDER_SIDE,
				"<Expanded_Text_Orientation>");

		// summary placed in the top left corner, width by height
		TSBoundsAnnotationUIElement summaryCorner = new TSBoundsAnnotationUIElement();
		summaryCorner.setName("summaryCorner");
		// For width 40 and height 30, the left edge is at proportional -0.5 minus 20 and the right
		// edge at -0.5 plus 20, so the box straddles the node's side. The top is at 0.5 plus 20
		// and the bottom at 0.5 plus 20 - 30 = -10, giving a 40 by 30 box across the corner.
		summaryCorner.setLeftTopPoint(new TSUIElementPoint(-0.5,
				(-width / 2), 0.5, (width / 2)));
		summaryCorner.setRightBottomPoint(new TSUIElementPoint(-0.5,
				(width / 2), 0.5, (width / 2) - height));

		summaryCorner.setChild(summaryGroup);

		// The summary and the annotation are exclusive. When the attribute is true, bodyElement
		// appears in the corner box. When it is false, the tag text sits on the border.
		TSConditionalUIElement ifSummary = new TSConditionalUIElement(
				"ifSummary", "<Expanded_Show_Summary>");
		ifSummary.setIfElement(summaryCorner);
		ifSummary.setElseElement(nestingAnnotation);

		// The type icon appears only when ShowCompoundNodeType is true. With no else branch,
		// nothing takes its place otherwise.
		TSConditionalUIElement ifShowType = new TSConditionalUIElement("ifShowType",
				"<ShowCompoundNodeType>");
		ifShowType.setIfElement(compoundNodeTypeImageElement);

		// The Shadow
		TSBoundsUIElement rectangularShadowElement = null;

		// Both corners are shifted by +6 in constant x and -6 in constant y. The shadow therefore
		// matches the node's size and is offset diagonally from it.
		TSRectangularUIElement element =
			new TSRectangularUIElement(
				"shadow",
				new TSUIElementPoint(-0.5,SHADOW_X,0.5,-SHADOW_X),
				new TSUIElementPoint(0.5,SHADOW_X,-0.5, -SHADOW_X));

		element.setLineWidthTransformEnabled(true);

		rectangularShadowElement = element;
		// The shadow is drawn only when Show_Shadow is true. IsRound then picks polygon or
		// rectangle, independently of Expanded_Rounded_Border, which picks the body shape.
		TSConditionalUIElement shadowCondition = new TSConditionalUIElement(
			"shadowEnabled", "<Show_Shadow>");
		TSConditionalUIElement isRoundShadowNeeded = new TSConditionalUIElement(
			"isRoundNestedShadowNeeded", "<IsRound>");

		// if no-round needed.
		style.setProperty(rectangularShadowElement,
			TSUIStyleConstants.FILL_COLOR, "<Shadow_Color>");
		// A zero line width leaves the shadow as a plain fill with no outline.
		style.setProperty(rectangularShadowElement,
			TSUIStyleConstants.LINE_WIDTH, new Integer(0));

		TSPolygonUIElement roundShadowElement = new TSPolygonUIElement("roundNestedShadow");

		// Reads the points already placed in nestedRoundBody and appends 24 shifted copies. For
		// example, (-0.5, 0.0, -0.5, 12.0) becomes (-0.5, 6.0, -0.5, 6.0).
		buildShadowPoints(nestedRoundBody.getPoints(),roundShadowElement.getPoints());

		roundShadowElement.setLineWidthTransformEnabled(true);

		// if round needed
		style.setProperty(roundShadowElement,
						  TSUIStyleConstants.FILL_COLOR, "<Shadow_Color>");
		style.setProperty(roundShadowElement,
						  TSUIStyleConstants.LINE_WIDTH, new Integer(0));
		style.setProperty(roundShadowElement,
						  TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

		// The clipper wraps the whole shadow condition, so either shadow shape can paint only
		// within the outline that buildShadowClipPoints adds to the clipper's own point list.
		TSClippingUIElement clippingUIElement = new TSClippingUIElement("childClipper");
		clippingUIElement.setChild(shadowCondition);

		buildShadowClipPoints(nestedRoundBody.getPoints(),clippingUIElement.getPoints());
		isRoundShadowNeeded.setIfElement(roundShadowElement);
		isRoundShadowNeeded.setElseElement(rectangularShadowElement);

		shadowCondition.setIfElement(isRoundShadowNeeded);

		// Added first, before nestedBorder, so the shadow comes ahead of the body in the group's
		// element order.
		nested.addElement(clippingUIElement);

		nested.addElement(nestedBorder);
		nested.addElement(ifSummary);
		nested.addElement(alertsPermittedCondition);
		nested.addElement(ifShowType);
		// Only the head of each conditional ladder is added. The other conditions and images are
		// reached through their if and else links.
		nested.addElement(catalystStatusUnknownCondition);
		return nested;
	}

	/**
	 * Returns a new 24-point outline on each call. It has straight sides along the node's
	 * proportional ±0.5 edges, and each corner is replaced by points running from 12 constant
	 * units along one side to 12 along the next.
	 */
	public TSPolygonUIElement getRoundedRectangle(){
		TSPolygonUIElement nestedRoundBody = new TSPolygonUIElement("nestedRoundedRectangle");

		// all points are proportional from -0.5 to 0.5 vertically and horizontally
		// e,s,n,w
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5,12.0));
		// Together with the point above, this forms the straight side at proportional x -0.5. It
		// runs from 12 units inside one y edge to 12 units inside the other.
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5, -12.0));
		// Corner steps: constant x goes 0.6, 2.4, 4.8, 8.4, 12.0 while the y inset goes 8.4, 4.8,
		// 2.4, 0.6, 0.0, bending from the side onto the 0.5 y edge.
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,0.6,0.5,-8.4));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,2.4,0.5,-4.8));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,4.8,0.5,-2.4));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,8.4,0.5,-0.6));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,12.0,0.5,0.0));

		// s,e,n,w
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-12.0,0.5,0.0));
		// Each later corner repeats the first corner's offsets with the signs flipped, so every
		// point stays inside the node's bounds.
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-8.4,0.5,-0.6));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-4.8,0.5,-2.4));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-2.4,0.5,-4.8));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-0.6,0.5,-8.4));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,0.0,0.5,-12.0));

		// s,w,n,e
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,0.0,-0.5,12.0));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-0.6,-0.5,8.4));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-2.4,-0.5,4.8));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-4.8,-0.5,2.4));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-8.4,-0.5,0.6));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(0.5,-12.0,-0.5,0.0));

		// n,w,s,e
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,12.0,-0.5,0.0));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,8.4,-0.5,0.6));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,4.8,-0.5,2.4));
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,2.4,-0.5,4.8));
		// The list stops one step before (-0.5, 0.0, -0.5, 12.0), the first point, so the polygon
		// closes back onto its start without a duplicate vertex.
		nestedRoundBody.getPoints().add(new TSUIElementPoint(-0.5,0.6,-0.5,8.4));


		return nestedRoundBody;

	}

	/*
	 * Clipping region for the shadow, so that it is not drawn inside the
	 * node body.
	 */
	private void buildShadowClipPoints(List points, List shadowClipPoints) {
		// n,e
		shadowClipPoints.add(new TSUIElementPoint(-0.5,5.0,-0.5,5.0));
		// Clip points use the same four-value form. Later points reach proportional 0.7 and 0.75,
		// past the node's ±0.5 edges, so the clip region is not limited to the node's own bounds.
		shadowClipPoints.add(new TSUIElementPoint(0.5,-5.0,-0.5,5.0));

		// s,e
		shadowClipPoints.add(new TSUIElementPoint(0.5,-5.0,0.7,0));
		shadowClipPoints.add(new TSUIElementPoint(0.55,0,0.7,0));
		shadowClipPoints.add(new TSUIElementPoint(0.75,0,-0.7,0));
		shadowClipPoints.add(new TSUIElementPoint(0.75,0,-0.7,0));

		// s,w
		shadowClipPoints.add(new TSUIElementPoint(0.45,0,-0.7,0));
		shadowClipPoints.add(new TSUIElementPoint(-0.45,0,-0.7,0));
	}

	/*
	 * copies the points, each moved right and down by SHADOW_X.
	 */
	private void buildShadowPoints(List points, List shadowPoints) {

		// Walks the source list in order, so the shadow keeps the same vertex order and point
		// count. Every item must be a TSUIElementPoint or the cast throws ClassCastException.
		Iterator onPoints = points.iterator();
		while (onPoints.hasNext()) {
			TSUIElementPoint nextPoint = (TSUIElementPoint) onPoints.next();

			// Proportional parts are copied unchanged, so the shadow scales with the node. Only
			// the fixed SHADOW_X offset is applied to the constant parts.
			shadowPoints.add(new TSUIElementPoint(nextPoint.getProportionalX(),
					           nextPoint.getConstantX() + SHADOW_X,
					           nextPoint.getProportionalY(),
					           nextPoint.getConstantY() - SHADOW_X));

		}
	}


}
