package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.standard.StandardDrawingView;

import com.dorratra.ui.mouse.ILeftClickInterceptor;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A drawing view whose {@link ComponentFigure}s place their components in it as children (so it
 * lays nothing out itself). It may be pinned to a size (the size of the dashboard it shows), and it
 * keeps a focus figure, the figure that keyboard navigation reached.
 */
public class ComponentDrawingView extends StandardDrawingView
{
	private static final long serialVersionUID = 1L;

	private Dimension fConstrainedSize;

	private Figure fFocusFigure;

	static
	{
		// The components of the figures take the mouse themselves; in a view that no left-click interceptor encloses
		// (a dashboard editor's), a left press or release on one reaches the view too, whose tool selects the figure.
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			MouseEvent e = (MouseEvent) event;
			Component view = SwingUtilities.getAncestorOfClass(ComponentDrawingView.class, e.getComponent());
			if ((e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED) && SwingUtilities.isLeftMouseButton(e)
				&& view != null && SwingUtilities.getAncestorOfClass(ILeftClickInterceptor.class, e.getComponent()) == null)
			{
				view.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, view));
			}
		}, AWTEvent.MOUSE_EVENT_MASK);
	}

	public ComponentDrawingView(DrawingEditor editor)
	{
		super(editor);
		setLayout(null);
	}

	public ComponentDrawingView(DrawingEditor editor, int width, int height)
	{
		super(editor, width, height);
		setLayout(null);
	}

	/**
	 * Pins the view to the size: it becomes its preferred size.
	 */
	public void constrainSize(Dimension constrainedSize)
	{
		fConstrainedSize = new Dimension(constrainedSize);
		setPreferredSize(fConstrainedSize);
		revalidate();
		repaint();
	}

	/**
	 * @return the size the view was pinned to, else its current size
	 */
	public Dimension getConstrainedSize()
	{
		return (fConstrainedSize != null) ? new Dimension(fConstrainedSize) : getSize();
	}

	public Figure getFocusFigure()
	{
		return fFocusFigure;
	}

	public void setFocusFigure(Figure figure)
	{
		fFocusFigure = figure;
		repaint();
	}

	public void clearFocusFigure()
	{
		setFocusFigure(null);
	}
}
