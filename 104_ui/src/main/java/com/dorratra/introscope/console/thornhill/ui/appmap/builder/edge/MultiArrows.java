/*
 * Builds the source and target arrow heads of an edge as element trees keyed on head-type
 * attributes. getElementTree creates a source and a target arrow element and gives each a switch
 * from getSwitchGroup, which picks one of six shapes by <Source_Head> or <Target_Head>. It writes
 * width, height, fill and line properties into the caller's style and returns a group holding both
 * arrows. Most element names begin with the prefix given to the constructor, which EdgeUI passes
 * as path.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.edge;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSOvalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSPolygonUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSSourceArrowUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSSwitchUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTargetArrowUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.builder.node.SubUIBuilder;

/**
 * Multi Arrow UI
 */
public class MultiArrows implements SubUIBuilder {

    /**
     * Prefix for element names built here, set once by the constructor; with EdgeUI's value path,
     * names come out as pathsourceArrow or pathsourcearrows.
     */
    String name;

    public MultiArrows(String name) {
        this.name = name;
    }

    /**
     * The cast throws ClassCastException when the element is not a TSAttributedObject.
     */
    @Override
    public void setAttributes(TSEObject tsiElement) {
        // no attributes are set; the owner only has to be an attributed object
        TSAttributedObject attributedObject = (TSAttributedObject) tsiElement;
    }

    /**
     * Gets the element tree.
     * 
     * @return the element tree
     */
    @Override
    public TSUIElement getElementTree(TSUIStyle style) {
        // Both arrow elements are created first so the style properties below can be keyed on
        // them.
        TSSourceArrowUIElement sourceArrowUIElement = new TSSourceArrowUIElement(name +"sourceArrow");
        TSTargetArrowUIElement targetArrowUIElement = new TSTargetArrowUIElement(name +"targetArrow");

        // set the style properties for the arrow elements
        style.setProperty(targetArrowUIElement, TSUIStyleConstants.WIDTH, "<Target_Arrow_Width>");
        // Width and height are read from separate attributes for each end, so source and target
        // heads can be sized independently.
        style.setProperty(targetArrowUIElement, TSUIStyleConstants.HEIGHT, "<Target_Arrow_Height>");
        style.setProperty(sourceArrowUIElement, TSUIStyleConstants.WIDTH, "<Source_Arrow_Width>");
        style.setProperty(sourceArrowUIElement, TSUIStyleConstants.HEIGHT, "<Source_Arrow_Height>");

        // Each switch reads its own end's head attribute; with the prefix path, the source switch
        // is named pathsourcearrows.
        TSSwitchUIElement sourceArrow = getSwitchGroup("<Source_Head>",name+"source");

        TSSwitchUIElement targetArrow = getSwitchGroup("<Target_Head>",name+"target");

        // create a group element containing the source and target arrows
        TSGroupUIElement group = new TSGroupUIElement(name+"ArrowGroup");
        
        // conditional for showing the arrows only above a zoom level of 0.25
        TSConditionalUIElement isArrowVisible = new TSConditionalUIElement(name+"isArrowVisible", "$zoomLevelGreaterThan(0.25)");
        isArrowVisible.setIfElement(group);
        
        
        // Each arrow element takes its switch as its child, and the group holds the target arrow
        // before the source arrow.
        targetArrowUIElement.setChild(targetArrow);
        sourceArrowUIElement.setChild(sourceArrow);
        group.addElement(targetArrowUIElement);
        group.addElement(sourceArrowUIElement);

        // set the arrow fill colours
        style.setProperty(targetArrow, TSUIStyleConstants.FILL_COLOR, "$if(<Highlighted>,<Highlighted_Color>,"
                + " $if(<Aged>, <AgedColor>, $if(<Receded>,<RecededColor>,<Target_Arrow_Color>)))");
        // Fill follows the same priority as the edge line, with the arrow colour for each end used
        // only when the edge is neither highlighted, aged nor receded; for example, an edge that
        // is aged and receded is filled with <AgedColor>.
        style.setProperty(sourceArrow, TSUIStyleConstants.FILL_COLOR, "$if(<Highlighted>,<Highlighted_Color>,"
                + " $if(<Aged>, <AgedColor>, $if(<Receded>,<RecededColor>,<Source_Arrow_Color>)))");

        // set the default target and source arrow colour to same as line
        style.setProperty(group, TSUIStyleConstants.LINE_COLOR, "$if(<Highlighted>,<Highlighted_Color>,"
                + " $if(<Aged>, <AgedColor>, $if(<Receded>,<RecededColor>,<Color>)))");
        // The group's line colour falls back to the edge's <Color> under the same priority, and
        // its width of <Thickness> matches the path's width outside the primary context.
        style.setProperty(group, TSUIStyleConstants.LINE_WIDTH, "<Thickness>");

        return group;
    }

    /**
     * Builds a switch on comparesource whose keys 1 to 6 map to six shape groups; a value with no
     * key, such as the 0 that EdgeUI tests for, matches no child here. Reading the first and third
     * point arguments as x and y, every shape fits the square from -0.5 to 0.5.
     */
    private TSSwitchUIElement getSwitchGroup(
            String comparesource,
            String name) {

        // case 1: standard arrow indicating direction
        TSPolygonUIElement filledTriangle1 = new TSPolygonUIElement(name+"filledTriangle1");
        // Shape 1 is a triangle with corners (-0.5, 0.5), (0.5, 0) and (-0.5, -0.5), its tip at
        // +x.
        filledTriangle1.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0));
        filledTriangle1.getPoints().add(new TSUIElementPoint(+0.5, 0.0, 0.0, 0.0));
        filledTriangle1.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5, 0.0));

        TSGroupUIElement triangle1 = new TSGroupUIElement(name+"triangle1");
        triangle1.addElement(filledTriangle1);

        TSPolygonUIElement filledTriangle2 = new TSPolygonUIElement(name+"filledTriangle2");
        filledTriangle2.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0));
        filledTriangle2.getPoints().add(new TSUIElementPoint(+0.5, 0.0, 0.0, 0.0));
        filledTriangle2.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5, 0.0));
        // Shape 2 traces the outer triangle and then walks back along an inner one: with inset 0.1
        // the extra points are (-0.5, -0.4), (0.4, 0) and (-0.5, 0.4), leaving a thin band between
        // the two outlines.
        double inset = .1d;
        filledTriangle2.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5 + inset, 0.0));
        filledTriangle2.getPoints().add(new TSUIElementPoint(+0.5 - inset, 0.0, 0.0, 0.0));
        filledTriangle2.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5 - inset, 0.0));

        TSGroupUIElement triangle2 = new TSGroupUIElement(name+"triangle2");
        triangle2.addElement(filledTriangle2);

        TSPolygonUIElement filledTriangle3 = new TSPolygonUIElement(name+"filledTriangle3");
        // Shape 3 is a diamond through (-0.5, 0), (0, 0.5), (0.5, 0) and (0, -0.5).
        filledTriangle3.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.0, 0.0));
        filledTriangle3.getPoints().add(new TSUIElementPoint(0.0, 0.0, 0.5, 0.0));
        filledTriangle3.getPoints().add(new TSUIElementPoint(+0.5, 0.0, 0.0, 0.0));
        filledTriangle3.getPoints().add(new TSUIElementPoint(0.0, 0.0, -0.5, 0.0));

        TSGroupUIElement triangle3 = new TSGroupUIElement(name+"triangle3");
        triangle3.addElement(filledTriangle3);

        // Shape 4 is an oval bounded by the corners (-0.5, 0.5) and (0.5, -0.5).
        TSOvalUIElement filledTriangle4 = new TSOvalUIElement("filledTriangle4",
                                                              new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0),
                                                              new TSUIElementPoint(+0.5, 0.0, -0.5, 0.0));

        TSGroupUIElement triangle4 = new TSGroupUIElement("triangle4");
        triangle4.addElement(filledTriangle4);

        // triangle 5
        TSGroupUIElement filledTriangle5 = new TSGroupUIElement(name+"groupTTriangle5");

        // Shape 5 overlaps two triangles: the first has its tip at x 0.2, and the second starts at
        // x -0.2 and reaches 0.5, giving two heads in a row.
        TSPolygonUIElement filledTriangle5_1 = new TSPolygonUIElement(name+"filledTriangle5_1");
        filledTriangle5_1.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0));
        filledTriangle5_1.getPoints().add(new TSUIElementPoint(+0.2, 0.0, 0.0, 0.0));
        filledTriangle5_1.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5, 0.0));
        TSPolygonUIElement filledTriangle5_2 = new TSPolygonUIElement(name+"filledTriangle5_2");
        filledTriangle5_2.getPoints().add(new TSUIElementPoint(-0.2, 0.0, 0.5, 0.0));
        filledTriangle5_2.getPoints().add(new TSUIElementPoint(0.5, 0.0, 0.0, 0.0));
        filledTriangle5_2.getPoints().add(new TSUIElementPoint(-0.2, 0.0, -0.5, 0.0));

        filledTriangle5.addElement(filledTriangle5_1);
        filledTriangle5.addElement(filledTriangle5_2);

        TSGroupUIElement triangle5 = new TSGroupUIElement(name+"triangle5");
        triangle5.addElement(filledTriangle5);

        // triangle 6
        TSPolygonUIElement filledTriangle6 = new TSPolygonUIElement(name+"filledTriangle6");
        filledTriangle6.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0));
        filledTriangle6.getPoints().add(new TSUIElementPoint(+0.5, 0.0, 0.0, 0.0));
        filledTriangle6.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5, 0.0));
        // The fourth point at the centre closes the outline through (0, 0), cutting a notch into
        // the back of the triangle.
        filledTriangle6.getPoints().add(new TSUIElementPoint(0.0, 0.0, 0.0, 0.0));

        TSGroupUIElement triangle6 = new TSGroupUIElement(name+"triangle6");
        triangle6.addElement(filledTriangle6);

        // create a switch element on the given head expression,
        // with the integers as the children keys.
        TSSwitchUIElement arrow = new TSSwitchUIElement(name+"arrows", comparesource);
        // map each head type to its arrow group
        arrow.addChild("1", triangle1);
        // Keys are strings matched against the head attribute's value, so a head of 3 selects the
        // diamond and a head of 6 selects the notched triangle.
        arrow.addChild("2", triangle2);
        arrow.addChild("3", triangle3);
        arrow.addChild("4", triangle4);
        arrow.addChild("5", triangle5);
        arrow.addChild("6", triangle6);

        // Line-width transform is enabled on every leaf shape, including both halves of shape 5.
        filledTriangle1.setLineWidthTransformEnabled(true);
        filledTriangle2.setLineWidthTransformEnabled(true);
        filledTriangle3.setLineWidthTransformEnabled(true);
        filledTriangle4.setLineWidthTransformEnabled(true);
        filledTriangle5_1.setLineWidthTransformEnabled(true);
        filledTriangle5_2.setLineWidthTransformEnabled(true);
        filledTriangle6.setLineWidthTransformEnabled(true);

        return arrow;
    }

}
