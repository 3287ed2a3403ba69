/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Graphics;
import java.io.Serializable;
import java.util.Vector;

/**
 * The figures of a drawing, back to front, and the views that show it.
 */
public interface Drawing extends Serializable, FigureChangeListener
{
	public void release();

	public FigureEnumeration figures();

	public FigureEnumeration figuresReverse();

	public Figure findFigure(int x, int y);

	public Figure findFigureInside(int x, int y);

	public Figure findFigureWithout(int x, int y, Figure without);

	public void addDrawingChangeListener(DrawingChangeListener listener);

	public void removeDrawingChangeListener(DrawingChangeListener listener);

	public Figure add(Figure figure);

	public void addAll(Vector newFigures);

	public void addAll(FigureEnumeration fe);

	public Figure remove(Figure figure);

	public Figure orphan(Figure figure);

	public void removeAll(Vector figures);

	public void removeAll(FigureEnumeration fe);

	public Figure replace(Figure figure, Figure replacement);

	public void sendToBack(Figure figure);

	public void bringToFront(Figure figure);

	public void sendToLayer(Figure figure, int layerNr);

	public int getLayer(Figure figure);

	public Figure getFigureFromLayer(int layerNr);

	public void draw(Graphics g);

	public void draw(Graphics g, FigureEnumeration fe);

	public boolean includes(Figure figure);

	public void lock();

	public void unlock();

	public String getTitle();

	public void setTitle(String name);
}
