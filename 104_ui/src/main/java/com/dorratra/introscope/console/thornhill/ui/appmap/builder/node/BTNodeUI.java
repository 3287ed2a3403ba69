/*
 * Builds the composite drawing for a node: a default body, plus an indicator icon with an
 * alert-level badge at its side. The constructor creates one style, fills it through AmorphicBody
 * and getCEIndicatorIcon, and installs both the root group and that style, so any builder called
 * here must write into the same style object. Pressing the body fires a deselect action and
 * pressing the indicator fires a select action. The indicator and its badge appear only while both
 * <ShowCEMetricIndicator> and <IsInteractionEnabled> hold.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeShapeNodeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMousePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.dorratra.imagebroker.ImageBroker;

public class BTNodeUI extends TSCompositeShapeNodeUI
{
  /**
   * Grapple size and offset are plain ints; the two colour strings hold space-separated numbers,
   * three for the grapple and four for the selection. These fields are public and not final, so
   * any code can change them for every instance.
   */
  public static int GRAPPLE_SIZE = 4;
  public static int GRAPPLE_OFFSET = 11;
  public static String GRAPPLE_COLOR = "50 114 207";
  public static String SELECTION_COLOR = "84 141 212 127";

  private TSUIElement fDefaultBody; //the default composite shape that will draw for this class

  /**
   * The style must exist before any element is built, because each builder call below stores its
   * properties into it; setStyle comes last so the node receives the filled style.
   */
  public BTNodeUI(ImageBroker imageBroker)
  {
    //first build a style. The style contains all required values and paintable components 
    //referenced by the various composite shapes and actions
    TSUIStyle style = new TSUIStyle();

    //then build
    TSGroupUIElement defaultRoot = new TSGroupUIElement("defaultRoot");

    //the CE indicator is only shown when enabled and interaction is allowed
    TSConditionalUIElement ceMetricIndicatorCondition =
      new TSConditionalUIElement("ceIndicatorEnabled", "$and(<ShowCEMetricIndicator>,<IsInteractionEnabled>)");
    // The condition's if-branch is the press-action element returned by getCEIndicatorIcon, so the
    // select action is reachable only while the condition is true.
    ceMetricIndicatorCondition.setIfElement(getCEIndicatorIcon(style));

    //default body
    fDefaultBody = new AmorphicBody().getElementTree(style);
    
    //pressing the body deselects the CE indicator
    TSMousePressedActionUIElement deSelectCEIndicatorActionElement =
      new TSMousePressedActionUIElement("deSelectCEIndicatorAction",
          "DESELECT_CE_INDICATOR_ACTION");
    // Wrapping the body in a press action means a press on the body fires
    // DESELECT_CE_INDICATOR_ACTION; fDefaultBody is the child of that wrapper, not of the root
    // group.
    deSelectCEIndicatorActionElement.setChild(fDefaultBody);

    defaultRoot.addElement(deSelectCEIndicatorActionElement);
    // The indicator condition is added after the body wrapper, so it comes second in the root
    // group's element order.
    defaultRoot.addElement(ceMetricIndicatorCondition);

    //install root element and style
    setRootElement(defaultRoot);
    setStyle(style);
  }

  /**
   * Builds the CE indicator icon together with its alert level overlay.
   * Pressing the indicator selects it.
   */
  private TSUIElement getCEIndicatorIcon(TSUIStyle style)
  {
    // The group gathers the indicator image and its alert badge, so the tooltip and the select
    // action set on the wrapper around it cover both.
    TSGroupUIElement indicatorGroup = new TSGroupUIElement("indicatorGroup");

    //the CE indicator image itself
    TSImageUIElement imageElement =
      new TSImageUIElement("ceIndicatingDude",
          new TSUIElementPoint(-0.75d, 0d,  0.55d, 0d),
          new TSUIElementPoint(-0.35d, 0d, -0.55d, 0d));
      // The image to use depends on the selected, shadow and aged states.
      style.setProperty(imageElement, TSUIStyleConstants.IMAGE,
          "$if(<CEIndicatorSelected>, $if(<Show_Shadow>, <CEIndicatorShadowedSelected_Image>, <CEIndicatorSelected_Image>), $if(<Aged>, <CEIndicatorAged_Image>, $if(<Show_Shadow>, <CEIndicatorShadowed_Image>, <CEIndicator_Image>)))");   
      // The IMAGE expression above checks selection first: when <CEIndicatorSelected> holds,
      // <Aged> is ignored and only <Show_Shadow> picks between the two selected images; when it
      // does not hold, <Aged> wins over <Show_Shadow>. For example, selected with no shadow gives
      // <CEIndicatorSelected_Image>, and unselected but aged gives <CEIndicatorAged_Image> with or
      // without a shadow.
      style.setProperty(imageElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
      style.setProperty(imageElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");
      
    indicatorGroup.addElement(imageElement);

    // The whole badge chain is hung under this condition, so no badge is drawn while
    // <IsInteractionEnabled> is false.
    TSConditionalUIElement ceAlertsPermittedCondition = new TSConditionalUIElement("ceAlertsPermittedCondition", "<IsInteractionEnabled>");
    
    // declare all image declarations eventually going into condition
    TSImageUIElement downCEAlertElement = null;
    TSImageUIElement grayCEAlertElement = null;
    TSImageUIElement greenCEAlertElement = null;
    TSImageUIElement yellowCEAlertElement = null;
    TSImageUIElement redCEAlertElement = null;

    // Create alert notification icons for the current CE node
    grayCEAlertElement =
      new TSImageUIElement("grayCEAlert",
          new TSUIElementPoint(-0.8d, -1d, 0.25d, 9d),
          new TSUIElementPoint(-0.4d, 15d, 0.25d, -8d));
    
    // All five badge images share one rectangle; the if-else chain below lets at most one of them
    // show, so they never stack on top of each other.
    downCEAlertElement =
      new TSImageUIElement("downCEAlert", 
          new TSUIElementPoint(-0.8d, -1d, 0.25d, 9d),
          new TSUIElementPoint(-0.4d, 15d, 0.25d, -8d)); 

    greenCEAlertElement =
      new TSImageUIElement("greenCEAlert", 
          new TSUIElementPoint(-0.8d, -1d, 0.25d, 9d),
          new TSUIElementPoint(-0.4d, 15d, 0.25d, -8d)); 
          
    yellowCEAlertElement =
      new TSImageUIElement("yellowCEAlert", 
          new TSUIElementPoint(-0.8d, -1d, 0.25d, 9d),
          new TSUIElementPoint(-0.4d, 15d, 0.25d, -8d));

    redCEAlertElement =
      new TSImageUIElement("redCEAlert", 
          new TSUIElementPoint(-0.8d, -1d, 0.25d, 9d),
          new TSUIElementPoint(-0.4d, 15d, 0.25d, -8d));
    
    // Each badge takes its image path from its own attribute, but all five read the same smoothing
    // and tight-fit attributes as the main indicator image.
    style.setProperty(grayCEAlertElement, TSUIStyleConstants.IMAGE, "<Gray_Alert_Image_Path>");
    style.setProperty(grayCEAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
    style.setProperty(grayCEAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

    style.setProperty(downCEAlertElement, TSUIStyleConstants.IMAGE, "<Down_Alert_Image_Path>");
    style.setProperty(downCEAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
    style.setProperty(downCEAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

    style.setProperty(yellowCEAlertElement, TSUIStyleConstants.IMAGE, "<Yellow_Alert_Image_Path>");
    style.setProperty(yellowCEAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
    style.setProperty(yellowCEAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

    style.setProperty(redCEAlertElement, TSUIStyleConstants.IMAGE, "<Red_Alert_Image_Path>");
    style.setProperty(redCEAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
    style.setProperty(redCEAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

    style.setProperty(greenCEAlertElement, TSUIStyleConstants.IMAGE, "<Green_Alert_Image_Path>");
    style.setProperty(greenCEAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
    style.setProperty(greenCEAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");
    
    // Now create all hierarchical IF-ELSE condition objects
    TSConditionalUIElement grayCEAlertCondition = new TSConditionalUIElement("grayCEAlertCondition", "$numberEquals(0, <CEAlertLevel>)");
    // The chain is tested in the order gray, green, yellow, red, down. For example, a level of 2
    // fails the tests for 0 and 1 and shows the yellow badge, while -1 falls through every
    // equality test to the less-than-zero test and shows the down badge.
    TSConditionalUIElement downCEAlertCondition = new TSConditionalUIElement("downCEAlertCondition", "$numberLessThan(<CEAlertLevel>, 0)");
    TSConditionalUIElement greenCEAlertCondition = new TSConditionalUIElement("greenCEAlertCondition", "$numberEquals(1, <CEAlertLevel>)");
    TSConditionalUIElement yellowCEAlertCondition = new TSConditionalUIElement("yellowCEAlertCondition", "$numberEquals(2, <CEAlertLevel>)");
    TSConditionalUIElement redCEAlertCondition = new TSConditionalUIElement("redCEAlertCondition", "$numberEquals(3, <CEAlertLevel>)");
    
    // Compose nested IF-ELSE structure for proper coloring of alert notification image icon
    ceAlertsPermittedCondition.setIfElement(grayCEAlertCondition);
    grayCEAlertCondition.setIfElement(grayCEAlertElement);
    grayCEAlertCondition.setElseElement(greenCEAlertCondition);
    greenCEAlertCondition.setIfElement(greenCEAlertElement);
    greenCEAlertCondition.setElseElement(yellowCEAlertCondition);
    yellowCEAlertCondition.setIfElement(yellowCEAlertElement);
    yellowCEAlertCondition.setElseElement(redCEAlertCondition);
    redCEAlertCondition.setIfElement(redCEAlertElement);
    redCEAlertCondition.setElseElement(downCEAlertCondition);
    // The down condition has no else branch, so a level that is not negative and is not exactly 0,
    // 1, 2 or 3 (such as 4) shows no badge at all.
    downCEAlertCondition.setIfElement(downCEAlertElement);

    indicatorGroup.addElement(ceAlertsPermittedCondition);
    
    // Pressing the indicator group selects the CE indicator
    TSMousePressedActionUIElement selectCEIndicatorActionElement =
      new TSMousePressedActionUIElement("selectCEIndicatorAction", "SELECT_CE_INDICATOR_ACTION");
    // The press action wraps the whole group, so pressing either the indicator or its badge fires
    // SELECT_CE_INDICATOR_ACTION, and the tooltip set next applies to both.
    selectCEIndicatorActionElement.setChild(indicatorGroup);

    //set the tool tip on the set of items
    style.setProperty(selectCEIndicatorActionElement, TSUIStyleConstants.TOOL_TIP, "<CEIndicatorTooltip>");     

    return selectCEIndicatorActionElement;
  }
}
