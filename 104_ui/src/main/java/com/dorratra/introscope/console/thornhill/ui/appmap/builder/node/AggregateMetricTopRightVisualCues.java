/*
 * Draws the expand and collapse cues in a node's top-right corner and returns them as one element
 * tree; this variant switches on the node's collapsed or expanded state rather than on roll
 * attributes. getElementTree writes all image and tooltip properties into the caller's style and
 * nests each cue as condition, then cursor action, then double-click action, then image. The whole
 * group sits under one outer condition, so nothing shows unless interaction is enabled, the zoom
 * is above 0.5 and the node is neither being resized nor dragged.
 */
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

public class AggregateMetricTopRightVisualCues implements SubUIBuilder
{

  /*
   *  (non-Javadoc)
   * @see com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.SubUIBuilder#setAttributes(com.tomsawyer.graphicaldrawing.TSEObject)
   */
  public void setAttributes(TSEObject owner)
  {
    // The owner must be a TSAttributedObject or this cast throws ClassCastException. Both flags
    // start false, but the cues built below test $isCollapsed() and $isExpanded(), not these
    // attributes.
    TSAttributedObject attributedOwner = (TSAttributedObject) owner;
    attributedOwner.setAttribute(
        "CanUnroll",
        Boolean.FALSE);
    attributedOwner.setAttribute(
        "CanRoll",
        Boolean.FALSE);
  }

  public TSUIElement getElementTree(TSUIStyle style)
  {
    // With these values the cue's corner offsets are x = -20 + 8 = -12 to 8 and y = 3 to -20 + 3 =
    // -17, so each cue spans 20 units in both directions from the same 0.5 anchor.
    int cueSize = 20;
    int cueMarginX = 8;
    int cueMarginY = 3;
    int negativeHalfCueSize = -cueSize / 2;
    int halfCueSize = cueSize / 2;

    //-------------- first create the image ui elements.
    TSImageUIElement expandCue = new TSImageUIElement(
        "expandCue",
        new TSUIElementPoint(0.5, -cueSize + cueMarginX, 0.5, cueMarginY),
        new TSUIElementPoint(0.5, cueMarginX, 0.5, -cueSize + cueMarginY));
    style.setProperty(expandCue, TSUIStyleConstants.IMAGE, "<ExpandIcon>");

    style.setProperty(
        expandCue,
        TSUIStyleConstants.TOOL_TIP,
        "<ExpandAggregateTooltip>");

    // The collapse cue uses exactly the same rectangle as the expand cue, so if both conditions
    // held at once the two images would be drawn in the same place.
    TSImageUIElement collapseCue = new TSImageUIElement(
        "collapseCue",
        new TSUIElementPoint(0.5, -cueSize + cueMarginX, 0.5, cueMarginY),
        new TSUIElementPoint(0.5, cueMarginX, 0.5, -cueSize + cueMarginY));
    style.setProperty(collapseCue, TSUIStyleConstants.IMAGE, "<CollapseIcon>");
    style.setProperty(
        collapseCue,
        TSUIStyleConstants.TOOL_TIP,
        "<CollapseAggregateTooltip>");

    // ---------------- now create the actions.
    TSMouseDoubleClickedActionUIElement expandActionElement = new TSMouseDoubleClickedActionUIElement(
        "expandAction",
        "expand");
    // Each image is wrapped by its double-click action, so a double-click on that image fires
    // "expand" or "collapse".
    expandActionElement.setChild(expandCue);

    TSMouseDoubleClickedActionUIElement collapseActionElement = new TSMouseDoubleClickedActionUIElement(
        "collapseAction",
        "collapse");
    collapseActionElement.setChild(collapseCue);

    // ----------------- and add cursor change onmouseover.
    TSMouseMovedActionUIElement expandCursorActionElement = new TSMouseMovedActionUIElement(
        "addCursorActionElement",
        "setHandPointerCursor");
    // The mouse-moved wrapper sits outside the double-click action, so hovering anywhere over the
    // cue sets the hand cursor before any click.
    expandCursorActionElement.setChild(expandActionElement);

    TSMouseMovedActionUIElement collapseCursorActionElement = new TSMouseMovedActionUIElement(
        "removeCursorActionElement",
        "setHandPointerCursor");
    collapseCursorActionElement.setChild(collapseActionElement);

    // ----------------- if the metric can be expanded further...
    TSConditionalUIElement expandSelectedCondition = new TSConditionalUIElement(
        "expandCondition",
        "$isCollapsed()");
    // The expand cue is offered only while the node reports itself collapsed, and the collapse cue
    // below only while it reports itself expanded.
    expandSelectedCondition.setIfElement(expandCursorActionElement);

    // ----------------- if the metric can be collapsed further...
    TSConditionalUIElement collapseSelectedCondition = new TSConditionalUIElement(
        "collapseCondition",
        "$isExpanded()");
    collapseSelectedCondition.setIfElement(collapseCursorActionElement);

    // ----------------- bundle them all together.
    TSGroupUIElement visualCues = new TSGroupUIElement("visualCues");
    visualCues.addElement(expandSelectedCondition);
    visualCues.addElement(collapseSelectedCondition);

    // ----------------- and then only display them if interaction enabled and not being dragged/resized.
    TSConditionalUIElement showVisualCues = new TSConditionalUIElement(
        "showVisualCues",
        "$and(<IsInteractionEnabled>,$and($zoomLevelGreaterThan(0.5),$and($not($isResized()),$not($isDragged()))))");
    // For example, at zoom 0.4 the zoom test fails and the whole cue group is hidden, even with
    // interaction enabled and the node at rest.
    showVisualCues.setIfElement(visualCues);

    return showVisualCues;
  }
}
