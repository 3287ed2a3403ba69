/*
 * Draws the expand and collapse cues in the top-right corner of a node and returns them as one
 * element tree whose double-clicks fire ADD_DEPENDENCIES or REMOVE_DEPENDENCIES. setAttributes
 * gives the owner the two attributes the cue conditions read, <CanUnroll> and <CanRoll>, and
 * getElementTree writes image and tooltip properties into the caller's style. Each cue is nested
 * as condition, then cursor action, then double-click action, then image, and the group appears
 * only while interaction is enabled, the zoom is above 0.5 and the node is neither resized nor
 * dragged.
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

public class FrontendTopRightVisualCues implements SubUIBuilder
{

  /*
   *  (non-Javadoc)
   * @see com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.SubUIBuilder#setAttributes(com.tomsawyer.graphicaldrawing.TSEObject)
   */
  public void setAttributes(TSEObject owner)
  {
    // The owner must be a TSAttributedObject or this cast throws ClassCastException. Since both
    // flags start false, neither cue shows until other code sets one of these attributes to true.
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
    //constants for parametrization
    int cueSize = 20;
    // These values give each cue x offsets of -12 to 8 and y offsets of 3 to -17 around the 0.5
    // anchors, which is a 20 by 20 box; both cues use the same box.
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

    style.setProperty(expandCue, TSUIStyleConstants.TOOL_TIP, "<ExpandTooltip>");

    TSImageUIElement collapseCue = new TSImageUIElement(
        "collapseCue",
        new TSUIElementPoint(0.5, -cueSize + cueMarginX, 0.5, cueMarginY),
        new TSUIElementPoint(0.5, cueMarginX, 0.5, -cueSize + cueMarginY));
    style.setProperty(collapseCue, TSUIStyleConstants.IMAGE, "<CollapseIcon>");
    style.setProperty(collapseCue, TSUIStyleConstants.TOOL_TIP, "<CollapseTooltip>");

    // ---------------- now create the actions.
    TSMouseDoubleClickedActionUIElement addActionElement = new TSMouseDoubleClickedActionUIElement("addAction", "ADD_DEPENDENCIES");
    // A double-click on the expand image fires ADD_DEPENDENCIES, and one on the collapse image
    // fires REMOVE_DEPENDENCIES.
    addActionElement.setChild(expandCue);

    TSMouseDoubleClickedActionUIElement removeActionElement = new TSMouseDoubleClickedActionUIElement("removeAction", "REMOVE_DEPENDENCIES");
    removeActionElement.setChild(collapseCue);

    // ----------------- and add cursor change onmouseover.
    TSMouseMovedActionUIElement addCursorActionElement = new TSMouseMovedActionUIElement("addCursorActionElement", "setHandPointerCursor");
    // The hover wrapper is outside the click action, so the hand cursor appears as soon as the
    // pointer moves over a visible cue.
    addCursorActionElement.setChild(addActionElement);

    TSMouseMovedActionUIElement removeCursorActionElement =
      new TSMouseMovedActionUIElement("removeCursorActionElement", "setHandPointerCursor");
    removeCursorActionElement.setChild(removeActionElement);

    // ----------------- if the node can be unrolled...
    TSConditionalUIElement addCondition = new TSConditionalUIElement("addCondition", "<CanUnroll>");
    // <CanUnroll> controls the add cue and <CanRoll> controls the remove cue. If both are true at
    // once, both images are drawn in the same box.
    addCondition.setIfElement(addCursorActionElement);

    // ----------------- if the node can be rolled...
    TSConditionalUIElement expandedSelected = new TSConditionalUIElement("canUnroll", "<CanRoll>");
    expandedSelected.setIfElement(removeCursorActionElement);

    // ----------------- bundle them all together.
    TSGroupUIElement visualCues = new TSGroupUIElement("visualCues");
    visualCues.addElement(addCondition);
    visualCues.addElement(expandedSelected);

    // ----------------- and then only display them if interaction enabled and not being dragged/resized.
    TSConditionalUIElement showVisualCues =
      new TSConditionalUIElement(
          "showVisualCues",
          "$and(<IsInteractionEnabled>,$and($zoomLevelGreaterThan(0.5),$and($not($isResized()),$not($isDragged()))))");
    // For example, at zoom 0.5 exactly, $zoomLevelGreaterThan(0.5) is false and both cues stay
    // hidden.
    showVisualCues.setIfElement(visualCues);
    return showVisualCues;
  }

}
