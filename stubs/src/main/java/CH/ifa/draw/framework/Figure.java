/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

/**
 * A graphic element of a drawing: it has a display box, draws itself, offers handles to change it,
 * holds named attributes and tells its listeners of its changes.
 */
public interface Figure extends Cloneable, Serializable
{
	public void moveBy(int dx, int dy);

	public void basicDisplayBox(Point origin, Point corner);

	public void displayBox(Point origin, Point corner);

	public void displayBox(Rectangle r);

	public Rectangle displayBox();

	public void draw(Graphics g);

	public Vector handles();

	public Dimension size();

	public Point center();

	public boolean isEmpty();

	public FigureEnumeration figures();

	public Figure findFigureInside(int x, int y);

	public boolean containsPoint(int x, int y);

	public Object clone();

	public boolean includes(Figure figure);

	public FigureEnumeration decompose();

	public void addToContainer(FigureChangeListener c);

	public void removeFromContainer(FigureChangeListener c);

	public void addFigureChangeListener(FigureChangeListener l);

	public void removeFigureChangeListener(FigureChangeListener l);

	public FigureChangeListener listener();

	public void release();

	public void invalidate();

	public void willChange();

	public void changed();

	public boolean canConnect();

	public Connector connectorAt(int x, int y);

	public void connectorVisibility(boolean isVisible);

	public Insets connectionInsets();

	public Object getAttribute(String name);

	public void setAttribute(String name, Object value);

	/**
	 * @return whether the figure has (and so can be given) the attribute
	 */
	public boolean isAttributeSupported(String name);

	public int getZValue();

	public void setZValue(int z);
}
