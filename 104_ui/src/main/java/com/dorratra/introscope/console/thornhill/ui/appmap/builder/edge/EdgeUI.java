/*
 * Builds the composite drawing for an application-map edge as a tree of Tom Sawyer UI elements
 * whose look comes from attribute expressions stored in one shared TSUIStyle. The constructor
 * hands that style to getBodyElement, which calls getPathGroup four times, once for each
 * combination of source and target arrow heads. It then nests the four results under conditionals
 * on <Source_Head> and <Target_Head>. Each path group holds a curved line, a wider alert line
 * behind a condition, a selection branch and the arrow heads built by MultiArrows, all of whose
 * properties go into the same style object. The root group and the style are installed together
 * once the whole tree exists.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.edge;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeEdgeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSCurvedPathUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMiddleArrowUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSPathUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.dorratra.imagebroker.ImageBroker;

/**
 * Colours, widths, line styles and images are set as attribute expressions rather than fixed
 * values, so they follow the attribute values of each edge drawn with this UI.
 */
public class EdgeUI extends TSCompositeEdgeUI {
    private static final long serialVersionUID = -2642337156220419411L;

    /**
     * Initializes the UI for an edge.
     * 
     * @param edge edge entity
     */
    public EdgeUI(String type, TSEEdge edge) {

        // This one style object receives the properties of every element created below and is the
        // object later passed to setStyle, so every setProperty call made while building the tree
        // must target it.
        TSUIStyle style = new TSUIStyle();
        TSGroupUIElement rootElement = new TSGroupUIElement("root");
        
        // The root holds a single child, the conditional returned by getBodyElement, which picks
        // one of four path groups.
        rootElement.addElement(getBodyElement(type, style));

        // Root element and style are set only after the full tree has been built and styled.
        setRootElement(rootElement);
        setStyle(style);
    }

    /**
     * Delegates with type curved and a null edge.
     */
    public EdgeUI(ImageBroker imageBroker) {
        this("curved",null);
    }

    /**
     * Returns the top of a two-level decision: a zero <Source_Head> leads to the noArrow pair,
     * otherwise to the arrow pair, and inside each a zero <Target_Head> picks the NoArrow variant.
     * For example, Source_Head 2 and Target_Head 0 make noArrowSource false and noArrowTarget2
     * true, giving arrowNoArrow.
     */
    private TSUIElement getBodyElement(
            String type,
            TSUIStyle style) {
        // The last two arguments become the source and target distances of the curved path: 1.5
        // where that end has a head and 0 where it has none, except noArrowArrow, whose target
        // distance is 5.
        TSUIElement arrowArrow = getPathGroup(type, style, "arrowArrow", 1.5, 1.5);
        TSUIElement arrowNoArrow = getPathGroup(type, style, "arrowNoArrow", 1.5, 0);
        TSUIElement noArrowArrow = getPathGroup(type, style, "noArrowArrow", 0, 5);
        TSUIElement noArrowNoArrow = getPathGroup(type, style, "noArrowNoArrow", 0, 0);

        // precompute conditional element
        
        TSConditionalUIElement noArrowSource = new TSConditionalUIElement("noArrowSource", "$numberEquals(<Source_Head>,0)");
        // Two target conditionals with the same test are needed because each branch of
        // noArrowSource must lead to a different if/else pair of groups.
        TSConditionalUIElement noArrowTarget1 = new TSConditionalUIElement("noArrowTarget1", "$numberEquals(<Target_Head>,0)");
        TSConditionalUIElement noArrowTarget2 = new TSConditionalUIElement("noArrowTarget2", "$numberEquals(<Target_Head>,0)");
        noArrowSource.setIfElement(noArrowTarget1);
        noArrowSource.setElseElement(noArrowTarget2);
        noArrowTarget1.setIfElement(noArrowNoArrow);
        noArrowTarget1.setElseElement(noArrowArrow);
        noArrowTarget2.setIfElement(arrowNoArrow);
        noArrowTarget2.setElseElement(arrowArrow);
        return noArrowSource;
    }

    /**
     * Builds one complete body group named body plus the given name; all four calls write into the
     * same style but each returns a fresh element tree.
     */
    private TSUIElement getPathGroup(
            String type, 
            TSUIStyle style, 
            String name, 
            double sourceDistance, 
            double targetDistance) {
        // create the image element used by the middle arrow element
        TSMiddleArrowUIElement middleArrow = new TSMiddleArrowUIElement("middleArrow");
        TSImageUIElement grayAlertElement = null;
        TSImageUIElement greenAlertElement = null;
        TSImageUIElement yellowAlertElement = null;
        TSImageUIElement redAlertElement = null;
        TSImageUIElement downAlertElement = null;
        
        // All five alert images span the same box given by the two corner points; only the image
        // attribute set below tells them apart.
        grayAlertElement = new TSImageUIElement("grayAlert", new TSUIElementPoint(-0.75, 0.0, 0.75, 0.0), new TSUIElementPoint(0.75, 0.0, -0.75, 0.0));
        greenAlertElement = new TSImageUIElement("greenAlert", new TSUIElementPoint(-0.75, 0.0, 0.75, 0.0), new TSUIElementPoint(0.75, 0.0, -0.75, 0.0));
        yellowAlertElement = new TSImageUIElement("yellowAlert", new TSUIElementPoint(-0.75, 0.0, 0.75, 0.0), new TSUIElementPoint(0.75, 0.0, -0.75, 0.0) );
        redAlertElement = new TSImageUIElement("redAlert", new TSUIElementPoint(-0.75, 0.0, 0.75, 0.0), new TSUIElementPoint(0.75, 0.0, -0.75, 0.0));
        downAlertElement = new TSImageUIElement("downAlert", new TSUIElementPoint(-0.75, 0.0, 0.75, 0.0), new TSUIElementPoint(0.75, 0.0, -0.75, 0.0));
        

        
        // set the style properties for the image element
        style.setProperty(grayAlertElement, TSUIStyleConstants.IMAGE, "<Gray_Alert_Image_Path>");
        // Smoothing and tight-fit percent come from the same two attributes for every alert image;
        // only the image path attribute differs.
        style.setProperty(grayAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(grayAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");
        style.setProperty(yellowAlertElement, TSUIStyleConstants.IMAGE, "<Yellow_Alert_Image_Path>");
        style.setProperty(yellowAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(yellowAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");
        style.setProperty(redAlertElement, TSUIStyleConstants.IMAGE, "<Red_Alert_Image_Path>");
        style.setProperty(redAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(redAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");
        style.setProperty(downAlertElement, TSUIStyleConstants.IMAGE, "<Down_Alert_Image_Path>");
        style.setProperty(downAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(downAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");
        style.setProperty(greenAlertElement, TSUIStyleConstants.IMAGE, "<Green_Alert_Image_Path>");
        style.setProperty(greenAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
        style.setProperty(greenAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");
        // create parent of middleArrow, a conditional element which switches
        // between whether or not alerts are permitted
        TSConditionalUIElement alertsPermittedCondition = new TSConditionalUIElement("alertsPermittedCondition", "<IsInteractionEnabled>");
        // second-level conditions: switch on the alert level
        TSConditionalUIElement grayAlertCondition  =  new TSConditionalUIElement("grayAlertCondition",   "$stringEquals(0, <AlertLevel>)");
        TSConditionalUIElement greenAlertCondition  =  new TSConditionalUIElement("greenAlertCondition",   "$stringEquals(1, <AlertLevel>)");
        TSConditionalUIElement yellowAlertCondition =  new TSConditionalUIElement("yellowAlertCondition","$stringEquals(2, <AlertLevel>)");
        TSConditionalUIElement redAlertCondition    =  new TSConditionalUIElement("redAlertCondition",   "$stringEquals(3, <AlertLevel>)");
        TSConditionalUIElement downAlertCondition   =  new TSConditionalUIElement("downAlertCondition", "$numberLessThan(<AlertLevel>, 0)");
        
        // The test order is down first, then levels 0 to 3: a negative <AlertLevel> picks the down
        // image before any string test, while a level such as 4 falls through to
        // redAlertCondition, which has no else element.
        middleArrow.setChild(downAlertCondition);
        // alertsPermittedCondition has only an if element, so it yields nothing when
        // <IsInteractionEnabled> is false.
        alertsPermittedCondition.setIfElement(middleArrow);
        downAlertCondition.setIfElement(downAlertElement);
        downAlertCondition.setElseElement(grayAlertCondition);
        grayAlertCondition.setIfElement(grayAlertElement);
        grayAlertCondition.setElseElement(greenAlertCondition);
        greenAlertCondition.setIfElement(greenAlertElement);
        greenAlertCondition.setElseElement(yellowAlertCondition);
        yellowAlertCondition.setIfElement(yellowAlertElement);
        yellowAlertCondition.setElseElement(redAlertCondition);
        redAlertCondition.setIfElement(redAlertElement);
        
        TSGroupUIElement group = new TSGroupUIElement("body" + name);
        style.setProperty(group, TSUIStyleConstants.ANTI_ALIASING_ENABLED,true);
        TSPathUIElement path;
        path = new TSCurvedPathUIElement("path");

    
        // create alert path
        TSPathUIElement alertPath = new TSCurvedPathUIElement("alertPath");
    
        // The alert line needs alert-path display and interaction both enabled and an <AlertLevel>
        // other than 2147483647, which is Integer.MAX_VALUE, so an edge whose level equals that
        // value gets no alert line.
        TSConditionalUIElement ifAlerted = new TSConditionalUIElement("ifAlerted", "$and(<IsAlertPathEnabled>, $and(<IsInteractionEnabled>, $numberNotEquals(<AlertLevel>,2147483647)))");
    
        ifAlerted.setIfElement(alertPath);
    
        // $drawSelected() decides whether the selection group is drawn; inside it,
        // ifSingleSelected further tests $drawSingleSelected().
        TSConditionalUIElement ifSelected = new TSConditionalUIElement("ifSelected", "$drawSelected()");
    
        TSGroupUIElement selectedGroup = new TSGroupUIElement("selectedGroup");
        ifSelected.setIfElement(selectedGroup);
        TSConditionalUIElement ifSingleSelected = new TSConditionalUIElement("ifSingleSelected","$drawSingleSelected()");
        selectedGroup.addElement(ifSingleSelected);
        // Arrow heads come from MultiArrows with the prefix path, so its elements get names such
        // as pathsourceArrow, and it writes their properties into this same style.
        TSUIElement arrows = new MultiArrows("path").getElementTree(style);
    
        // add these to group
        group.addElement(ifAlerted);
        group.addElement(path);
        group.addElement(ifSelected);
        group.addElement(arrows);
 
        // set the highlight, aged and receded conditions for the colour
        style.setProperty(path, TSUIStyleConstants.LINE_COLOR,
                "$if(<Highlighted>,<Highlighted_Color>, $if(<Aged>, <AgedColor>, $if(<Receded>,<RecededColor>,<Color>)))");
    
        // a line in the primary context is drawn wider
        style.setProperty(path, TSUIStyleConstants.LINE_WIDTH,
                "$if(<InPrimaryContext>, $add(1.5, <Thickness>),<Thickness>)");
        // For the colour and width set above, Highlighted wins over Aged, Aged over Receded, and
        // Color is used only otherwise. With <Thickness> 2 the path is 3.5 wide in the primary
        // context and 2 outside it, while the alert path set below is 7.5 and 3.5, always wider
        // than the path by 4 or 1.5.
        style.setProperty(path, TSUIStyleConstants.LINE_STYLE, "<Edge_Style>");
        // These are the per-end distances chosen in getBodyElement, for example 1.5 at the source
        // and 0 at the target for arrowNoArrow.
        path.setSourceDistance(sourceDistance);
        path.setTargetDistance(targetDistance);
        
        // configure the alert path display style
        style.setProperty(alertPath, TSUIStyleConstants.LINE_COLOR, "<AlertColor> 200");
        
        // the alert path is drawn wider than the path itself
        style.setProperty(alertPath, TSUIStyleConstants.LINE_WIDTH, "$if(<InPrimaryContext>, $add(5.5, <Thickness>), $add(1.5, <Thickness>))");
        // basic curve line style
        style.setProperty(alertPath, TSUIStyleConstants.LINE_STYLE, new Integer(0));
      
        // constrain alertPath to the original path size
        alertPath.setSourceDistance(path.getSourceDistance());
        // Both copies, this one and the one above, must follow the path's own distance calls;
        // moved earlier, they would copy the path's distances before getPathGroup sets them.
        alertPath.setTargetDistance(path.getTargetDistance());
        
             // The group is returned unattached; getBodyElement places it under one of its target
             // conditionals.
             return group;
    }

}
