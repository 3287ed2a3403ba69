/*
 * Stand-in for Tom Sawyer Visualization's TSTransformationUIElement (com.tomsawyer, not served by any registry): an element that paints its child through an affine transform of the owner's bounds.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.element;

import java.awt.geom.AffineTransform;

import com.tomsawyer.graphicaldrawing.ui.composite.TSUIData;

public class TSTransformationUIElement extends TSChildUIElement
{
	private final AffineTransform transform;

	public TSTransformationUIElement(String name, AffineTransform transform)
	{
		super(name);
		this.transform = transform;
	}

	public AffineTransform getTransform()
	{
		return transform;
	}

	/** A transform that maps everything to one point (determinant 0) paints nothing. */
	public void draw(TSUIData data)
	{
		if (transform.getDeterminant() == 0)
		{
			return;
		}
		AffineTransform t = new AffineTransform();
		t.translate(data.getBounds().getCenterX(), data.getBounds().getCenterY());
		t.concatenate(transform);
		t.translate(-data.getBounds().getCenterX(), -data.getBounds().getCenterY());
		super.draw(data.withWorldTransform(t, data.getBounds()));
	}
}
