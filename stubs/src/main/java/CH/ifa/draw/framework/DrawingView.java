/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.framework;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * A view that shows a drawing, holds the selection and hands the user's mouse and keys to the
 * editor's tool.
 */
public interface DrawingView extends ImageObserver, DrawingChangeListener
{
	public void setEditor(DrawingEditor editor);

	public Tool tool();

	public Drawing drawing();

	public void setDrawing(Drawing d);

	public DrawingEditor editor();

	public Figure add(Figure figure);

	public Figure remove(Figure figure);

	public void addAll(Vector figures);

	public Dimension getSize();

	public Dimension getMinimumSize();

	public Dimension getPreferredSize();

	public void setDisplayUpdate(Painter updateStrategy);

	public Painter getDisplayUpdate();

	public Vector selection();

	public FigureEnumeration selectionElements();

	public Vector selectionZOrdered();

	public int selectionCount();

	public boolean isFigureSelected(Figure checkFigure);

	public void addToSelection(Figure figure);

	public void addToSelectionAll(Vector figures);

	public void addToSelectionAll(FigureEnumeration fe);

	public void removeFromSelection(Figure figure);

	public void toggleSelection(Figure figure);

	public void clearSelection();

	public Handle findHandle(int x, int y);

	public Point lastClick();

	public void setConstrainer(PointConstrainer p);

	public PointConstrainer getConstrainer();

	public void checkDamage();

	public void repairDamage();

	public void paint(Graphics g);

	public Graphics getGraphics();

	public Color getBackground();

	public void setBackground(Color c);

	public void drawAll(Graphics g);

	public void draw(Graphics g, FigureEnumeration fe);

	public void drawHandles(Graphics g);

	public void drawDrawing(Graphics g);

	public void drawBackground(Graphics g);

	public void setCursor(java.awt.Cursor c);

	public void freezeView();

	public void unfreezeView();

	public void addFigureSelectionListener(FigureSelectionListener fsl);

	public void removeFigureSelectionListener(FigureSelectionListener fsl);

	public FigureEnumeration getConnectionFigures(Figure inFigure);

	public FigureEnumeration insertFigures(FigureEnumeration inFigures, int dx, int dy, boolean bCheck);

	public boolean isInteractive();

	public Rectangle getBounds();
}
