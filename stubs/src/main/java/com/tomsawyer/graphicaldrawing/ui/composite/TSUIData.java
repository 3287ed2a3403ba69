/*
 * Stand-in for Tom Sawyer Visualization's TSUIData (com.tomsawyer, not served by any registry): what a UI element paints for: its owner, the view, its bounds and style.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.List;

import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.TSTransform;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;

public class TSUIData
{
	private final TSEObject owner;
	private final Graphics2D graphics;
	private final TSTransform transform;
	private final TSConstRect bounds;
	private final List<TSConstPoint> path;
	private final TSUIStyle style;
	private List<TSUIElement> ancestors = new java.util.ArrayList<TSUIElement>();
	private AffineTransform worldTransform = new AffineTransform();
	/** the owner's width at which the texts drawn so far show whole **/
	private double[] neededWidth = { 0 };

	public TSUIData(TSEObject owner, Graphics2D graphics, TSTransform transform, TSConstRect bounds,
		List<TSConstPoint> path, TSUIStyle style)
	{
		this.owner = owner;
		this.graphics = graphics;
		this.transform = transform;
		this.bounds = bounds;
		this.path = path;
		this.style = style;
	}

	/** The same, for other bounds (a part of the owner's). */
	public TSUIData withBounds(TSConstRect newBounds)
	{
		TSUIData d = new TSUIData(owner, graphics, transform, newBounds, path, style);
		d.ancestors = ancestors;
		d.worldTransform = worldTransform;
		d.neededWidth = neededWidth;
		return d;
	}

	/** The same, for a child of the given element: the child inherits the element's style properties. */
	public TSUIData enter(TSUIElement parent)
	{
		TSUIData d = withBounds(bounds);
		d.ancestors = new java.util.ArrayList<TSUIElement>(ancestors);
		d.ancestors.add(parent);
		return d;
	}

	/** The same, with a world-to-world transform (rotation of arrows) applied before the view's. */
	public TSUIData withWorldTransform(AffineTransform t, TSConstRect newBounds)
	{
		TSUIData d = withBounds(newBounds);
		d.worldTransform = new AffineTransform(worldTransform);
		d.worldTransform.concatenate(t);
		return d;
	}

	/** Notes that the owner needs the width for a text to show whole. */
	public void needWidth(double width)
	{
		neededWidth[0] = Math.max(neededWidth[0], width);
	}

	public double getNeededWidth()
	{
		return neededWidth[0];
	}

	public TSEObject getOwner()
	{
		return owner;
	}

	public Graphics2D getGraphics()
	{
		return graphics;
	}

	public TSTransform getTransform()
	{
		return transform;
	}

	public TSConstRect getBounds()
	{
		return bounds;
	}

	public List<TSConstPoint> getPath()
	{
		return path;
	}

	/** The element's style property, its expression evaluated for the owner. */
	public Object property(TSUIElement element, String name)
	{
		Object value = style != null ? style.getProperty(element, name) : null;
		for (int i = ancestors.size() - 1; value == null && style != null && i >= 0; i--)
		{
			value = style.getProperty(ancestors.get(i), name);
		}
		return value instanceof String ? TSUIExpression.evaluate((String) value, owner, transform) : value;
	}

	public Color color(TSUIElement element, String name, Color fallback)
	{
		Object v = property(element, name);
		if (v instanceof TSEColor)
		{
			return ((TSEColor) v).getColor();
		}
		if (v instanceof Color)
		{
			return (Color) v;
		}
		if (v instanceof String && !((String) v).trim().isEmpty())
		{
			try
			{
				return TSEColor.parse((String) v);
			}
			catch (RuntimeException e)
			{
				return fallback;
			}
		}
		return fallback;
	}

	public double number(TSUIElement element, String name, double fallback)
	{
		return TSUIExpression.toNumber(property(element, name), fallback);
	}

	public boolean bool(TSUIElement element, String name, boolean fallback)
	{
		Object v = property(element, name);
		return v == null ? fallback : TSUIExpression.toBoolean(v);
	}

	public java.awt.Font font(TSUIElement element, String name)
	{
		Object v = property(element, name);
		java.awt.Font font = v instanceof TSEFont ? ((TSEFont) v).getFont()
			: v instanceof String && !((String) v).isEmpty() ? java.awt.Font.decode((String) v) : new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);
		return font.deriveFont((float) Math.max(1, font.getSize2D() * transform.getScaleX()));
	}

	public java.awt.Image image(TSUIElement element, String name)
	{
		Object v = property(element, name);
		if (v instanceof TSEImage)
		{
			return ((TSEImage) v).getImage();
		}
		if (v instanceof java.awt.Image)
		{
			return (java.awt.Image) v;
		}
		return null;
	}

	/** The world shape in device coordinates. */
	public Shape toDevice(Shape world)
	{
		AffineTransform t = transform.toAffineTransform();
		t.concatenate(worldTransform);
		return t.createTransformedShape(world);
	}

	/** Sets anti-aliasing, line width and style for drawing the element's outline. */
	public void prepare(TSUIElement element)
	{
		boolean aa = bool(element, TSUIStyleConstants.ANTI_ALIASING_ENABLED, false);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		float width = (float) number(element, TSUIStyleConstants.LINE_WIDTH, 1);
		if (element.isLineWidthTransformEnabled())
		{
			width *= (float) transform.getScaleX();
		}
		int lineStyle = (int) number(element, TSUIStyleConstants.LINE_STYLE, 0);
		graphics.setStroke(lineStyle == 0 ? new BasicStroke(Math.max(width, 0.5f))
			: new BasicStroke(Math.max(width, 0.5f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f));
	}
}
