/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.framework.FigureChangeListener;
import CH.ifa.draw.framework.FigureEnumeration;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A figure made of other figures, back to front.
 */
public abstract class CompositeFigure extends AbstractFigure implements FigureChangeListener
{
	private static final long serialVersionUID = 1L;

	protected Vector fFigures = new Vector();

	public Figure add(Figure figure)
	{
		if (!fFigures.contains(figure))
		{
			fFigures.addElement(figure);
			figure.addToContainer(this);
		}
		return figure;
	}

	public void addAll(Vector newFigures)
	{
		for (int i = 0; i < newFigures.size(); i++)
		{
			add((Figure) newFigures.elementAt(i));
		}
	}

	public void addAll(FigureEnumeration fe)
	{
		while (fe.hasMoreElements())
		{
			add(fe.nextFigure());
		}
	}

	public Figure remove(Figure figure)
	{
		if (fFigures.contains(figure))
		{
			figure.removeFromContainer(this);
			fFigures.removeElement(figure);
		}
		return figure;
	}

	public void removeAll(Vector figures)
	{
		for (int i = 0; i < figures.size(); i++)
		{
			remove((Figure) figures.elementAt(i));
		}
	}

	public void removeAll(FigureEnumeration fe)
	{
		while (fe.hasMoreElements())
		{
			remove(fe.nextFigure());
		}
	}

	public void removeAll()
	{
		FigureEnumeration fe = figures();
		while (fe.hasMoreElements())
		{
			fe.nextFigure().removeFromContainer(this);
		}
		fFigures.removeAllElements();
	}

	public Figure orphan(Figure figure)
	{
		fFigures.removeElement(figure);
		return figure;
	}

	public Figure replace(Figure figure, Figure replacement)
	{
		int index = fFigures.indexOf(figure);
		if (index != -1)
		{
			replacement.addToContainer(this);
			figure.changed();
			fFigures.setElementAt(replacement, index);
		}
		return replacement;
	}

	public void sendToBack(Figure figure)
	{
		if (fFigures.contains(figure))
		{
			fFigures.removeElement(figure);
			fFigures.insertElementAt(figure, 0);
			figure.changed();
		}
	}

	public void bringToFront(Figure figure)
	{
		if (fFigures.contains(figure))
		{
			fFigures.removeElement(figure);
			fFigures.addElement(figure);
			figure.changed();
		}
	}

	public void sendToLayer(Figure figure, int layerNr)
	{
		if (fFigures.contains(figure))
		{
			fFigures.removeElement(figure);
			fFigures.insertElementAt(figure, Math.max(0, Math.min(layerNr, fFigures.size())));
			figure.changed();
		}
	}

	public int getLayer(Figure figure)
	{
		return fFigures.indexOf(figure);
	}

	public Figure getFigureFromLayer(int layerNr)
	{
		return layerNr >= 0 && layerNr < fFigures.size() ? (Figure) fFigures.elementAt(layerNr) : null;
	}

	public void draw(Graphics g)
	{
		draw(g, figures());
	}

	public void draw(Graphics g, FigureEnumeration fe)
	{
		while (fe.hasMoreElements())
		{
			fe.nextFigure().draw(g);
		}
	}

	public Figure figureAt(int i)
	{
		return (Figure) fFigures.elementAt(i);
	}

	public FigureEnumeration figures()
	{
		return new FigureEnumerator((Vector) fFigures.clone());
	}

	public FigureEnumeration figuresReverse()
	{
		Vector reversed = new Vector();
		for (int i = fFigures.size() - 1; i >= 0; i--)
		{
			reversed.addElement(fFigures.elementAt(i));
		}
		return new FigureEnumerator(reversed);
	}

	public int figureCount()
	{
		return fFigures.size();
	}

	public boolean containsFigure(Figure figure)
	{
		return fFigures.contains(figure);
	}

	public Figure findFigure(int x, int y)
	{
		FigureEnumeration fe = figuresReverse();
		while (fe.hasMoreElements())
		{
			Figure figure = fe.nextFigure();
			if (figure.containsPoint(x, y))
			{
				return figure;
			}
		}
		return null;
	}

	public Figure findFigureWithout(int x, int y, Figure without)
	{
		FigureEnumeration fe = figuresReverse();
		while (fe.hasMoreElements())
		{
			Figure figure = fe.nextFigure();
			if (figure != without && figure.containsPoint(x, y))
			{
				return figure;
			}
		}
		return null;
	}

	public Figure findFigureInside(int x, int y)
	{
		FigureEnumeration fe = figuresReverse();
		while (fe.hasMoreElements())
		{
			Figure figure = fe.nextFigure().findFigureInside(x, y);
			if (figure != null)
			{
				return figure;
			}
		}
		// In this stub, when no child has a figure at the point, the result is null; JHotDraw
		// instead falls back to the superclass, so it can return the composite itself when the
		// composite contains the point.
		return null;
	}

	public boolean includes(Figure figure)
	{
		if (super.includes(figure))
		{
			return true;
		}
		FigureEnumeration fe = figures();
		while (fe.hasMoreElements())
		{
			if (fe.nextFigure().includes(figure))
			{
				return true;
			}
		}
		return false;
	}

	protected void basicMoveBy(int dx, int dy)
	{
		FigureEnumeration fe = figures();
		while (fe.hasMoreElements())
		{
			fe.nextFigure().moveBy(dx, dy);
		}
	}

	public void release()
	{
		FigureEnumeration fe = figures();
		while (fe.hasMoreElements())
		{
			fe.nextFigure().release();
		}
		super.release();
	}

	public void figureInvalidated(FigureChangeEvent e)
	{
		if (listener() != null)
		{
			listener().figureInvalidated(e);
		}
	}

	public void figureRequestRemove(FigureChangeEvent e)
	{
		if (listener() != null)
		{
			listener().figureRequestRemove(new FigureChangeEvent(this));
		}
	}

	public void figureRequestUpdate(FigureChangeEvent e)
	{
		if (listener() != null)
		{
			listener().figureRequestUpdate(e);
		}
	}

	public void figureChanged(FigureChangeEvent e)
	{
	}

	public void figureRemoved(FigureChangeEvent e)
	{
	}

	public Rectangle displayBox()
	{
		FigureEnumeration fe = figures();
		Rectangle r = null;
		while (fe.hasMoreElements())
		{
			Rectangle box = fe.nextFigure().displayBox();
			r = r == null ? new Rectangle(box) : r.union(box);
		}
		return r == null ? new Rectangle() : r;
	}

	public Object clone()
	{
		CompositeFigure copy = (CompositeFigure) super.clone();
		copy.fFigures = new Vector();
		FigureEnumeration fe = figures();
		while (fe.hasMoreElements())
		{
			copy.add((Figure) fe.nextFigure().clone());
		}
		return copy;
	}
}
