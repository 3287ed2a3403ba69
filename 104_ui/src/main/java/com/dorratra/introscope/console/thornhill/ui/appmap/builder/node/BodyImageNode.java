/*
 * Builds the composite element tree that draws the collapsed body of a map node: a picture with
 * optional text, a rounded or rectangular border, a drop shadow, a resources trapezoid below the
 * node, alert and status badges, and a receded overlay. The tree is only wired together here.
 * Colours, images and visibility are stored as expression strings that read node attributes in
 * angle brackets or call $ functions. setAttributes seeds the two attributes that choose the text
 * layout. buildShadowPoints copies the rounded border's points into an offset shadow, so it must
 * run after that border is complete.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSBoundsUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseDoublePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMousePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSPolygonUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSRectangularUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSSplitterUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTextUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;

import java.util.Iterator;
import java.util.List;

/**
 * This class creates the body of an image node.
 */
public class BodyImageNode implements SubUIBuilder {
    /**
     * Offset in drawing units for every shadow, added to the constant x and subtracted from the
     * constant y of each shadow point. getElementTree bakes it into new points as it runs, so
     * changing it affects only trees built afterwards.
     */
    double SHADOW_X = 6;

    private ImageBroker fImageBroker;

    public BodyImageNode(ImageBroker imageBroker) {
        fImageBroker = imageBroker;
    } //-- BodyImageNode

    /**
     * Sets the two attributes the tree reads. <Show_Text> chooses between the text/image splitter
     * and the image alone, and <Text_Orientation> is the splitter's fixed-element location
     * whenever the node is not expanded. The argument must be a TSAttributedObject, or the cast
     * throws ClassCastException. Calling this again just overwrites both values.
     */
    public void setAttributes(TSEObject o) {
        TSAttributedObject attributedNode = (TSAttributedObject) o;

        //manipulate the attribute
        attributedNode.setAttribute("Show_Text", true);
        // The expanded branch of the splitter's location expression is also 2, so with this
        // default the layout stays the same when the node expands.
        attributedNode.setAttribute("Text_Orientation", new Integer(2));
    } //-- setAttributes

    /*
     * (non-Javadoc)
     * @see
     * com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.SubUIBuilder#getElementTree
     * (com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle)
     */
    public TSUIElement getElementTree(TSUIStyle style) {
        // All elements built below are reached from this root through the eight children added at
        // the end. Style values are kept as expression text and are not evaluated in this method.
        TSGroupUIElement uiRoot = new TSGroupUIElement();

        uiRoot.setName("collapsedBody");

        TSImageUIElement image = null;
        TSImageUIElement catalystStatusUnknown = null;
        TSImageUIElement catalystStatusNormal = null;
        TSImageUIElement catalystStatusInfo = null;
        TSImageUIElement catalystStatusMinor = null;
        TSImageUIElement catalystStatusMajor = null;
        TSImageUIElement catalystStatusCritical = null;
        TSImageUIElement catalystStatusFatal = null;
        TSImageUIElement disabledImage = null;
        TSImageUIElement grayAlert = null;
        TSImageUIElement downAlert = null;
        TSImageUIElement greenAlert = null;
        TSImageUIElement yellowAlert = null;
        TSImageUIElement redAlert = null;
        TSImageUIElement grayResourceAlert = null;
        TSImageUIElement downResourceAlert = null;
        TSImageUIElement greenResourceAlert = null;
        TSImageUIElement yellowResourceAlert = null;
        TSImageUIElement redResourceAlert = null;
        TSTextUIElement text = null;
        TSTextUIElement resourceText = null;
        TSPolygonUIElement roundedBorder = null;
        TSPolygonUIElement resources = null;
        TSPolygonUIElement resourcesShadow = null;
        TSPolygonUIElement resourcesReceder = null;
        TSRectangularUIElement rectBorder = null;
        TSRectangularUIElement recededRectangle = null;
        // should the node be receded?
        TSGroupUIElement recedingGroup = new TSGroupUIElement();

        //set up.
        image = new TSImageUIElement("image", new TSUIElementPoint(-0.45, 0.0, 0.45, 0.0), new TSUIElementPoint(0.45,
                0.0, -0.45, 0.0));
        // Each TSUIElementPoint is (proportional x, constant x, proportional y, constant y), in
        // the order buildShadowPoints reads them back. The proportional part is a fraction of the
        // node's size measured from its centre, so ±0.5 are the edges. The status icons have zero
        // proportions, so every one is a fixed 16 by 25 box, x from -4 to 12 and y from 0 to 25
        // around the centre, whatever the node's size.
        catalystStatusUnknown = new TSImageUIElement("catalystStatusUnknown",
                new TSUIElementPoint(0.0, -4.0, 0.0, +25.0), new TSUIElementPoint(0.0, 12.0, 0.0, 0.0));
        catalystStatusNormal = new TSImageUIElement("catalystStatusNormal",
                new TSUIElementPoint(0.0, -4.0, 0.0, +25.0), new TSUIElementPoint(0.0, 12.0, 0.0, 0.0));
        catalystStatusInfo = new TSImageUIElement("catalystStatusInfo",
                new TSUIElementPoint(0.0, -4.0, 0.0, +25.0), new TSUIElementPoint(0.0, 12.0, 0.0, 0.0));
        catalystStatusMinor = new TSImageUIElement("catalystStatusMinor",
                new TSUIElementPoint(0.0, -4.0, 0.0, +25.0), new TSUIElementPoint(0.0, 12.0, 0.0, 0.0));
        catalystStatusMajor = new TSImageUIElement("catalystStatusMajor",
                new TSUIElementPoint(0.0, -4.0, 0.0, +25.0), new TSUIElementPoint(0.0, 12.0, 0.0, 0.0));
        catalystStatusCritical = new TSImageUIElement("catalystStatusCritical",
                new TSUIElementPoint(0.0, -4.0, 0.0, +25.0), new TSUIElementPoint(0.0, 12.0, 0.0, 0.0));
        catalystStatusFatal = new TSImageUIElement("catalystStatusFatal",
                new TSUIElementPoint(0.0, -4.0, 0.0, +25.0), new TSUIElementPoint(0.0, 12.0, 0.0, 0.0));
        // Same box as the main image (the middle 90% of the node), so swapping the two in
        // imageCondition moves nothing.
        disabledImage = new TSImageUIElement("disabledImage", new TSUIElementPoint(-0.45, 0.0, 0.45, 0.0),
                new TSUIElementPoint(0.45, 0.0, -0.45, 0.0));
        // All five alert badges share a 14 by 14 box that starts 2 units in from the corner at
        // proportional (-0.5, 0.5) and ends 16 units in.
        grayAlert = new TSImageUIElement("grayAlert", new TSUIElementPoint(-0.5, 2.0, 0.5, -2.0), new TSUIElementPoint(
                -0.5, 16.0, 0.5, -16.0));
        downAlert = new TSImageUIElement("downAlert", new TSUIElementPoint(-0.5, 2.0, 0.5, -2.0), new TSUIElementPoint(
                -0.5, 16.0, 0.5, -16.0));
        greenAlert = new TSImageUIElement("greenAlert", new TSUIElementPoint(-0.5, 2.0, 0.5, -2.0),
                new TSUIElementPoint(-0.5, 16.0, 0.5, -16.0));
        yellowAlert = new TSImageUIElement("yellowAlert", new TSUIElementPoint(-0.5, 2.0, 0.5, -2.0),
                new TSUIElementPoint(-0.5, 16.0, 0.5, -16.0));
        redAlert = new TSImageUIElement("redAlert", new TSUIElementPoint(-0.5, 2.0, 0.5, -2.0), new TSUIElementPoint(
                -0.5, 16.0, 0.5, -16.0));
        // Resource badges are 17 by 8 units: x from the left edge minus 5 to plus 12, y from -0.4
        // of the height minus 8 to minus 16. For a node 100 tall, y runs from -48 to -56, across
        // the trapezoid's top edge at -52.
        grayResourceAlert = new TSImageUIElement("grayResourceAlert", new TSUIElementPoint(-0.5, -5.0, -0.4, -8.0),
                new TSUIElementPoint(-0.5, 12.0, -0.4, -16.0));
        downResourceAlert = new TSImageUIElement("downResourceAlert", new TSUIElementPoint(-0.5, -5.0, -0.4, -8.0),
                new TSUIElementPoint(-0.5, 12.0, -0.4, -16.0));
        greenResourceAlert = new TSImageUIElement("greenResourceAlert", new TSUIElementPoint(-0.5, -5.0, -0.4, -8.0),
                new TSUIElementPoint(-0.5, 12.0, -0.4, -16.0));
        yellowResourceAlert = new TSImageUIElement("yellowResourceAlert", new TSUIElementPoint(-0.5, -5.0, -0.4, -8.0),
                new TSUIElementPoint(-0.5, 12.0, -0.4, -16.0));
        redResourceAlert = new TSImageUIElement("redResourceAlert", new TSUIElementPoint(-0.5, -5.0, -0.4, -8.0),
                new TSUIElementPoint(-0.5, 12.0, -0.4, -16.0));
        // The text shares the image's box and shows whatever $tag() yields. resourceText spans 90%
        // of the width and sits 4 to 9 units beyond the -0.5 edge, inside the top of the
        // trapezoid, which begins 2 units beyond that edge.
        text = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.45, 0.0, 0.45, 0.0),
                new TSUIElementPoint(0.45, 0.0, -0.45, 0.0));
        resourceText = new TSTextUIElement("resourcesText", "<ResourcesTitle>", new TSUIElementPoint(-0.45, 0.0, -0.50,
                -4.0), new TSUIElementPoint(0.45, 0.0, -0.50, -9.0));

        // Twenty-four points trace straight edges between (±0.5, ±0.4) and (±0.4, ±0.5), with four
        // intermediate points bending each corner. The corners are purely proportional, so they
        // scale with the node: on a node 200 wide and 100 tall each cut is 20 by 10. The list
        // stops at (-0.495, -0.430), and the polygon's closing edge back to the first point
        // finishes the last corner.
        roundedBorder = new TSPolygonUIElement("roundborder");
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.4, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.4, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.495, 0.0, 0.430, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.480, 0.0, 0.460, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.460, 0.0, 0.480, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.430, 0.0, 0.495, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.400, 0.0, 0.500, 0.0));

        roundedBorder.getPoints().add(new TSUIElementPoint(0.400, 0.0, 0.500, 0.0));

        roundedBorder.getPoints().add(new TSUIElementPoint(0.430, 0.0, 0.495, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.460, 0.0, 0.480, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.480, 0.0, 0.460, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.495, 0.0, 0.430, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.500, 0.0, 0.400, 0.0));

        roundedBorder.getPoints().add(new TSUIElementPoint(0.500, 0.0, -0.400, 0.0));

        roundedBorder.getPoints().add(new TSUIElementPoint(0.495, 0.0, -0.430, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.480, 0.0, -0.460, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.460, 0.0, -0.480, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.430, 0.0, -0.495, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(0.400, 0.0, -0.500, 0.0));

        roundedBorder.getPoints().add(new TSUIElementPoint(-0.400, 0.0, -0.500, 0.0));

        roundedBorder.getPoints().add(new TSUIElementPoint(-0.430, 0.0, -0.495, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.460, 0.0, -0.480, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.480, 0.0, -0.460, 0.0));
        roundedBorder.getPoints().add(new TSUIElementPoint(-0.495, 0.0, -0.430, 0.0));

        // A trapezoid hanging below the node. Its top edge spans the full width at -0.5 of the
        // height minus 2, and its bottom edge sits at -0.7 minus 2, widened by 8 on each side. For
        // a node 80 wide and 100 tall, the top runs from x -40 to 40 at y -52, and the bottom from
        // -48 to 48 at y -72.
        resources = new TSPolygonUIElement("resourcesElement");
        resources.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5, -2.0));
        resources.getPoints().add(new TSUIElementPoint(0.5, 0.0, -0.5, -2.0));
        resources.getPoints().add(new TSUIElementPoint(0.5, 8.0, -0.7, -2.0));
        resources.getPoints().add(new TSUIElementPoint(-0.5, -8.0, -0.7, -2.0));

        // The same four corners, offset by SHADOW_X by hand rather than through buildShadowPoints.
        // With SHADOW_X at 6 the first corner becomes (-0.5, 6, -0.5, -8).
        resourcesShadow = new TSPolygonUIElement("resourcesShadowElement");
        resourcesShadow.getPoints().add(new TSUIElementPoint(-0.5, SHADOW_X, -0.5, -2.0 - SHADOW_X));
        resourcesShadow.getPoints().add(new TSUIElementPoint(0.5, SHADOW_X, -0.5, -2.0 - SHADOW_X));
        resourcesShadow.getPoints().add(new TSUIElementPoint(0.5, 8.0 + SHADOW_X, -0.7, -2.0 - SHADOW_X));
        resourcesShadow.getPoints().add(new TSUIElementPoint(-0.5, -8.0 + SHADOW_X, -0.7, -2.0 - SHADOW_X));

        // This overlay reaches one unit above the trapezoid's top, one below its bottom and one
        // past its lower corners (9 against 8), so its white wash covers the trapezoid's edges
        // too.
        resourcesReceder = new TSPolygonUIElement("resourcesRecederElement");
        resourcesReceder.getPoints().add(new TSUIElementPoint(-0.5, -1.0, -0.5, -1.0));
        resourcesReceder.getPoints().add(new TSUIElementPoint(0.5, 0.0, -0.5, -1.0));
        resourcesReceder.getPoints().add(new TSUIElementPoint(0.5, 9.0, -0.7, -3.0));
        resourcesReceder.getPoints().add(new TSUIElementPoint(-0.5, -9.0, -0.7, -3.0));

        // With interaction on, the line is the highlight border colour if the node is drawn
        // selected while the resources indicator is not, or if <Highlighted> is set; otherwise it
        // is <Border_Color>, with alpha 255. With interaction off it is the background colour with
        // alpha 0, and the width below is 0. rectBorder repeats this exact string, so keep the two
        // in step.
        style.setProperty(roundedBorder, TSUIStyleConstants.LINE_COLOR,
                "$if(<IsInteractionEnabled>, $if($and($not(<ResourceIndicatorSelected>),$drawSelected()),<Highlighted_Border_Color>, $if(<Highlighted>,<Highlighted_Border_Color>, <Border_Color>)) 255, <Background_Color> 0)");
        style.setProperty(roundedBorder, TSUIStyleConstants.LINE_STYLE, "<Border_Style>");
        style.setProperty(roundedBorder, TSUIStyleConstants.LINE_WIDTH, "$if(<IsInteractionEnabled>, <Border_Width>, 0)");
        // The selection colour applies only while the resources indicator is not selected.
        // Selecting the indicator therefore takes the highlight off the body, and the trapezoid's
        // fill below tests the same attribute the other way round.
        style
                .setProperty(
                        roundedBorder,
                        TSUIStyleConstants.FILL_COLOR,
                        "$if($and($not(<ResourceIndicatorSelected>),$drawSelected()),<SelectionColor>, $if(<Highlighted>,<Highlighted_Color>, <Background_Color>) 255)");
        style.setProperty(roundedBorder, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));
        roundedBorder.setLineWidthTransformEnabled(true);

        // Enabled: the highlight border colour while the indicator is selected, otherwise the
        // border colour. Disabled: alpha 0, so the outline vanishes. The fill picks the selection
        // colour first, then the aged colour, then the normal resources background.
        style
                .setProperty(
                        resources,
                        TSUIStyleConstants.LINE_COLOR,
                        "$if(<IsInteractionEnabled>, $if(<ResourceIndicatorSelected>,<Highlighted_Border_Color>, <Border_Color>) 255, $if(<Aged>,<AgedResourceBackgroundColor>, <Border_Color>) 0)");
        style.setProperty(resources, TSUIStyleConstants.LINE_STYLE, "<Border_Style>");
        style.setProperty(resources, TSUIStyleConstants.LINE_WIDTH, "$if(<IsInteractionEnabled>, <Border_Width>, 0)");
        style
                .setProperty(
                        resources,
                        TSUIStyleConstants.FILL_COLOR,
                        "$if(<ResourceIndicatorSelected>,<SelectionColor>, $if(<Aged>,<AgedResourceBackgroundColor>, <ResourcesBackgroundColor>))");
        style.setProperty(resources, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));
        resources.setLineWidthTransformEnabled(true);

        // No outline and a white fill whose alpha is <RecedeFilterIntensity>, the same as
        // recededRectangle, so body and trapezoid fade by the same amount.
        style.setProperty(resourcesReceder, TSUIStyleConstants.LINE_WIDTH, "0");
        style.setProperty(resourcesReceder, TSUIStyleConstants.FILL_COLOR, "255 255 255 <RecedeFilterIntensity>");
        resourcesReceder.setLineWidthTransformEnabled(true);

        /*
         * Set up the children.
         */
        TSBoundsUIElement shadow = null;

        // The node rectangle shifted by SHADOW_X: x from -0.5 of the width plus 6 to 0.5 plus 6,
        // and y from 0.5 of the height minus 6 to -0.5 minus 6.
        shadow = new TSRectangularUIElement("shadow", new TSUIElementPoint(-0.5, SHADOW_X, 0.5, -SHADOW_X),
                new TSUIElementPoint(0.5, SHADOW_X, -0.5, -SHADOW_X)); //draw the shadow

        ((TSRectangularUIElement) shadow).setLineWidthTransformEnabled(true);

        // show_shadow gets no else element, so with <Show_Shadow> false no shadow at all is drawn.
        // isRoundCondition tests <IsRound> alone, unlike the border choice further down.
        TSConditionalUIElement show_shadow = new TSConditionalUIElement("shadowEnabled", "<Show_Shadow>");
        TSConditionalUIElement isRoundCondition = new TSConditionalUIElement("isRoundShadowNeeded", "<IsRound>");

        // Pressing the trapezoid's shadow raises the same select action as pressing the trapezoid,
        // so the offset strip also counts as a hit area.
        TSMousePressedActionUIElement resourcesShadowAction = new TSMousePressedActionUIElement(
                "resourcesShadowAction", "SELECT_Resources_INDICATOR_ACTION");

        resourcesShadowAction.setChild(resourcesShadow);
        // The resources shadow needs only <ShowResourcesIndicator>, while the trapezoid itself
        // also needs <IsInteractionEnabled>.
        TSConditionalUIElement resourcesShadowIndicator = new TSConditionalUIElement("resourceShadowCondition",
                "<ShowResourcesIndicator>");
        resourcesShadowIndicator.setIfElement(resourcesShadowAction);

        TSGroupUIElement shadowGroup = new TSGroupUIElement("shadowGroup");
        shadowGroup.addElement(resourcesShadowIndicator);
        shadowGroup.addElement(isRoundCondition);

        style.setProperty(shadow, TSUIStyleConstants.FILL_COLOR, "<Shadow_Color>");
        style.setProperty(shadow, TSUIStyleConstants.LINE_WIDTH, new Integer(0));

        style.setProperty(resourcesShadow, TSUIStyleConstants.FILL_COLOR, "<Shadow_Color>");
        style.setProperty(resourcesShadow, TSUIStyleConstants.LINE_WIDTH, new Integer(0));
        style.setProperty(resourcesShadow, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

        // The round shadow is derived from the border, so it follows any edit to the border's
        // points.
        TSPolygonUIElement roundShadow = new TSPolygonUIElement("roundShadow");
        // The copy is taken once, here. Points added to roundedBorder after this call would not
        // appear in the shadow.
        buildShadowPoints(roundedBorder.getPoints(), roundShadow.getPoints());
        roundShadow.setLineWidthTransformEnabled(true);

        style.setProperty(roundShadow, TSUIStyleConstants.FILL_COLOR, "<Shadow_Color>");
        style.setProperty(roundShadow, TSUIStyleConstants.LINE_WIDTH, new Integer(0));
        style.setProperty(roundShadow, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

        // Exactly one body shadow is drawn when shadows are on: the polygon for round nodes, the
        // rectangle otherwise.
        isRoundCondition.setIfElement(roundShadow);
        isRoundCondition.setElseElement(shadow);
        show_shadow.setIfElement(shadowGroup);

        // Full-node rectangle, used whenever the round border is not chosen, which includes every
        // disabled node.
        rectBorder = new TSRectangularUIElement("border", new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(
                0.5, 0, -0.5, 0));

        style
                .setProperty(
                        rectBorder,
                        TSUIStyleConstants.LINE_COLOR,
                        "$if(<IsInteractionEnabled>, $if($and($not(<ResourceIndicatorSelected>),$drawSelected()),<Highlighted_Border_Color>, $if(<Highlighted>,<Highlighted_Border_Color>, <Border_Color>)) 255, <Background_Color> 0)");
        style.setProperty(rectBorder, TSUIStyleConstants.LINE_STYLE, "<Border_Style>");
        style.setProperty(rectBorder, TSUIStyleConstants.LINE_WIDTH, "$if(<IsInteractionEnabled>, <Border_Width>, 0)");
        // Matches the round border's fill except for a first test: while $isHighlighted() holds,
        // the fixed colour 255 255 0 overrides selection and highlight. The round border has no
        // such test.
        style
                .setProperty(
                        rectBorder,
                        TSUIStyleConstants.FILL_COLOR,
                        "$if($isHighlighted(),255 255 0,$if($and($not(<ResourceIndicatorSelected>),$drawSelected()),<SelectionColor>, $if(<Highlighted>,<Highlighted_Color>, <Background_Color>) 255))");

        rectBorder.setLineWidthTransformEnabled(true);

        // The node rectangle grown by one unit on every side, so the receded wash also covers the
        // border line.
        recededRectangle = new TSRectangularUIElement("receded", new TSUIElementPoint(-0.5, -1.0, 0.5, 1.0),
                new TSUIElementPoint(0.5, 1.0, -0.5, -1.0));

        style.setProperty(recededRectangle, TSUIStyleConstants.LINE_WIDTH, "0");
        style.setProperty(recededRectangle, TSUIStyleConstants.FILL_COLOR, "255 255 255 <RecedeFilterIntensity>");
        recededRectangle.setLineWidthTransformEnabled(true);
        // The expanded font is picked at draw time from $isExpanded(). Disabled nodes get a fixed
        // text colour instead of black.
        style.setProperty(text, TSUIStyleConstants.TEXT_FONT, "$if($isExpanded(), <Expanded_Text_Font>,<Text_Font>)");
        style.setProperty(text, TSUIStyleConstants.TEXT_COLOR, "$if(<IsInteractionEnabled>, 0 0 0 255, 179 157 157 255)");
        style.setProperty(text, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

        style.setProperty(resourceText, TSUIStyleConstants.TEXT_FONT, "<Resources_Text_Font>");
        style
                .setProperty(resourceText, TSUIStyleConstants.TEXT_COLOR,
                        "$if(<IsInteractionEnabled>, <Resources_Text_Color>, 179 157 157 255)");
        style.setProperty(resourceText, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

        // Only the text is wrapped, so a double press on the text raises "editText", and the
        // picture carries no such action.
        TSMouseDoublePressedActionUIElement image_text_swap = new TSMouseDoublePressedActionUIElement("editTextAction",
                "editText");

        image_text_swap.setChild(text);

        // Every image element gets the same smoothing and tight-fit attributes; only the IMAGE
        // attribute differs between them.
        style.setProperty(image, TSUIStyleConstants.IMAGE, "<Image_Path>");
        style.setProperty(image, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(image, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(catalystStatusUnknown, TSUIStyleConstants.IMAGE, "<CatalystStatusUnknown>");
        style.setProperty(catalystStatusUnknown, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(catalystStatusUnknown, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(catalystStatusNormal, TSUIStyleConstants.IMAGE, "<CatalystStatusNormal>");
        style.setProperty(catalystStatusNormal, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(catalystStatusNormal, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(catalystStatusInfo, TSUIStyleConstants.IMAGE, "<CatalystStatusInfo>");
        style.setProperty(catalystStatusInfo, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(catalystStatusInfo, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(catalystStatusMinor, TSUIStyleConstants.IMAGE, "<CatalystStatusMinor>");
        style.setProperty(catalystStatusMinor, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(catalystStatusMinor, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(catalystStatusMajor, TSUIStyleConstants.IMAGE, "<CatalystStatusMajor>");
        style.setProperty(catalystStatusMajor, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(catalystStatusMajor, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(catalystStatusCritical, TSUIStyleConstants.IMAGE, "<CatalystStatusCritical>");
        style.setProperty(catalystStatusCritical, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(catalystStatusCritical, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(catalystStatusFatal, TSUIStyleConstants.IMAGE, "<CatalystStatusFatal>");
        style.setProperty(catalystStatusFatal, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(catalystStatusFatal, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(disabledImage, TSUIStyleConstants.IMAGE, "<Disabled_Image_Path>");
        style.setProperty(disabledImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(disabledImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(grayAlert, TSUIStyleConstants.IMAGE, "<Gray_Alert_Image_Path>");
        style.setProperty(grayAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(grayAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(downAlert, TSUIStyleConstants.IMAGE, "<Down_Alert_Image_Path>");
        style.setProperty(downAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(downAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(yellowAlert, TSUIStyleConstants.IMAGE, "<Yellow_Alert_Image_Path>");
        style.setProperty(yellowAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(yellowAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(redAlert, TSUIStyleConstants.IMAGE, "<Red_Alert_Image_Path>");
        style.setProperty(redAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(redAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(greenAlert, TSUIStyleConstants.IMAGE, "<Green_Alert_Image_Path>");
        style.setProperty(greenAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(greenAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        // Resource badges reuse the node alert image attributes, so the two badge sets differ only
        // in position and size.
        style.setProperty(grayResourceAlert, TSUIStyleConstants.IMAGE, "<Gray_Alert_Image_Path>");
        style.setProperty(grayResourceAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(grayResourceAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(downResourceAlert, TSUIStyleConstants.IMAGE, "<Down_Alert_Image_Path>");
        style.setProperty(downResourceAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(downResourceAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(yellowResourceAlert, TSUIStyleConstants.IMAGE, "<Yellow_Alert_Image_Path>");
        style.setProperty(yellowResourceAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(yellowResourceAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(redResourceAlert, TSUIStyleConstants.IMAGE, "<Red_Alert_Image_Path>");
        style.setProperty(redResourceAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(redResourceAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        style.setProperty(greenResourceAlert, TSUIStyleConstants.IMAGE, "<Green_Alert_Image_Path>");
        style.setProperty(greenResourceAlert, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(greenResourceAlert, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

        // Wrapping is always on, while truncation follows a node attribute.
        style.setProperty(text, TSUIStyleConstants.TEXT_WRAP_ENABLED, Boolean.valueOf("true"));
        style.setProperty(text, TSUIStyleConstants.TEXT_TRUNCATION_ENABLED, "<Text_Truncation_Enabled>");

        // Anti-aliasing is set on the main and disabled pictures only, not on the badge or status
        // images.
        style.setProperty(image, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));
        style.setProperty(disabledImage, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

        // A disabled node always shows its disabled picture. This element is used in both branches
        // of show_text below, and only one branch is drawn at a time.
        TSConditionalUIElement imageCondition = new TSConditionalUIElement("imageCondition",
                "<IsInteractionEnabled>");

        imageCondition.setIfElement(image);
        imageCondition.setElseElement(disabledImage);

        // Each constant is joined into the expression text now, so the tree holds a literal number
        // such as "$numberEquals(<CatalystStatus>,N)". A change to a constant needs a rebuilt
        // tree.
        TSConditionalUIElement catalystStatusUnknownCondition = new TSConditionalUIElement(
                "catalystStatusUnknownCondition", "$numberEquals(<CatalystStatus>,"
                        + KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Unknown + ")");
        TSConditionalUIElement catalystStatusNormalCondition = new TSConditionalUIElement(
                "catalystStatusNormalCondition", "$numberEquals(<CatalystStatus>,"
                        + KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Normal + ")");
        TSConditionalUIElement catalystStatusInfoCondition = new TSConditionalUIElement("catalystStatusInfoCondition",
                "$numberEquals(<CatalystStatus>," + KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Info
                        + ")");
        TSConditionalUIElement catalystStatusMinorCondition = new TSConditionalUIElement(
                "catalystStatusMinorCondition", "$numberEquals(<CatalystStatus>,"
                        + KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Minor + ")");
        TSConditionalUIElement catalystStatusMajorCondition = new TSConditionalUIElement(
                "catalystStatusMajorCondition", "$numberEquals(<CatalystStatus>,"
                        + KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Major + ")");
        TSConditionalUIElement catalystStatusCriticalCondition = new TSConditionalUIElement(
                "catalystStatusCriticalCondition", "$numberEquals(<CatalystStatus>,"
                        + KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Critical + ")");
        TSConditionalUIElement catalystStatusFatalCondition = new TSConditionalUIElement("catalystStatusFatalCondition",
                "$numberEquals(<CatalystStatus>," + KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_Fatal
                        + ")");

        // The tests run Unknown, Normal, Info, Minor, Major, Critical, Fatal, and the first match
        // wins. Fatal has no else, so a status equal to none of the seven draws no icon.
        catalystStatusUnknownCondition.setIfElement(catalystStatusUnknown);
        catalystStatusUnknownCondition.setElseElement(catalystStatusNormalCondition);

        catalystStatusNormalCondition.setIfElement(catalystStatusNormal);
        catalystStatusNormalCondition.setElseElement(catalystStatusInfoCondition);

        catalystStatusInfoCondition.setIfElement(catalystStatusInfo);
        catalystStatusInfoCondition.setElseElement(catalystStatusMinorCondition);

        catalystStatusMinorCondition.setIfElement(catalystStatusMinor);
        catalystStatusMinorCondition.setElseElement(catalystStatusMajorCondition);

        catalystStatusMajorCondition.setIfElement(catalystStatusMajor);
        catalystStatusMajorCondition.setElseElement(catalystStatusCriticalCondition);

        catalystStatusCriticalCondition.setIfElement(catalystStatusCritical);
        catalystStatusCriticalCondition.setElseElement(catalystStatusFatalCondition);

        catalystStatusFatalCondition.setIfElement(catalystStatusFatal);

        // Gated exactly like the trapezoid, so the title and the shape appear together.
        TSConditionalUIElement showResourcesText = new TSConditionalUIElement("showResourcesText",
                "$and(<ShowResourcesIndicator>,<IsInteractionEnabled>)");

        showResourcesText.setIfElement(resourceText);

        TSGroupUIElement textGroup = new TSGroupUIElement("textGroup");
        textGroup.addElement(image_text_swap);
        textGroup.addElement(showResourcesText);

        // Splits the node between the text group and the picture. The side given to the fixed
        // element is 2 when expanded, otherwise <Text_Orientation>.
        TSSplitterUIElement splitter = new TSSplitterUIElement("splitter", textGroup, imageCondition);

        style.setProperty(splitter, TSUIStyleConstants.FIXED_ELEMENT_LOCATION,
                "$if($isExpanded(),2,<Text_Orientation>)");

        // When <Show_Text> is false, the picture alone fills the node.
        TSConditionalUIElement show_text = new TSConditionalUIElement("ifShowText", "<Show_Text>");

        show_text.setIfElement(splitter);
        show_text.setElseElement(imageCondition);
        // No else element: disabled nodes show no alert badge.
        TSConditionalUIElement alertCondition = new TSConditionalUIElement("alertsPermittedCondition",
                "<IsInteractionEnabled>");

        // Levels 0, 1, 2 and 3 give gray, green, yellow and red, and any negative level gives
        // down. Tracing 2: the 0 and 1 tests fail, and the 2 test draws yellowAlert. A level of 4
        // fails all five tests and draws nothing. Negatives never equal 0 to 3, so placing the
        // down test last does not change which badge wins.
        TSConditionalUIElement grayAlertCondition = new TSConditionalUIElement("grayAlertCondition",
                "$numberEquals(0, <AlertLevel>)");

        TSConditionalUIElement greenAlertCondition = new TSConditionalUIElement("greenAlertCondition",
                "$numberEquals(1, <AlertLevel>)");

        TSConditionalUIElement yellowAlertCondition = new TSConditionalUIElement("yellowAlertCondition",
                "$numberEquals(2, <AlertLevel>)");

        TSConditionalUIElement redAlertCondition = new TSConditionalUIElement("redAlertCondition",
                "$numberEquals(3, <AlertLevel>)");

        TSConditionalUIElement alertLevelCondition = new TSConditionalUIElement("downAlertCondition",
                "$numberLessThan(<AlertLevel>, 0)");

        alertCondition.setIfElement(grayAlertCondition);
        grayAlertCondition.setIfElement(grayAlert);
        grayAlertCondition.setElseElement(greenAlertCondition);

        greenAlertCondition.setIfElement(greenAlert);
        greenAlertCondition.setElseElement(yellowAlertCondition);
        yellowAlertCondition.setIfElement(yellowAlert);
        yellowAlertCondition.setElseElement(redAlertCondition);

        redAlertCondition.setIfElement(redAlert);
        redAlertCondition.setElseElement(alertLevelCondition);

        alertLevelCondition.setIfElement(downAlert);

        // The same five-way chain, reading <ResourceAlertLevel>, gated like the trapezoid.
        TSConditionalUIElement resourceAlertLevel = new TSConditionalUIElement("resourceAlertsPermittedCondition",
                "$and(<ShowResourcesIndicator>,<IsInteractionEnabled>)");

        TSConditionalUIElement grayResourceAlertCondition = new TSConditionalUIElement("grayResourceAlertCondition",
                "$numberEquals(0, <ResourceAlertLevel>)");

        TSConditionalUIElement greenResourceAlertCondition = new TSConditionalUIElement("greenResourceAlertCondition",
                "$numberEquals(1, <ResourceAlertLevel>)");

        TSConditionalUIElement yellowResourceAlertCondition = new TSConditionalUIElement("yellowResourceAlertCondition",
                "$numberEquals(2, <ResourceAlertLevel>)");

        TSConditionalUIElement redResourceAlertCondition = new TSConditionalUIElement("redResourceAlertCondition",
                "$numberEquals(3, <ResourceAlertLevel>)");

        TSConditionalUIElement alertDownResourceCondition = new TSConditionalUIElement("downResourceAlertCondition",
                "$numberLessThan(<ResourceAlertLevel>, 0)");

        resourceAlertLevel.setIfElement(grayResourceAlertCondition);
        grayResourceAlertCondition.setIfElement(grayResourceAlert);
        grayResourceAlertCondition.setElseElement(greenResourceAlertCondition);

        greenResourceAlertCondition.setIfElement(greenResourceAlert);
        greenResourceAlertCondition.setElseElement(yellowResourceAlertCondition);

        yellowResourceAlertCondition.setIfElement(yellowResourceAlert);
        yellowResourceAlertCondition.setElseElement(redResourceAlertCondition);

        redResourceAlertCondition.setIfElement(redResourceAlert);
        redResourceAlertCondition.setElseElement(alertDownResourceCondition);

        alertDownResourceCondition.setIfElement(downResourceAlert);

        // A round node that is disabled gets the rectangular border (transparent and zero width),
        // although its shadow still follows <IsRound> alone.
        TSConditionalUIElement isrounded = new TSConditionalUIElement("isround", "$and(<IsRound>, <IsInteractionEnabled>)");

        isrounded.setIfElement(roundedBorder);
        isrounded.setElseElement(rectBorder);

        //Set up the receded part of this.
        TSConditionalUIElement isReceded = new TSConditionalUIElement("isReceded", "<Receded>");

        // No else element: nodes that are not receded get no overlay.
        isReceded.setIfElement(recedingGroup);

        // The group holds only the trapezoid; it exists so the tooltip can be set on it.
        TSGroupUIElement resourcesGroup = new TSGroupUIElement("resourcesGroup");
        resourcesGroup.addElement(resources);
        TSConditionalUIElement showResourcesCondition = new TSConditionalUIElement("showResources",
                "$and(<ShowResourcesIndicator>,<IsInteractionEnabled>)");
        showResourcesCondition.setIfElement(resourcesGroup);

        // Both overlays draw whenever <Receded> holds, including the trapezoid's overlay when the
        // indicator is hidden.
        recedingGroup.addElement(resourcesReceder);
        recedingGroup.addElement(recededRectangle);

        // Pressing the body raises the deselect action and pressing the trapezoid raises the
        // select action. The styles above read <ResourceIndicatorSelected>, so the highlight moves
        // between body and trapezoid when that attribute changes.
        TSMousePressedActionUIElement deselectResourcesIndicatorAction = new TSMousePressedActionUIElement(
                "deSelectResourcesIndicatorAction", "DESELECT_Resources_INDICATOR_ACTION");

        deselectResourcesIndicatorAction.setChild(isrounded);

        TSMousePressedActionUIElement selectResourcesIndicatorAction = new TSMousePressedActionUIElement(
                "selectResourcesIndicatorAction", "SELECT_Resources_INDICATOR_ACTION");

        selectResourcesIndicatorAction.setChild(showResourcesCondition);

        // Every element of the resources indicator carries the same tooltip, so hovering any part
        // of it shows one text. No body element gets a tooltip here.
        style.setProperty(resourcesGroup, TSUIStyleConstants.TOOL_TIP, "<ResourceIndicatorTooltip>");
        style.setProperty(resourceText, TSUIStyleConstants.TOOL_TIP, "<ResourceIndicatorTooltip>");
        style.setProperty(resourceAlertLevel, TSUIStyleConstants.TOOL_TIP, "<ResourceIndicatorTooltip>");
        style.setProperty(resourcesReceder, TSUIStyleConstants.TOOL_TIP, "<ResourceIndicatorTooltip>");
        style.setProperty(resourcesShadowIndicator, TSUIStyleConstants.TOOL_TIP, "<ResourceIndicatorTooltip>");
        style.setProperty(resourcesShadowAction, TSUIStyleConstants.TOOL_TIP, "<ResourceIndicatorTooltip>");

        // Added in this order: shadow, body border, trapezoid, text and picture, node alert,
        // resource alert, receded overlays, status icon.
        uiRoot.addElement(show_shadow);
        uiRoot.addElement(deselectResourcesIndicatorAction);
        uiRoot.addElement(selectResourcesIndicatorAction);
        uiRoot.addElement(show_text);
        uiRoot.addElement(alertCondition);
        uiRoot.addElement(resourceAlertLevel);
        uiRoot.addElement(isReceded);
        uiRoot.addElement(catalystStatusUnknownCondition);

        return uiRoot;
    }

    /**
     * Appends to _shadowCorners one offset copy of each point of _corners, in the same order,
     * keeping what the list already holds. Proportional parts are unchanged, so the shadow scales
     * like its source. An empty source adds nothing, and any element that is not a
     * TSUIElementPoint throws ClassCastException.
     */
    private void buildShadowPoints(List _corners, List _shadowCorners) {
        Iterator pointsIter = _corners.iterator();
        while (pointsIter.hasNext()) {
            TSUIElementPoint pnt = (TSUIElementPoint) pointsIter.next();
            // With SHADOW_X at 6, (0.4, 0, 0.5, 0) becomes (0.4, 6, 0.5, -6).
            _shadowCorners.add(new TSUIElementPoint(pnt.getProportionalX(), pnt.getConstantX() + (SHADOW_X), pnt
                    .getProportionalY(), pnt.getConstantY() - (SHADOW_X)));
        }
    } //buildshadowPoints
}
