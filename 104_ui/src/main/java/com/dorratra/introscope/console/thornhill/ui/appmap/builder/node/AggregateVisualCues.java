package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseDoubleClickedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseMovedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.tomsawyer.util.TSAttributedObject;

/** Provides the sub UI component which is composed and drawn on the upper right corner of aggregate node.
 *  It shows the (+) and (-) visual cues, which trigger the ADD_DEPENDENCIES (+)
 *  and REMOVE_DEPENDENCIES (-) actions on double click.
 * @see SubUIBuilder
 * @see TSUIElement
 * @see TSUIStyle
 * @see TSUIStyleConstants
 */
public class AggregateVisualCues implements SubUIBuilder {

	/*
	 *  (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.SubUIBuilder#setAttributes(com.tomsawyer.graphicaldrawing.TSEObject)
	 */
	public void setAttributes(TSEObject owner) {
		// The owner must be a TSAttributedObject, or this cast throws ClassCastException. While
		// both flags stay FALSE, neither cue is drawn.
		TSAttributedObject attributedOwner = (TSAttributedObject) owner;
		attributedOwner.setAttribute(
            "CanUnroll",
            Boolean.FALSE);
        attributedOwner.setAttribute(
            "CanRoll",
            Boolean.FALSE);
	}

	public TSUIElement getElementTree(TSUIStyle style) {
		// Both cues share one box anchored at 0.5,0.5. With these values x runs from -12 to 8 and
		// y from 3 to -17, so each cue is 20 by 20.
		int cueSize = 20;
		int cueMarginX = 8;
		int cueMarginY = 3;
		int negativeHalfCueSize = -cueSize / 2;
		int halfCueSize = cueSize / 2;

		//-------------- first create the image ui elements.
		TSImageUIElement expandCue = new TSImageUIElement("expandCue",
				new TSUIElementPoint(0.5, -cueSize + cueMarginX, 0.5,
						 cueMarginY), new TSUIElementPoint(0.5,
								 cueMarginX, 0.5, -cueSize + cueMarginY));
		style.setProperty(expandCue, TSUIStyleConstants.IMAGE, "<ExpandIcon>");

		style.setProperty(expandCue,
				TSUIStyleConstants.TOOL_TIP, "<ExpandTooltip>");

		TSImageUIElement collapseCue = new TSImageUIElement("collapseCue",
				new TSUIElementPoint(0.5, -cueSize + cueMarginX, 0.5,
						 cueMarginY), new TSUIElementPoint(0.5, cueMarginX, 0.5,
								 -cueSize + cueMarginY));
		style.setProperty(collapseCue, TSUIStyleConstants.IMAGE, "<CollapseIcon>");
		style.setProperty(collapseCue,
				TSUIStyleConstants.TOOL_TIP, "<CollapseTooltip>");

		// ---------------- now create the actions.
		TSMouseDoubleClickedActionUIElement addActionElement = new TSMouseDoubleClickedActionUIElement(
				"addAction", "ADD_DEPENDENCIES");
		// Double-clicking the (+) image fires ADD_DEPENDENCIES, and the (-) image below fires
		// REMOVE_DEPENDENCIES.
		addActionElement.setChild(expandCue);

		TSMouseDoubleClickedActionUIElement removeActionElement = new TSMouseDoubleClickedActionUIElement(
				"removeAction", "REMOVE_DEPENDENCIES");
		removeActionElement.setChild(collapseCue);

		// ----------------- and add cursor change onmouseover.
		TSMouseMovedActionUIElement addCursorActionElement = new TSMouseMovedActionUIElement(
				"addCursorActionElement", "setHandPointerCursor");
		// Nesting the click action inside the cursor action limits the hand cursor to the cue's
		// box.
		addCursorActionElement.setChild(addActionElement);

		TSMouseMovedActionUIElement removeCursorActionElement = new TSMouseMovedActionUIElement(
				"removeCursorActionElement", "setHandPointerCursor");
		removeCursorActionElement.setChild(removeActionElement);

		// ----------------- if the node can be unrolled...
		TSConditionalUIElement addCondition = new TSConditionalUIElement("addCondition", "<CanUnroll>");
		// These conditions read the owner attributes set in setAttributes. If CanUnroll and
		// CanRoll are both true, both images are drawn in the same box.
		addCondition.setIfElement(addCursorActionElement);

		// ----------------- if the node can be rolled...
		TSConditionalUIElement expandedSelected = new TSConditionalUIElement(
				"canUnroll", "<CanRoll>");
		expandedSelected.setIfElement(removeCursorActionElement);

		// ----------------- bundle them all together.
		TSGroupUIElement visualCues = new TSGroupUIElement("visualCues");
		visualCues.addElement(addCondition);
		visualCues.addElement(expandedSelected);

		// ----------------- and then only display them if interaction enabled and not being dragged/resized.
		TSConditionalUIElement showVisualCues = new TSConditionalUIElement("showVisualCues",
				"$and(<IsInteractionEnabled>,$and($zoomLevelGreaterThan(0.5),$and($not($isResized()),$not($isDragged()))))");
		// Cues show only when interaction is enabled and zoom is above 0.5. Resizing or dragging
		// the node hides them.
		showVisualCues.setIfElement(visualCues);

		return showVisualCues;
	}
}
