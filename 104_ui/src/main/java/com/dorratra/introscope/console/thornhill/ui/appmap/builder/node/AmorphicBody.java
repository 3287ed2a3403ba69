/*
 * Builds the body of a graph node's drawing as a tree of Tom Sawyer composite UI elements, with
 * one variant for each shape name. getElementTree makes a switch keyed on the "$shapeName()"
 * expression and fills each case by calling getDefaultBodyElement. That method lays down the shape
 * outline and derives a shadow and a gloss overlay from the same outline. It then adds editable
 * label text, alert icons and a receded veil. Most style values are expression strings whose
 * angle-bracket names and $-functions are evaluated later from the node's attributes, so the tree
 * works as a template for many nodes rather than a drawing of one.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSClippingUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSMouseDoublePressedActionUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSOvalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSPolygonUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSRectangularUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSSwitchUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTextUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

import java.util.Iterator;
import java.util.List;

/**
 * Implements SubUIBuilder and keeps no per-node state; the only fields are the shadow offsets read
 * while points are built.
 */
public class AmorphicBody implements SubUIBuilder {

	/**
	 * Constant X offset in absolute units added to every shadow point, so the shadow's
	 * displacement stays the same at any node size.
	 */
	public static final double sSHADOW_X = 6.0;
	/**
	 * Constant Y offset for shadow points, the negative of sSHADOW_X and so -6.0. With
	 * upTriangle's apex at proportional Y +0.5, the shadow moves 6 units in X and 6 units away
	 * from that apex side.
	 */
	public double sSHADOW_Y = -1 * sSHADOW_X;

	@Override
	public void setAttributes(TSEObject object) {
	}

	/**
	 * Returns one switch element whose case keys match names that getDefaultBodyElement accepts;
	 * at draw time the value of $shapeName() picks which body subtree is shown. Each case gets its
	 * own freshly built subtree, so no element instance is shared between cases.
	 */
	@Override
	public TSUIElement getElementTree(TSUIStyle uiStyle) {
		TSSwitchUIElement lSwitchElement = new TSSwitchUIElement("shapeSwitch", "$shapeName()");

		// Each key must equal the string passed to the builder beside it. A name the builder does
		// not recognise throws IllegalArgumentException while this tree is being built, not later
		// at draw time.
		lSwitchElement.addChild("rectangle", getDefaultBodyElement("rectangle", uiStyle));
		lSwitchElement.addChild("ellipse", getDefaultBodyElement("ellipse", uiStyle));
		lSwitchElement.addChild("diamond", getDefaultBodyElement("diamond", uiStyle));
		lSwitchElement.addChild("parallelogram", getDefaultBodyElement("parallelogram", uiStyle));
		lSwitchElement.addChild("downTriangle", getDefaultBodyElement("downTriangle", uiStyle));
		lSwitchElement.addChild("leftTriangle", getDefaultBodyElement("leftTriangle", uiStyle));
		lSwitchElement.addChild("rightTriangle", getDefaultBodyElement("rightTriangle", uiStyle));
		lSwitchElement.addChild("upTriangle", getDefaultBodyElement("upTriangle", uiStyle));
		lSwitchElement.addChild("octagon", getDefaultBodyElement("octagon", uiStyle));
		lSwitchElement.addChild("hexagon1", getDefaultBodyElement("hexagon1", uiStyle));
		lSwitchElement.addChild("hexagon2", getDefaultBodyElement("hexagon2", uiStyle));
		lSwitchElement.addChild("pentagon", getDefaultBodyElement("pentagon", uiStyle));
		lSwitchElement.addChild("roundRectangle", getDefaultBodyElement("roundRectangle", uiStyle));

		return lSwitchElement;
	}

	/**
	 * Appends to shadowPoints one new point for each entry of points, in the same order. Both
	 * proportional parts are kept and the constant parts are shifted by sSHADOW_X and sSHADOW_Y;
	 * for example, the diamond's vertex (0, 0, 0.5, 0) becomes (0, 6.0, 0.5, -6.0). Entries must
	 * be TSUIElementPoint or the cast throws ClassCastException. An empty list adds nothing, and
	 * entries already in shadowPoints are kept.
	 */
	private void buildShadowPoints(List points, List shadowPoints) {
		Iterator iterator = points.iterator();
		while (iterator.hasNext()) {
			TSUIElementPoint lPoint = (TSUIElementPoint) iterator.next();
			shadowPoints.add(new TSUIElementPoint(lPoint.getProportionalX(), lPoint.getConstantX() + sSHADOW_X, lPoint.getProportionalY(), lPoint
					.getConstantY() + sSHADOW_Y));
		}
	}

	/**
	 * Appends an unshifted copy of each point to clipPoints, so the gloss polygon has the shape's
	 * outline but its own point objects rather than the shape's.
	 */
	private void buildGlossPoints(List points, List clipPoints) {
		Iterator iterator = points.iterator();
		while (iterator.hasNext()) {
			TSUIElementPoint lPoint = (TSUIElementPoint) iterator.next();
			clipPoints.add(new TSUIElementPoint(lPoint.getProportionalX(), lPoint.getConstantX(), lPoint.getProportionalY(), lPoint.getConstantY()));
		}

	}

	/**
	 * Builds the full body subtree for one shape name, matched case-insensitively; any other name
	 * throws IllegalArgumentException, and a null name throws NullPointerException at the first
	 * equalsIgnoreCase call. The matching branch sets the outline and label box, and for rectangle
	 * and ellipse also the shadow and gloss. The shared code after the branches adds shadow and
	 * gloss for polygons, then styles everything and assembles it into one group.
	 */
	private TSUIElement getDefaultBodyElement(String shapeName, TSUIStyle uiStyle) {

		TSGroupUIElement rBodyGroupElement = new TSGroupUIElement();
		// Every variant's group gets this same name, so only the switch case tells the variants
		// apart.
		rBodyGroupElement.setName("collapsedBody");
		uiStyle.setProperty(rBodyGroupElement, TSUIStyleConstants.ANTI_ALIASING_ENABLED, true);

		// These stay null until a branch sets them. For polygon shapes, shadowElement and
		// glossElement are filled only after the branch chain.
		TSUIElement shapeElement = null;
		TSUIElement shadowElement = null;
		TSUIElement glossElement = null;
		TSTextUIElement textElement = null;

		// every shape element gets the same known name - "modifiableShape" -
		// so that it can be found and modified.

		if (shapeName.equalsIgnoreCase("rectangle")) {
			// TSUIElementPoint arguments are proportional X, constant X, proportional Y, constant
			// Y, the order in which buildShadowPoints reads them back. Proportional values of -0.5
			// and 0.5 reach the node's bounds, so these two corners fill them.
			shapeElement = new TSRectangularUIElement("modifiableShape", new TSUIElementPoint(-0.5, 0, 0.5, 0),
					new TSUIElementPoint(0.5, 0, -0.5, 0));
			((TSRectangularUIElement) shapeElement).setLineWidthTransformEnabled(true);

			// shadow

			shadowElement = new TSRectangularUIElement("shadow", new TSUIElementPoint(-0.5, sSHADOW_X, 0.5, sSHADOW_Y),
					new TSUIElementPoint(0.5, sSHADOW_X, -0.5, sSHADOW_Y));
			((TSRectangularUIElement) shadowElement).setLineWidthTransformEnabled(true);

			// gloss

			glossElement = new TSRectangularUIElement("gloss", new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(0.5, 0, -0.5, 0));
			((TSRectangularUIElement) glossElement).setLineWidthTransformEnabled(true);

			// text

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.45, 0, 0.45, 0), new TSUIElementPoint(0.45, 0, -0.45, 0));

		} else if (shapeName.equalsIgnoreCase("ellipse")) {
			// The oval fits the same full-bounds box. Its label box uses 0.3535, about 0.5 divided
			// by the square root of 2, which puts the box corners on the ellipse at 45 degrees so
			// the text stays inside the curve.
			shapeElement = new TSOvalUIElement("modifiableShape", new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(0.5, 0, -0.5, 0));
			((TSOvalUIElement) shapeElement).setLineWidthTransformEnabled(true);
			// shadow

			shadowElement = new TSOvalUIElement("shadow", new TSUIElementPoint(-0.5, sSHADOW_X, 0.5, sSHADOW_Y), new TSUIElementPoint(0.5, sSHADOW_X,
					-0.5, sSHADOW_Y));
			((TSOvalUIElement) shadowElement).setLineWidthTransformEnabled(true);

			// gloss

			glossElement = new TSOvalUIElement("gloss", new TSUIElementPoint(-0.5, 0, 0.5, 0), new TSUIElementPoint(0.5, 0, -0.5, 0));
			((TSOvalUIElement) glossElement).setLineWidthTransformEnabled(true);

			// text

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.3535, 0, 0.3535, 0), new TSUIElementPoint(0.3535, 0, -0.3535, 0));

		} else if (shapeName.equalsIgnoreCase("diamond")) {
			// Polygon branches only set vertices here. The shadow and gloss copies are taken from
			// these points after the branch chain, so every vertex must be added within the
			// branch.
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// The diamond's vertices are the midpoints of the four bound edges. The ±0.25 label
			// box is the largest axis-aligned square inside it, because its corner (0.25, 0.25)
			// lies on the edge where |x| + |y| = 0.5.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.25, 0, 0.25, 0), new TSUIElementPoint(0.25, 0, -0.25, 0));

		} else if (shapeName.equalsIgnoreCase("upTriangle")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// The apex is at proportional Y +0.5 and the base lies along -0.5. The label box runs
			// in Y from -0.5 to -0.1, and at Y = -0.1 the triangle's half-width is (−0.1 + 0.5) /
			// 2 subtracted from 0.5, which is exactly 0.3, so the box's inner corners touch the
			// sides.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.3, 0, -0.5, 0), new TSUIElementPoint(0.3, 0, -0.1, 0));

		} else if (shapeName.equalsIgnoreCase("downTriangle")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// Mirrors upTriangle, with the base along +0.5 and the apex at -0.5; the label box
			// runs from 0.1 to 0.5 in Y with the same ±0.3 width.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.3, 0, 0.1, 0), new TSUIElementPoint(0.3, 0, 0.5, 0));

		} else if (shapeName.equalsIgnoreCase("leftTriangle")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// The apex is at the middle of the left edge and the base lies on the right edge; the
			// label box uses the same triangle geometry turned, spanning X 0.1 to 0.5 and Y ±0.3.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(0.1, 0, -0.3, 0), new TSUIElementPoint(0.5, 0, 0.3, 0));

		} else if (shapeName.equalsIgnoreCase("rightTriangle")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// The apex is at the middle of the right edge and the base lies on the left, so the
			// label box spans X -0.5 to -0.1.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.5, 0, -0.3, 0), new TSUIElementPoint(-0.1, 0, 0.3, 0));

		} else if (shapeName.equalsIgnoreCase("parallelogram")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// One horizontal edge runs from -0.16667 to 0.5 and the other from -0.5 to 0.16667.
			// Each edge therefore spans about two thirds of the width, and each slanted side
			// shifts by one third.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.16667, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.16667, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.25, 0, -0.375, 0), new TSUIElementPoint(0.25, 0, 0.35, 0));

		} else if (shapeName.equalsIgnoreCase("star")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// Ten vertices starting at the point (0, 0.5) and turning toward positive X,
			// alternating between outer tips and inner notches.
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.11799, 0, 0.11817, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.11817, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.19096, 0, -0.11797, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.30902, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, -0.26298, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.30002, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.19006, 0, -0.11797, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.11817, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.11799, 0, 0.11817, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.15, 0, -0.15, 0), new TSUIElementPoint(0.15, 0, 0.15, 0));

		} else if (shapeName.equalsIgnoreCase("roundRectangle")) {
			// approximated by a polygon with rounded corner points
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// A 24-point polygon with straight edges between ±0.4 and four extra points at each
			// corner stepping through the 0.1 margin. The corner rounding is therefore a tenth of
			// the width and height, and it stretches with the node's aspect ratio.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, -0.4, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.4, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.495, 0, 0.43, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.48, 0, 0.46, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.46, 0, 0.48, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.43, 0, 0.495, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.4, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.4, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.43, 0, 0.495, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.46, 0, 0.48, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.48, 0, 0.46, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.495, 0, 0.43, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.4, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, -0.4, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.495, 0, -0.43, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.48, 0, -0.46, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.46, 0, -0.48, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.43, 0, -0.495, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.4, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.4, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.43, 0, -0.495, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.46, 0, -0.48, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.48, 0, -0.46, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.495, 0, -0.43, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.45, 0, -0.45, 0), new TSUIElementPoint(0.45, 0, 0.45, 0));

		} else if (shapeName.equalsIgnoreCase("pentagon")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.11817, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.30902, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.30902, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.11817, 0));

			lpolyElement.setLineWidthTransformEnabled(true);
			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.35, 0, -0.3, 0), new TSUIElementPoint(0.35, 0, 0.4, 0));

		} else if (shapeName.equalsIgnoreCase("hexagon1")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;
			// Has vertices at the midpoints of the left and right edges, with flat edges along Y
			// ±0.5 between X ±0.25.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.25, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.25, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.25, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.25, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);
			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.35, 0, -0.35, 0), new TSUIElementPoint(0.35, 0, 0.35, 0));

		} else if (shapeName.equalsIgnoreCase("hexagon2")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;
			// The same hexagon turned a quarter, with vertices at the midpoints of the Y edges and
			// straight sides along X ±0.5 between Y ±0.25.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, -0.25, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.25, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.25, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, -0.25, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);
			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.4, 0, -0.35, 0), new TSUIElementPoint(0.4, 0, 0.35, 0));

		} else if (shapeName.equalsIgnoreCase("octagon")) {
			shapeElement = new TSPolygonUIElement("modifiableShape");

			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// All eight vertices lie on the bounds, and each corner is cut back by 0.5 − 0.20201 ≈
			// 0.298 of the node's size along both edges.
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, -0.20201, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.20201, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.20201, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.20201, 0, 0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.20201, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.5, 0, -0.20201, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(0.20201, 0, -0.5, 0));
			lpolyElement.getPoints().add(new TSUIElementPoint(-0.20201, 0, -0.5, 0));

			lpolyElement.setLineWidthTransformEnabled(true);

			textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-0.4, 0, -0.3, 0), new TSUIElementPoint(0.4, 0, 0.3, 0));

		} else {
			throw new IllegalArgumentException("Unkown shape name");
		}
		// Only polygon outlines reach this point with a null shadow and gloss. TSOvalUIElement is
		// a TSRectangularUIElement, as the assignment to lRecededElement shows, so rectangle and
		// ellipse fail this test and keep the elements built in their branches.
		if (shapeElement instanceof TSPolygonUIElement) {
			TSPolygonUIElement lpolyElement = (TSPolygonUIElement) shapeElement;

			// shadow
			shadowElement = new TSPolygonUIElement("shadow");
			// Shadow vertices are copied from the finished outline; for example, the diamond's
			// vertex (-0.5, 0, 0, 0) gives the shadow (-0.5, 6.0, 0, -6.0).
			buildShadowPoints(lpolyElement.getPoints(), ((TSPolygonUIElement) shadowElement).getPoints());
			((TSPolygonUIElement) shadowElement).setLineWidthTransformEnabled(true);

			// gloss
			glossElement = new TSPolygonUIElement("gloss");
			buildGlossPoints(lpolyElement.getPoints(), ((TSPolygonUIElement) glossElement).getPoints());
			((TSPolygonUIElement) glossElement).setLineWidthTransformEnabled(true);
		}

		// The label font switches between two style entries depending on $isExpanded(), so
		// expanded and collapsed nodes can use different fonts from the same tree.
		uiStyle.setProperty(textElement, TSUIStyleConstants.TEXT_FONT, "$if($isExpanded(), <Expanded_Text_Font>, <Text_Font>)");
		uiStyle.setProperty(textElement, TSUIStyleConstants.TEXT_COLOR, "<Text_Color>");
		uiStyle.setProperty(textElement, TSUIStyleConstants.TEXT_TRUNCATION_ENABLED, "<Text_Truncation_Enabled>");

		// Wraps the wrapped text so that a mouse double press on it runs the "editText" action.
		// The action element, not the bare text, is what goes into the tree.
		TSMouseDoublePressedActionUIElement lTextEditActionElement = new TSMouseDoublePressedActionUIElement("editTextAction", "editText");
		lTextEditActionElement.setChild(textElement);

		// While the node is drawn selected and <CEIndicatorSelected> is false, the body fills with
		// <SelectionColor>. Otherwise it fills with <Background_Color> plus a fourth component of
		// 255, the same four-number form the gloss uses in "255 255 255 85".
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.FILL_COLOR,
				("$if($and($drawSelected(),$not(<CEIndicatorSelected>)),<SelectionColor>, <Background_Color> 255)"));
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.FILL_GRADIENT_ENABLED, "<Gradient_Color_Enabled>");
		// Both gradient ends follow the fill's selection rule. When <Aged> is true, each end falls
		// back to <Background_Color>, so an aged node's gradient shows one flat color even with
		// gradients enabled.
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.GRADIENT_COLOR1,
				"$if($and($drawSelected(),$not(<CEIndicatorSelected>)), <SelectionColor>, $if(<Aged>, <Background_Color>, <Gradient_Start_Color>) 255)");
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.GRADIENT_COLOR2,
				"$if($and($drawSelected(),$not(<CEIndicatorSelected>)), <SelectionColor>, $if(<Aged>, <Background_Color>, <Gradient_Finish_Color>) 255)");
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.GRADIENT_DIRECTION, "<Gradient_Direction>");
		// When <IsInteractionEnabled> is false, the border takes <Background_Color> with a fourth
		// component of 0. Otherwise it uses the highlighted color while selected and
		// <Border_Color> when not, each with 255. Unlike the fill, this selection test ignores
		// <CEIndicatorSelected>.
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.LINE_COLOR,
				"$if(<IsInteractionEnabled>, $if($drawSelected(),<Highlighted_Border_Color>, <Border_Color>) 255, <Background_Color> 0)");
		// A false <Show_Border> sets the width to zero instead of removing the element, so the
		// outline element stays in the tree either way.
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.LINE_WIDTH, "$if(<Show_Border>, <Border_Width>, 0)");
		uiStyle.setProperty(shapeElement, TSUIStyleConstants.LINE_STYLE, "<Border_Style>");

		// The shadow is drawn only when <Show_Shadow> is true, and it has a zero-width line with
		// only a <Shadow_Color> fill.
		TSConditionalUIElement lShadowElementCondition = new TSConditionalUIElement("shadowEnabled", "<Show_Shadow>");
		uiStyle.setProperty(shadowElement, TSUIStyleConstants.FILL_COLOR, "<Shadow_Color>");
		uiStyle.setProperty(shadowElement, TSUIStyleConstants.LINE_WIDTH, new Integer(0));
		lShadowElementCondition.setIfElement(shadowElement);

		// The unwrapped label copies the wrapped one and then gets its own name and wrapping
		// turned off.
		TSTextUIElement lUnwrappedTextElement = (TSTextUIElement) textElement.clone();

		lUnwrappedTextElement.setName("unwrappedText");
		uiStyle.setProperty(lUnwrappedTextElement, TSUIStyleConstants.TEXT_WRAP_ENABLED, false);

		TSMouseDoublePressedActionUIElement lUnwrappedTextEditActionElement = new TSMouseDoublePressedActionUIElement("unwrappedTextEditActionElement",
				"editText");
		lUnwrappedTextEditActionElement.setChild(lUnwrappedTextElement);

		// When $resizability() equals 1 the unwrapped text is shown; any other value, including 0,
		// shows the wrapped text. Both variants edit through the same "editText" action.
		TSConditionalUIElement lResizabilityCondition = new TSConditionalUIElement("resizability", "$numberEquals(1, $resizability())");

		lResizabilityCondition.setIfElement(lUnwrappedTextEditActionElement);
		lResizabilityCondition.setElseElement(lTextEditActionElement);

		// The gloss appears only when <Glossy_Background> is true. It is the shape's outline
		// filled in translucent white and cut to the clip polygon built below.
		TSConditionalUIElement lGlossElementCondition = new TSConditionalUIElement("ifGlossy", "<Glossy_Background>");
		TSClippingUIElement lClipElement = new TSClippingUIElement("clip");

		// The clip polygon covers the half of the bounds with positive proportional Y, down to the
		// middle line. Its edge dips to a point 4 constant units past the center (proportional 0,
		// 0, constant Y -4), and any part of the gloss outside this region is not drawn.
		lClipElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0.5, 0));
		lClipElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0.5, 0));
		lClipElement.getPoints().add(new TSUIElementPoint(0.5, 0, 0, 0));
		lClipElement.getPoints().add(new TSUIElementPoint(0, 0, 0, -4));
		lClipElement.getPoints().add(new TSUIElementPoint(-0.5, 0, 0, 0));

		// The gloss has a zero-width, fully transparent line and a white fill whose fourth
		// component is 85 of 255, one third.
		uiStyle.setProperty(glossElement, TSUIStyleConstants.LINE_COLOR, "255 255 255 0");
		uiStyle.setProperty(glossElement, TSUIStyleConstants.LINE_WIDTH, new Integer(0));
		uiStyle.setProperty(glossElement, TSUIStyleConstants.FILL_COLOR, "255 255 255 85");
		lClipElement.setChild(glossElement);

		lGlossElementCondition.setIfElement(lClipElement);

		TSImageUIElement lDownAlertElement = null;
		TSImageUIElement lGrayAlertElement = null;
		TSImageUIElement lGreenAlertElement = null;
		TSImageUIElement lYellowAlertElement = null;
		TSImageUIElement lRedAlertElement = null;

		// The gray icon spans constant X 5 to 17 from the left edge (proportional -0.5) and
		// constant Y 6 to -6 around the middle, a 12 by 12 box. The other four icons use X 5 to 19
		// and Y 6 to -8, a 14 by 14 box starting from the same corner.
		lGrayAlertElement = new TSImageUIElement("grayAlert", new TSUIElementPoint(-0.500000, 5.000000, 0.000000, 6.000000), new TSUIElementPoint(-0.500000,
				17.000000, 0.000000, -6.000000));

		lDownAlertElement = new TSImageUIElement("downAlert", new TSUIElementPoint(-0.500000, 5.000000, 0.000000, 6.000000), new TSUIElementPoint(-0.500000,
				19.000000, 0.000000, -8.000000));
		lGreenAlertElement = new TSImageUIElement("greenAlert", new TSUIElementPoint(-0.500000, 5.000000, 0.000000, 6.000000), new TSUIElementPoint(-0.500000,
				19.000000, 0.000000, -8.000000));
		lYellowAlertElement = new TSImageUIElement("yellowAlert", new TSUIElementPoint(-0.500000, 5.000000, 0.000000, 6.000000), new TSUIElementPoint(-0.500000,
				19.000000, 0.000000, -8.000000));
		lRedAlertElement = new TSImageUIElement("redAlert", new TSUIElementPoint(-0.500000, 5.000000, 0.000000, 6.000000), new TSUIElementPoint(-0.500000,
				19.000000, 0.000000, -8.000000));

		// Each icon takes its image path from its own style entry, while all of them share the
		// smoothing and tight-fit settings.
		uiStyle.setProperty(lGrayAlertElement, TSUIStyleConstants.IMAGE, "<Gray_Alert_Image_Path>");
		uiStyle.setProperty(lGrayAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
		uiStyle.setProperty(lGrayAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

		uiStyle.setProperty(lDownAlertElement, TSUIStyleConstants.IMAGE, "<Down_Alert_Image_Path>");
		uiStyle.setProperty(lDownAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
		uiStyle.setProperty(lDownAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

		uiStyle.setProperty(lYellowAlertElement, TSUIStyleConstants.IMAGE, "<Yellow_Alert_Image_Path>");
		uiStyle.setProperty(lYellowAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
		uiStyle.setProperty(lYellowAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

		uiStyle.setProperty(lRedAlertElement, TSUIStyleConstants.IMAGE, "<Red_Alert_Image_Path>");
		uiStyle.setProperty(lRedAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
		uiStyle.setProperty(lRedAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

		uiStyle.setProperty(lGreenAlertElement, TSUIStyleConstants.IMAGE, "<Green_Alert_Image_Path>");
		uiStyle.setProperty(lGreenAlertElement, TSUIStyleConstants.INTERPOLATION_ENABLED, "<Image_Smoothing>");
		uiStyle.setProperty(lGreenAlertElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, "<Tight_Fit_Image_Percent>");

		// The icons form one if/else chain, shown only when <IsInteractionEnabled> is true, that
		// tests gray (0), green (1), yellow (2), red (3) and then down (below 0) in that order.
		// For example, an <AlertLevel> of 2 fails the gray and green tests and shows yellow. A
		// level of 4 shows no icon, because the last condition has no else element.
		TSConditionalUIElement lAlertsPermittedCondition = new TSConditionalUIElement("alertsPermittedCondition", "<IsInteractionEnabled>");
		TSConditionalUIElement lGrayAlertCondition = new TSConditionalUIElement("grayAlertCondition", "$numberEquals(0, <AlertLevel>)");
		TSConditionalUIElement lDownAlertCondition = new TSConditionalUIElement("downAlertCondition", "$numberLessThan(<AlertLevel>, 0)");
		TSConditionalUIElement lGreenAlertCondition = new TSConditionalUIElement("greenAlertCondition", "$numberEquals(1, <AlertLevel>)");
		TSConditionalUIElement lYellowAlertCondition = new TSConditionalUIElement("yellowAlertCondition", "$numberEquals(2, <AlertLevel>)");
		TSConditionalUIElement lRedAlertCondition = new TSConditionalUIElement("redAlertCondition", "$numberEquals(3, <AlertLevel>)");

		lAlertsPermittedCondition.setIfElement(lGrayAlertCondition);

		lGrayAlertCondition.setIfElement(lGrayAlertElement);
		lGrayAlertCondition.setElseElement(lGreenAlertCondition);
		lGreenAlertCondition.setIfElement(lGreenAlertElement);
		lGreenAlertCondition.setElseElement(lYellowAlertCondition);
		lYellowAlertCondition.setIfElement(lYellowAlertElement);
		lYellowAlertCondition.setElseElement(lRedAlertCondition);
		lRedAlertCondition.setIfElement(lRedAlertElement);
		lRedAlertCondition.setElseElement(lDownAlertCondition);
		lDownAlertCondition.setIfElement(lDownAlertElement);

		TSRectangularUIElement lRecededElement = null;

		// The receded veil is an oval reaching proportional ±0.5 widened by 1 constant unit on
		// every side, so it extends just past the body's bounds.
		lRecededElement = new TSOvalUIElement("receded", new TSUIElementPoint(-0.5, -1, 0.5, 1), new TSUIElementPoint(0.5, 1, -0.5, -1));
		uiStyle.setProperty(lRecededElement, TSUIStyleConstants.LINE_WIDTH, "0");
		// The veil is white with its fourth component taken from <RecedeFilterIntensity>, so that
		// value sets how strongly the body is washed out when <Receded> is true.
		uiStyle.setProperty(lRecededElement, TSUIStyleConstants.FILL_COLOR, "255 255 255 <RecedeFilterIntensity>");
		lRecededElement.setLineWidthTransformEnabled(true);

		TSConditionalUIElement lRecededCondition = new TSConditionalUIElement("isReceded", "<Receded>");

		lRecededCondition.setIfElement(lRecededElement);

		// The add order sets the layering: the shadow first so the shape covers it, then the
		// shape, gloss, label and alert icon, and last the receded veil over everything.
		rBodyGroupElement.addElement(lShadowElementCondition);
		rBodyGroupElement.addElement(shapeElement);
		rBodyGroupElement.addElement(lGlossElementCondition);
		rBodyGroupElement.addElement(lResizabilityCondition);
		rBodyGroupElement.addElement(lAlertsPermittedCondition);
		rBodyGroupElement.addElement(lRecededCondition);

		// A new group is built on every call and nothing is cached, so two calls with the same
		// name return separate trees.
		return rBodyGroupElement;
	}

}
