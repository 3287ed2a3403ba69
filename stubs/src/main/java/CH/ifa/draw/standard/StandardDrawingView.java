/*
 * Stand-in for JHotDraw 5 (CH.ifa.draw), which no registry serves: the members the console calls,
 * written from its callers.
 */
package CH.ifa.draw.standard;

import CH.ifa.draw.framework.ConnectionFigure;
import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.DrawingChangeEvent;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.framework.FigureSelectionListener;
import CH.ifa.draw.framework.Handle;
import CH.ifa.draw.framework.Painter;
import CH.ifa.draw.framework.PointConstrainer;
import CH.ifa.draw.framework.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * A Swing panel that shows a drawing: it paints the background, the figures and the handles of the
 * selection, hands the mouse and keys to the editor's tool, and repaints the areas the drawing
 * reports as changed.
 */
public class StandardDrawingView extends JPanel implements DrawingView, MouseListener, MouseMotionListener, KeyListener
{
	private static final long serialVersionUID = 1L;

	private transient DrawingEditor fEditor;

	private Drawing fDrawing;

	private transient Rectangle fDamage;

	private transient Vector fSelection = new Vector();

	private transient Vector fSelectionHandles;

	private Point fLastClick = new Point();

	private PointConstrainer fConstrainer;

	private Painter fUpdateStrategy;

	private boolean fFrozen;

	private final List<FigureSelectionListener> fSelectionListeners = new CopyOnWriteArrayList<FigureSelectionListener>();

	public StandardDrawingView(DrawingEditor editor)
	{
		this(editor, 600, 400);
	}

	public StandardDrawingView(DrawingEditor editor, int width, int height)
	{
		setAutoscrolls(true);
		fEditor = editor;
		setPreferredSize(new Dimension(width, height));
		setBackground(Color.white);
		setFocusable(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	public void setEditor(DrawingEditor editor)
	{
		fEditor = editor;
	}

	public Tool tool()
	{
		return fEditor == null ? null : fEditor.tool();
	}

	public Drawing drawing()
	{
		return fDrawing;
	}

	public void setDrawing(Drawing d)
	{
		if (fDrawing != null)
		{
			clearSelection();
			fDrawing.removeDrawingChangeListener(this);
		}
		fDrawing = d;
		if (fDrawing != null)
		{
			fDrawing.addDrawingChangeListener(this);
		}
		repaint();
	}

	public DrawingEditor editor()
	{
		return fEditor;
	}

	public Figure add(Figure figure)
	{
		return drawing().add(figure);
	}

	public Figure remove(Figure figure)
	{
		return drawing().remove(figure);
	}

	public void addAll(Vector figures)
	{
		for (int i = 0; i < figures.size(); i++)
		{
			add((Figure) figures.elementAt(i));
		}
	}

	public void setDisplayUpdate(Painter updateStrategy)
	{
		fUpdateStrategy = updateStrategy;
	}

	/**
	 * This stands null until setDisplayUpdate is called, because this stub's constructor installs
	 * no painter, unlike JHotDraw 5, whose view sets an update strategy when it is built.
	 * Meanwhile paintComponent falls back to drawAll.
	 */
	public Painter getDisplayUpdate()
	{
		return fUpdateStrategy;
	}

	public Vector selection()
	{
		return (Vector) fSelection.clone();
	}

	public FigureEnumeration selectionElements()
	{
		return new FigureEnumerator(selectionZOrdered());
	}

	public Vector selectionZOrdered()
	{
		Vector result = new Vector();
		if (fDrawing != null)
		{
			FigureEnumeration fe = fDrawing.figures();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				if (fSelection.contains(figure))
				{
					result.addElement(figure);
				}
			}
		}
		return result;
	}

	public int selectionCount()
	{
		return fSelection.size();
	}

	public boolean isFigureSelected(Figure checkFigure)
	{
		return fSelection.contains(checkFigure);
	}

	public void addToSelection(Figure figure)
	{
		if (!fSelection.contains(figure))
		{
			fSelection.addElement(figure);
			fSelectionHandles = null;
			figure.invalidate();
			fireSelectionChanged();
		}
	}

	public void addToSelectionAll(Vector figures)
	{
		for (int i = 0; i < figures.size(); i++)
		{
			addToSelection((Figure) figures.elementAt(i));
		}
	}

	public void addToSelectionAll(FigureEnumeration fe)
	{
		while (fe.hasMoreElements())
		{
			addToSelection(fe.nextFigure());
		}
	}

	public void removeFromSelection(Figure figure)
	{
		if (fSelection.removeElement(figure))
		{
			fSelectionHandles = null;
			figure.invalidate();
			fireSelectionChanged();
		}
	}

	public void toggleSelection(Figure figure)
	{
		if (isFigureSelected(figure))
		{
			removeFromSelection(figure);
		}
		else
		{
			addToSelection(figure);
		}
	}

	public void clearSelection()
	{
		if (fSelection.isEmpty())
		{
			return;
		}
		for (int i = 0; i < fSelection.size(); i++)
		{
			((Figure) fSelection.elementAt(i)).invalidate();
		}
		fSelection = new Vector();
		fSelectionHandles = null;
		fireSelectionChanged();
	}

	protected void fireSelectionChanged()
	{
		if (fEditor != null)
		{
			fEditor.figureSelectionChanged(this);
		}
		for (FigureSelectionListener l : fSelectionListeners)
		{
			l.figureSelectionChanged(this);
		}
		repaint();
	}

	public void addFigureSelectionListener(FigureSelectionListener fsl)
	{
		fSelectionListeners.add(fsl);
	}

	public void removeFigureSelectionListener(FigureSelectionListener fsl)
	{
		fSelectionListeners.remove(fsl);
	}

	protected Vector selectionHandles()
	{
		if (fSelectionHandles == null)
		{
			fSelectionHandles = new Vector();
			for (int i = 0; i < fSelection.size(); i++)
			{
				Vector handles = ((Figure) fSelection.elementAt(i)).handles();
				if (handles != null)
				{
					fSelectionHandles.addAll(handles);
				}
			}
		}
		return fSelectionHandles;
	}

	public Handle findHandle(int x, int y)
	{
		Vector handles = selectionHandles();
		for (int i = 0; i < handles.size(); i++)
		{
			Handle handle = (Handle) handles.elementAt(i);
			if (handle.containsPoint(x, y))
			{
				return handle;
			}
		}
		return null;
	}

	public Point lastClick()
	{
		return fLastClick;
	}

	public void setConstrainer(PointConstrainer c)
	{
		fConstrainer = c;
	}

	public PointConstrainer getConstrainer()
	{
		return fConstrainer;
	}

	protected Point constrainPoint(Point p)
	{
		Dimension size = getSize();
		p.x = Math.max(1, Math.min(p.x, size.width));
		p.y = Math.max(1, Math.min(p.y, size.height));
		return fConstrainer != null ? fConstrainer.constrainPoint(p) : p;
	}

	public void drawingInvalidated(DrawingChangeEvent e)
	{
		Rectangle r = e.getInvalidatedRectangle();
		if (r == null)
		{
			return;
		}
		fDamage = fDamage == null ? new Rectangle(r) : fDamage.union(r);
	}

	public void drawingRequestUpdate(DrawingChangeEvent e)
	{
		repairDamage();
	}

	public void checkDamage()
	{
		if (fDrawing != null)
		{
			FigureEnumeration fe = fDrawing.figures();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				if (figure.listener() == null)
				{
					figure.addToContainer(fDrawing);
				}
			}
		}
		repairDamage();
	}

	public void repairDamage()
	{
		if (fFrozen)
		{
			return;
		}
		if (fDamage != null)
		{
			repaint(fDamage.x, fDamage.y, fDamage.width, fDamage.height);
			fDamage = null;
		}
	}

	protected void paintComponent(Graphics g)
	{
		if (fUpdateStrategy != null)
		{
			fUpdateStrategy.draw(g, this);
		}
		else
		{
			drawAll(g);
		}
	}

	public void drawAll(Graphics g)
	{
		drawBackground(g);
		drawDrawing(g);
		drawHandles(g);
	}

	public void draw(Graphics g, FigureEnumeration fe)
	{
		while (fe.hasMoreElements())
		{
			fe.nextFigure().draw(g);
		}
	}

	public void drawHandles(Graphics g)
	{
		Vector handles = selectionHandles();
		for (int i = 0; i < handles.size(); i++)
		{
			((Handle) handles.elementAt(i)).draw(g);
		}
	}

	public void drawDrawing(Graphics g)
	{
		if (fDrawing != null)
		{
			fDrawing.draw(g);
		}
	}

	public void drawBackground(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public void freezeView()
	{
		fFrozen = true;
		if (fDrawing != null)
		{
			fDrawing.lock();
		}
	}

	public void unfreezeView()
	{
		fFrozen = false;
		if (fDrawing != null)
		{
			fDrawing.unlock();
		}
		repaint();
	}

	public FigureEnumeration getConnectionFigures(Figure inFigure)
	{
		Vector result = new Vector();
		if (fDrawing != null && inFigure != null && inFigure.canConnect())
		{
			FigureEnumeration fe = fDrawing.figures();
			while (fe.hasMoreElements())
			{
				Figure figure = fe.nextFigure();
				if (figure instanceof ConnectionFigure && !isFigureSelected(figure))
				{
					ConnectionFigure connection = (ConnectionFigure) figure;
					if (connection.startFigure() != null && connection.startFigure().includes(inFigure)
						|| connection.endFigure() != null && connection.endFigure().includes(inFigure))
					{
						result.addElement(figure);
					}
				}
			}
		}
		return new FigureEnumerator(result);
	}

	/**
	 * Adds the figures to the drawing, moved by dx, dy, and selects them.
	 *
	 * @param bCheck whether a figure that would land on another of the same kind is moved further
	 * @return the figures added
	 */
	public FigureEnumeration insertFigures(FigureEnumeration fe, int dx, int dy, boolean bCheck)
	{
		Vector added = new Vector();
		while (fe.hasMoreElements())
		{
			Figure figure = fe.nextFigure();
			if (bCheck)
			{
				while (fDrawing.findFigureInside(figure.displayBox().x + dx, figure.displayBox().y + dy) != null && dx < 1000)
				{
					dx += 10;
					dy += 10;
				}
			}
			figure.moveBy(dx, dy);
			figure = add(figure);
			addToSelection(figure);
			added.addElement(figure);
		}
		checkDamage();
		return new FigureEnumerator(added);
	}

	public boolean isInteractive()
	{
		return true;
	}

	public void mousePressed(MouseEvent e)
	{
		requestFocusInWindow();
		Point p = constrainPoint(new Point(e.getX(), e.getY()));
		fLastClick = new Point(e.getX(), e.getY());
		if (tool() != null)
		{
			tool().mouseDown(e, p.x, p.y);
		}
		checkDamage();
	}

	public void mouseDragged(MouseEvent e)
	{
		Point p = constrainPoint(new Point(e.getX(), e.getY()));
		if (tool() != null)
		{
			tool().mouseDrag(e, p.x, p.y);
		}
		checkDamage();
	}

	public void mouseMoved(MouseEvent e)
	{
		if (tool() != null)
		{
			tool().mouseMove(e, e.getX(), e.getY());
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		Point p = constrainPoint(new Point(e.getX(), e.getY()));
		if (tool() != null)
		{
			tool().mouseUp(e, p.x, p.y);
		}
		checkDamage();
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
		int code = e.getKeyCode();
		// Only Backspace and Delete are handled here; arrow keys go to the tool's keyDown like any
		// other key. JHotDraw 5 uses the arrow keys to move the selected figures instead.
		if ((code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_DELETE) && fEditor != null)
		{
			new DeleteCommand("Delete", fEditor).execute();
		}
		else if (tool() != null)
		{
			tool().keyDown(e, code);
		}
		checkDamage();
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}
}
