/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.standard.AbstractFigure;

import java.awt.Color;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

/**
 * A figure with named attributes (FillColor, FrameColor, TextColor, ArrowMode, FontName, FontSize,
 * FontStyle ...): those not set on the figure have the program-wide defaults. It draws its
 * background in the fill colour and its frame in the frame colour.
 */
public abstract class AttributeFigure extends AbstractFigure
{
	private static final long serialVersionUID = 1L;

	private static final Map<String, Object> sDefaultAttributes = new HashMap<String, Object>();

	static
	{
		sDefaultAttributes.put("FrameColor", Color.black);
		sDefaultAttributes.put("FillColor", new Color(0x70DB93));
		sDefaultAttributes.put("TextColor", Color.black);
		sDefaultAttributes.put("ArrowMode", Integer.valueOf(0));
		sDefaultAttributes.put("FontName", "Helvetica");
		sDefaultAttributes.put("FontSize", Integer.valueOf(12));
		sDefaultAttributes.put("FontStyle", Integer.valueOf(java.awt.Font.PLAIN));
	}

	private HashMap<String, Object> fAttributes;

	public AttributeFigure()
	{
	}

	public void draw(Graphics g)
	{
		Color fill = getFillColor();
		if (!isTransparent(fill))
		{
			g.setColor(fill);
			drawBackground(g);
		}
		Color frame = getFrameColor();
		if (!isTransparent(frame))
		{
			g.setColor(frame);
			drawFrame(g);
		}
	}

	private static boolean isTransparent(Color c)
	{
		return c == null || "none".equals(c.toString()) || c.getAlpha() == 0;
	}

	protected void drawBackground(Graphics g)
	{
	}

	protected void drawFrame(Graphics g)
	{
	}

	public Color getFillColor()
	{
		return (Color) getAttribute("FillColor");
	}

	public Color getFrameColor()
	{
		return (Color) getAttribute("FrameColor");
	}

	public static Object getDefaultAttribute(String name)
	{
		return sDefaultAttributes.get(name);
	}

	public static Object setDefaultAttribute(String name, Object value)
	{
		return sDefaultAttributes.put(name, value);
	}

	public Object getAttribute(String name)
	{
		if (fAttributes != null && fAttributes.containsKey(name))
		{
			return fAttributes.get(name);
		}
		return getDefaultAttribute(name);
	}

	public void setAttribute(String name, Object value)
	{
		if (fAttributes == null)
		{
			fAttributes = new HashMap<String, Object>();
		}
		fAttributes.put(name, value);
		changed();
	}

	public Object clone()
	{
		AttributeFigure copy = (AttributeFigure) super.clone();
		if (fAttributes != null)
		{
			copy.fAttributes = new HashMap<String, Object>(fAttributes);
		}
		return copy;
	}
}
