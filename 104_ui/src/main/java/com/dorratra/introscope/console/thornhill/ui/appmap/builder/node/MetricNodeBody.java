/*
 * Defines how a metric node is drawn in a Tom Sawyer composite node UI. setAttributes fills a node
 * with default attribute values. getElementTree builds an element tree whose style expressions
 * read those attributes by name, in angle brackets, whenever they are evaluated. The tree is one
 * group with three layers: a shadow oval shown on request; a body chosen from Show_Text,
 * IsPlaceHolder, interaction, selection and highlight; and an alert icon picked by AlertLevel and
 * scaled down while the node is highlighted. The two methods share only attribute names, so
 * renaming an attribute means changing both.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseDoublePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSOvalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSRectangularUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSSplitterUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTextUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTransformationUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.tomsawyer.util.TSAttributedObject;

import java.awt.geom.AffineTransform;

public class MetricNodeBody implements SubUIBuilder {
    /**
     * Pixel offsets added to both corners of the shadow oval. These are instance fields read only
     * while getElementTree runs, so a change affects only trees built after it.
     */
    double SHADOW_X = 1.0;
    double SHADOW_Y = 1.0;

    /**
     * Scale applied to the whole alert layer while Highlighted holds. 0.5 halves both width and
     * height, so a 32-pixel alert icon is drawn 16 pixels wide. The value is copied into the
     * transform at build time, so changing this static later leaves existing trees unchanged.
     */
    public static double ALERT_RESIZE_FACTOR = 0.5;

    /**
     * Seeds the attributes that the getElementTree expressions look up. The node must be a
     * TSAttributedObject or the cast throws ClassCastException. Each call sets every listed
     * attribute again, replacing whatever values the node already holds.
     */
    @Override
    public void setAttributes(TSEObject node) {
        TSAttributedObject nodeObj = (TSAttributedObject) node;

        // Read only by the plain body image, the last fallback of the image chain. The selected,
        // highlighted and disabled images read their own path attributes.
        nodeObj.setAttribute("Image_Path", new TSEImage("resources/images/basic/blueSphere.png"));
        nodeObj.setAttribute("Image_Smoothing", true);
        nodeObj.setAttribute("Show_Text", false);
        // Used as the splitter's fixed element location while the node is collapsed. When
        // $isExpanded() is true the splitter uses 2 regardless of this value.
        nodeObj.setAttribute("Text_Orientation", new Integer(2));
        nodeObj.setAttribute("Text_Truncation_Enabled", true);
        nodeObj.setAttribute("Text_Font", new TSEFont("SansSerif-plain-10"));
        // Selected by the TEXT_FONT expression while the node is expanded, so expanded text drops
        // from 10 to 6 point with these defaults.
        nodeObj.setAttribute("Expanded_Text_Font", new TSEFont("SansSerif-plain-6"));
        nodeObj.setAttribute("Text_Color", new TSEColor(0, 0, 0));

        nodeObj.setAttribute("Transparent_Background", false);
        nodeObj.setAttribute("Background_Color", new TSEColor("198 217 241"));
        nodeObj.setAttribute("Show_Shadow", true);
        nodeObj.setAttribute("Shadow_Color", new TSEColor("128 128 128 128"));
        nodeObj.setAttribute("Aged", false);
        nodeObj.setAttribute("Border_Color", new TSEColor("127 127 127"));
        // Because this defaults to true, a new interactive, unselected node fills its placeholder
        // with Highlighted_Color and has its alert layer shrunk by ALERT_RESIZE_FACTOR.
        nodeObj.setAttribute("Highlighted", true);
        nodeObj.setAttribute("Highlighted_Border_Color", new TSEColor("128 73 64"));
        nodeObj.setAttribute("Highlighted_Color", new TSEColor("250 250 205"));
        nodeObj.setAttribute("Border_Style", new Integer(0));
        nodeObj.setAttribute("Border_Width", new Integer(1));
        // Every image element copies this into TIGHT_IMAGE_PERCENT, so one value governs the fit
        // of every image state in the tree.
        nodeObj.setAttribute("Tight_Fit_Image_Percent", 100);

        // Integer.MAX_VALUE matches none of the alert tests: it is not 0, 1, 2 or 3, and it is not
        // below 0. The chain therefore ends at the transparent rectangle, and no icon shows until
        // a real level is stored.
        nodeObj.setAttribute("AlertLevel", Integer.MAX_VALUE);
        // With Show_Text false and this true, a new node draws the placeholder oval instead of any
        // image.
        nodeObj.setAttribute("IsPlaceHolder", true);
    }

    /**
     * Creates new elements on every call and registers each element's style properties in the
     * given style. The caller must install that same style together with the returned tree, or the
     * expressions are not found. Angle-bracket names and $ functions are stored as expression
     * strings and evaluated per node, not read here.
     */
    @Override
    public TSUIElement getElementTree(TSUIStyle style) {
        //Shadow Start
        TSRectangularUIElement shadowRect = null;
        TSConditionalUIElement drawShadowCondition = null;
        {
            // Uses 0.4 where the body uses 0.5, so the shadow is narrower than the body. Both
            // corners take +SHADOW_X and -SHADOW_Y, which moves the whole oval by one pixel on
            // each axis instead of stretching it.
            shadowRect = new TSOvalUIElement("shadow",
                    new TSUIElementPoint(-0.4, SHADOW_X, 0.4, -SHADOW_Y),
                    new TSUIElementPoint(0.4, SHADOW_X, -0.4, -SHADOW_Y));
            shadowRect.setLineWidthTransformEnabled(true);

            TSUIElement shadowElement = shadowRect;
            // The shadow shows only while Show_Shadow holds. No else element is set.
            drawShadowCondition = new TSConditionalUIElement("shadowEnabled", "<Show_Shadow>");

            style.setProperty(shadowRect, TSUIStyleConstants.FILL_COLOR, "<Shadow_Color>");
            // A zero line width with anti-aliasing fills the shadow with Shadow_Color without
            // drawing an outline.
            style.setProperty(shadowRect, TSUIStyleConstants.LINE_WIDTH, new Integer(0));
            style.setProperty(shadowRect, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

            drawShadowCondition.setIfElement(shadowElement);
        }

        TSGroupUIElement bodyGroup = null, parentGroup = null;
        // Both names refer to the same group. Everything added through bodyGroup is what the
        // method returns as parentGroup.
        parentGroup = bodyGroup = new TSGroupUIElement();
        bodyGroup.setName("collapsedBody");

        TSConditionalUIElement isPlaceHolder = null;
        TSConditionalUIElement showTextCon = null;
        TSConditionalUIElement alertCon = null;

        TSImageUIElement bodyImage = null;
        TSRectangularUIElement placeholderImage = null;
        TSImageUIElement selectedImage = null;
        TSImageUIElement highlighteImage = null;
        TSImageUIElement disableImage = null;
        TSImageUIElement grayAlertImage = null;
        TSImageUIElement greenAlertImage = null;
        TSImageUIElement yellowAlertImage = null;
        TSImageUIElement redAlertImage = null;
        TSImageUIElement downAlertImage = null;

        TSTextUIElement textElement = null;
        {
            TSMouseDoublePressedActionUIElement textEditMouseAction;

            // The plain body image uses zero offsets, while the placeholder and the state images
            // add ±1 offsets to their corners.
            bodyImage = new TSImageUIElement("image",
                    new TSUIElementPoint(-0.5, 0, 0.5, 0),
                    new TSUIElementPoint(0.5, 0, -0.5, 0));

            placeholderImage = new TSOvalUIElement("placeholder",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            highlighteImage = new TSImageUIElement("highlighted",
                    new TSUIElementPoint(-0.5, 0, 0.5, 0),
                    new TSUIElementPoint(-0.5, 0, 0.5, 0));

            selectedImage = new TSImageUIElement("selected",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            disableImage = new TSImageUIElement("disabledImage",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            grayAlertImage = new TSImageUIElement("grayAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            greenAlertImage = new TSImageUIElement("greenAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            yellowAlertImage = new TSImageUIElement("yellowAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            redAlertImage = new TSImageUIElement("redAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            downAlertImage = new TSImageUIElement("downAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            // Displays the node's tag. It is wrapped in a double-press action below, so
            // double-pressing the text triggers editText.
            textElement = new TSTextUIElement("text", "$tag()",
                    new TSUIElementPoint(-0.45, 0, 0.45, 0),
                    new TSUIElementPoint(0.45, 0, -0.45, 0));

            style.setProperty(textElement, TSUIStyleConstants.TEXT_FONT,
                    "$if($isExpanded(), <Expanded_Text_Font>,<Text_Font>)");

            // Text is black only while IsInteractionEnabled holds; otherwise it gets the fixed 179
            // 157 157 color.
            style.setProperty(textElement, TSUIStyleConstants.TEXT_COLOR,
                    "$if(<IsInteractionEnabled>, 0 0 0 255, 179 157 157 255)");

            style.setProperty(textElement, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

            textEditMouseAction = new TSMouseDoublePressedActionUIElement("editTextAction", "editText");
            textEditMouseAction.setChild(textElement);

            style.setProperty(bodyImage, TSUIStyleConstants.IMAGE, "<Image_Path>");
            style.setProperty(bodyImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(bodyImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            // With interaction enabled, the fill follows this order: selected, then Highlighted,
            // then Aged, then EdgeColor. Without interaction the fill is a fixed 204 204 204. With
            // the defaults (Highlighted true, Aged false) and no selection, the oval is 250 250
            // 205.
            style.setProperty(placeholderImage, TSUIStyleConstants.FILL_COLOR,
                    "$if(<IsInteractionEnabled>, $if($drawSelected(),<SelectionColor>,$if(<Highlighted>,<Highlighted_Color>, $if(<Aged>, <AgedColor>, <EdgeColor>))), 204 204 204)");

            // Zero line width leaves the placeholder as a filled oval with no outline.
            style.setProperty(placeholderImage, TSUIStyleConstants.LINE_WIDTH, 0);
            style.setProperty(placeholderImage, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

            style.setProperty(highlighteImage, TSUIStyleConstants.IMAGE, "<Highlighted_Image_Path>");
            style.setProperty(highlighteImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(highlighteImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            style.setProperty(selectedImage, TSUIStyleConstants.IMAGE, "<Selected_Image_Path>");
            style.setProperty(selectedImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(selectedImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            style.setProperty(disableImage, TSUIStyleConstants.IMAGE, "<Disabled_Image_Path>");
            style.setProperty(disableImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(disableImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            style.setProperty(grayAlertImage, TSUIStyleConstants.IMAGE, "<Gray_Alert_Image_Path>");
            style.setProperty(grayAlertImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(grayAlertImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            style.setProperty(yellowAlertImage, TSUIStyleConstants.IMAGE, "<Yellow_Alert_Image_Path>");
            style.setProperty(yellowAlertImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(yellowAlertImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            style.setProperty(redAlertImage, TSUIStyleConstants.IMAGE, "<Red_Alert_Image_Path>");
            style.setProperty(redAlertImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(redAlertImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            style.setProperty(downAlertImage, TSUIStyleConstants.IMAGE, "<Down_Alert_Image_Path>");
            style.setProperty(downAlertImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(downAlertImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            style.setProperty(greenAlertImage, TSUIStyleConstants.IMAGE, "<Green_Alert_Image_Path>");
            style.setProperty(greenAlertImage, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(greenAlertImage, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

            // Text wraps inside its bounds and is truncated only when Text_Truncation_Enabled is
            // true.
            style.setProperty(textElement, TSUIStyleConstants.TEXT_WRAP_ENABLED, Boolean.valueOf("true"));
            style.setProperty(textElement, TSUIStyleConstants.TEXT_TRUNCATION_ENABLED, "<Text_Truncation_Enabled>");

            style.setProperty(bodyImage, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));
            style.setProperty(disableImage, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

            // Image choice follows the same order as the placeholder fill. With interaction
            // enabled it is the selected image, else the highlighted image, else the plain body
            // image; without interaction it is the disabled image. For example, an enabled,
            // unselected node with Highlighted true shows Highlighted_Image_Path.
            TSConditionalUIElement drawImageCondition = new TSConditionalUIElement("imageCondition", "<IsInteractionEnabled>");
            TSConditionalUIElement selectedCondition = new TSConditionalUIElement("selectionCondition", "$drawSelected()");
            TSConditionalUIElement highlightedCondition = new TSConditionalUIElement("highlightCondition", "<Highlighted>");
            //If Enable

            drawImageCondition.setIfElement(selectedCondition);
            drawImageCondition.setElseElement(disableImage);

            //If selected
            selectedCondition.setIfElement(selectedImage);
            selectedCondition.setElseElement(highlightedCondition);

            //else selected
            highlightedCondition.setIfElement(highlighteImage);
            highlightedCondition.setElseElement(bodyImage);

            // Places the editable text beside the image chain. The same drawImageCondition
            // instance is also the else branch of isPlaceHolder, but showTextCon picks only one of
            // the two paths.
            TSSplitterUIElement bodySpliter1 = new TSSplitterUIElement("splitter",
                    textEditMouseAction,
                    drawImageCondition);
            style.setProperty(bodySpliter1, TSUIStyleConstants.FIXED_ELEMENT_LOCATION,
                    "$if($isExpanded(),2,<Text_Orientation>)");

            // The placeholder test sits only on the Show_Text false path. When Show_Text is true,
            // the splitter always uses the image chain, even if IsPlaceHolder is true.
            isPlaceHolder = new TSConditionalUIElement("isPlaceHolder", "<IsPlaceHolder>");
            isPlaceHolder.setIfElement(placeholderImage);
            isPlaceHolder.setElseElement(drawImageCondition);

            showTextCon = new TSConditionalUIElement("ifShowText", "<Show_Text>");
            showTextCon.setIfElement(bodySpliter1);
            showTextCon.setElseElement(isPlaceHolder);

            TSRectangularUIElement emptyRect = null;
            // Fallback for when no alert test matches. Fill and line both have a fourth component
            // of 0 and the line width is 0, so nothing visible is drawn.
            emptyRect = new TSRectangularUIElement("emptyElement",
                    new TSUIElementPoint(-0.45, 0, 0.45, 0),
                    new TSUIElementPoint(0.45, 0, -0.45, 0));

            style.setProperty(emptyRect, TSUIStyleConstants.FILL_COLOR, "255 255 255 0");
            style.setProperty(emptyRect, TSUIStyleConstants.LINE_COLOR, "255 255 255 0");
            style.setProperty(emptyRect, TSUIStyleConstants.LINE_WIDTH, 0);

            // Alerts appear only while IsInteractionEnabled holds. This condition has an if
            // element and no else element.
            alertCon = new TSConditionalUIElement("alertsPermittedCondition", "<IsInteractionEnabled>");
            // The tests run in chain order: 0, 1, 2, 3, then below 0. AlertLevel 2 fails the 0 and
            // 1 tests and shows the yellow image, and -1 reaches the down image. A value of 4 or
            // Integer.MAX_VALUE fails every test and ends at emptyRect.
            TSConditionalUIElement if0UIElement = new TSConditionalUIElement("grayAlertCondition",
                    "$numberEquals(0, <AlertLevel>)");
            TSConditionalUIElement if1UIElement = new TSConditionalUIElement("greenAlertCondition",
                    "$numberEquals(1, <AlertLevel>)");
            TSConditionalUIElement if2UIElement = new TSConditionalUIElement("yellowAlertCondition",
                    "$numberEquals(2, <AlertLevel>)");
            TSConditionalUIElement if3UIElement = new TSConditionalUIElement("redAlertCondition",
                    "$numberEquals(3, <AlertLevel>)");
            TSConditionalUIElement ifDownUIElement = new TSConditionalUIElement("downAlertCondition",
                    "$numberLessThan(<AlertLevel>, 0)");

            alertCon.setIfElement(if0UIElement);
            if0UIElement.setIfElement(grayAlertImage);
            if0UIElement.setElseElement(if1UIElement);
            if1UIElement.setIfElement(greenAlertImage);
            if1UIElement.setElseElement(if2UIElement);
            if2UIElement.setIfElement(yellowAlertImage);
            if2UIElement.setElseElement(if3UIElement);
            if3UIElement.setIfElement(redAlertImage);
            if3UIElement.setElseElement(ifDownUIElement);
            ifDownUIElement.setIfElement(downAlertImage);
            ifDownUIElement.setElseElement(emptyRect);

            //receded condition
            TSConditionalUIElement recededCon = null;
            TSConditionalUIElement ifDownRecededUIElement = null;
            TSConditionalUIElement ifGrayUIElement1 = null;
            TSConditionalUIElement if1RecededUIElement = null;
            TSConditionalUIElement if2RecededUIElement = null;
            TSConditionalUIElement if3RecededUIElement = null;

            TSImageUIElement grayAlertImage1 = null;
            TSImageUIElement downAlertImage1 = null;
            TSImageUIElement greenAlertImage1 = null;
            TSImageUIElement yellowAlertImage1 = null;
            TSImageUIElement redAlertImage1 = null;

            grayAlertImage1 = new TSImageUIElement("grayRecededAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));
            downAlertImage1 = new TSImageUIElement("downRecededAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));
            greenAlertImage1 = new TSImageUIElement("greenRecededAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));
            yellowAlertImage1 = new TSImageUIElement("yellowRecededAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));
            redAlertImage1 = new TSImageUIElement("redRecededAlert",
                    new TSUIElementPoint(-0.5, -1, 0.5, 1),
                    new TSUIElementPoint(0.5, 1, -0.5, -1));

            style.setProperty(grayAlertImage1, TSUIStyleConstants.IMAGE, "<Gray_Alert_Receded_Image_Path>");
            style.setProperty(grayAlertImage1, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(downAlertImage1, TSUIStyleConstants.IMAGE, "<Down_Alert_Receded_Image_Path>");
            style.setProperty(downAlertImage1, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(yellowAlertImage1, TSUIStyleConstants.IMAGE, "<Yellow_Alert_Receded_Image_Path>");
            style.setProperty(yellowAlertImage1, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(redAlertImage1, TSUIStyleConstants.IMAGE, "<Red_Alert_Receded_Image_Path>");
            style.setProperty(redAlertImage1, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
            style.setProperty(greenAlertImage1, TSUIStyleConstants.IMAGE, "<Green_Alert_Receded_Image_Path>");
            style.setProperty(greenAlertImage1, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");

            TSRectangularUIElement emptyRect1 = null;
            emptyRect1 = new TSRectangularUIElement("emptyElement",
                    new TSUIElementPoint(-0.45, 0, 0.45, 0),
                    new TSUIElementPoint(0.45, 0, -0.45, 0));

            style.setProperty(emptyRect1, TSUIStyleConstants.FILL_COLOR, "255 255 255 0");
            style.setProperty(emptyRect1, TSUIStyleConstants.LINE_COLOR, "255 255 255 0");
            style.setProperty(emptyRect1, TSUIStyleConstants.LINE_WIDTH, 0);

            ifDownRecededUIElement = new TSConditionalUIElement("downRecededAlertCondition",
                    "$numberLessThan(<AlertLevel>, 0)");
            ifGrayUIElement1 = new TSConditionalUIElement("grayRecededAlertCondition",
                    "$numberEquals(0, <AlertLevel>)");
            if1RecededUIElement = new TSConditionalUIElement("greenRecededAlertCondition",
                    "$numberEquals(1, <AlertLevel>)");
            if2RecededUIElement = new TSConditionalUIElement("yellowRecededAlertCondition",
                    "$numberEquals(2, <AlertLevel>)");
            if3RecededUIElement = new TSConditionalUIElement("redRecededAlertCondition",
                    "$numberEquals(3, <AlertLevel>)");

            ifDownRecededUIElement.setIfElement(downAlertImage1);
            ifDownRecededUIElement.setElseElement(ifGrayUIElement1);
            ifGrayUIElement1.setIfElement(grayAlertImage1);
            ifGrayUIElement1.setElseElement(if1RecededUIElement);
            if1RecededUIElement.setIfElement(greenAlertImage1);
            if1RecededUIElement.setElseElement(if2RecededUIElement);
            if2RecededUIElement.setIfElement(yellowAlertImage1);
            if2RecededUIElement.setElseElement(if3RecededUIElement);
            if3RecededUIElement.setIfElement(redAlertImage1);
            if3RecededUIElement.setElseElement(emptyRect1);

            recededCon = new TSConditionalUIElement("recededAlertCondition", "<Receded>)");
            recededCon.setIfElement(ifDownRecededUIElement);
            recededCon.setElseElement(ifDownUIElement);

            // alerts are drawn at reduced size while the node is highlighted
            TSConditionalUIElement shrinkConUIElement = new TSConditionalUIElement("shrinkCondition", "<Highlighted>");
            // The transform starts as all zeros and is overwritten on the next line with a pure
            // scale of ALERT_RESIZE_FACTOR on both axes, with no shear and no translation.
            TSTransformationUIElement shrinkTransUIElement = new TSTransformationUIElement("shrinkTransformation", new AffineTransform(0F, 0F, 0F, 0F, 0F, 0F));
            shrinkTransUIElement.getTransform().setTransform(ALERT_RESIZE_FACTOR, 0, 0, ALERT_RESIZE_FACTOR, 0, 0);

            shrinkTransUIElement.setChild(alertCon);
            shrinkConUIElement.setIfElement(shrinkTransUIElement);
            shrinkConUIElement.setElseElement(alertCon);

            // Group children are kept in this order: shadow first, body second, alert layer last.
            bodyGroup.addElement(drawShadowCondition);//shadow
            bodyGroup.addElement(showTextCon);
            bodyGroup.addElement(shrinkConUIElement);
        }

        return parentGroup;
    }
}
