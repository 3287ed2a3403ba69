/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.figures;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.standard.NullHandle;
import CH.ifa.draw.standard.RelativeLocator;
import CH.ifa.draw.standard.TextHolder;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * A line of text at a point, in the font and colour of its attributes.
 */
public class TextFigure extends AttributeFigure implements TextHolder
{
	private static final long serialVersionUID = 1L;

	private int fOriginX;

	private int fOriginY;

	private String fText = "";

	private boolean fIsReadOnly;

	public TextFigure()
	{
	}

	public void moveBy(int x, int y)
	{
		willChange();
		basicMoveBy(x, y);
		changed();
	}

	protected void basicMoveBy(int x, int y)
	{
		fOriginX += x;
		fOriginY += y;
	}

	public void basicDisplayBox(Point newOrigin, Point newCorner)
	{
		fOriginX = newOrigin.x;
		fOriginY = newOrigin.y;
	}

	public Rectangle displayBox()
	{
		Dimension2 extent = textExtent();
		return new Rectangle(fOriginX, fOriginY, extent.width, extent.height);
	}

	public Rectangle textDisplayBox()
	{
		return displayBox();
	}

	public boolean readOnly()
	{
		return fIsReadOnly;
	}

	public void setReadOnly(boolean isReadOnly)
	{
		fIsReadOnly = isReadOnly;
	}

	public Font getFont()
	{
		String name = (String) getAttribute("FontName");
		Integer style = (Integer) getAttribute("FontStyle");
		Integer size = (Integer) getAttribute("FontSize");
		return new Font(name == null ? "Helvetica" : name, style == null ? Font.PLAIN : style.intValue(), size == null ? 12 : size.intValue());
	}

	public void setFont(Font newFont)
	{
		willChange();
		setAttribute("FontName", newFont.getName());
		setAttribute("FontStyle", Integer.valueOf(newFont.getStyle()));
		setAttribute("FontSize", Integer.valueOf(newFont.getSize()));
		changed();
	}

	public String getText()
	{
		return fText;
	}

	public void setText(String newText)
	{
		if (newText == null || !newText.equals(fText))
		{
			willChange();
			fText = newText == null ? "" : newText;
			changed();
		}
	}

	public boolean acceptsTyping()
	{
		return !fIsReadOnly;
	}

	public int overlayColumns()
	{
		return Math.max(4, fText.length() + 3);
	}

	/**
	 * Like disconnect below, this does nothing in this stub; in JHotDraw, connect makes the text
	 * follow the given figure as it moves, and disconnect stops that.
	 */
	public void connect(Figure figure)
	{
	}

	public void disconnect(Figure disconnectFigure)
	{
	}

	public Figure getRepresentingFigure()
	{
		return this;
	}

	public void drawBackground(Graphics g)
	{
		Rectangle r = displayBox();
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	public void drawFrame(Graphics g)
	{
		g.setFont(getFont());
		Object color = getAttribute("TextColor");
		g.setColor(color instanceof Color ? (Color) color : Color.black);
		FontMetrics metrics = g.getFontMetrics(getFont());
		g.drawString(fText, fOriginX, fOriginY + metrics.getAscent());
	}

	public void draw(Graphics g)
	{
		Object fill = getAttribute("FillColor");
		if (fill instanceof Color && fill != getDefaultAttribute("FillColor"))
		{
			g.setColor((Color) fill);
			drawBackground(g);
		}
		drawFrame(g);
	}

	private Dimension2 textExtent()
	{
		FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
		return new Dimension2(metrics.stringWidth(fText), metrics.getHeight());
	}

	public Vector handles()
	{
		Vector handles = new Vector();
		handles.addElement(new NullHandle(this, RelativeLocator.northWest()));
		handles.addElement(new NullHandle(this, RelativeLocator.northEast()));
		handles.addElement(new NullHandle(this, RelativeLocator.southEast()));
		handles.addElement(new NullHandle(this, RelativeLocator.southWest()));
		return handles;
	}

	/** A width and a height. */
	private static final class Dimension2
	{
		final int width;

		final int height;

		Dimension2(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}
}
