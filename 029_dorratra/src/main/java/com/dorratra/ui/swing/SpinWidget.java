/*
 * Draws a filled triangle in the foreground color, pointing down when open and right when closed,
 * and flips its state on each mouse click. Clicks and callers both go through setOpen, which
 * repaints and notifies the ChangeListeners only when the value actually changes. Setting the
 * current value again is silent. The preferred size is kSize square.
 */
package com.dorratra.ui.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The small triangle that opens and closes a section, as in a tree: pointing right when closed,
 * down when open. Clicking it toggles it; its listeners are told of each change.
 */
public class SpinWidget
	extends JComponent
{
	private static final long serialVersionUID = -1968211213563848208L;

	private static final int kSize = 11;

	private boolean fOpen;

	private final EventListenerList fChangeListeners = new EventListenerList();

	public SpinWidget()
	{
		setPreferredSize(new Dimension(kSize, kSize));
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Goes through setOpen so a click repaints and notifies listeners like a call from
				// code.
				setOpen(!fOpen);
			}
		});
	}

	public boolean isOpen()
	{
		return fOpen;
	}

	public void setOpen(boolean open)
	{
		if (fOpen != open)
		{
			fOpen = open;
			repaint();
			ChangeEvent event = new ChangeEvent(this);
			// The listeners are read into an array before the loop.
			for (ChangeListener listener : fChangeListeners.getListeners(ChangeListener.class))
			{
				listener.stateChanged(event);
			}
		}
	}

	public void addChangeListener(ChangeListener listener)
	{
		fChangeListeners.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		fChangeListeners.remove(ChangeListener.class, listener);
	}

	protected void paintComponent(Graphics g)
	{
		// The triangle is inset one pixel on each side, so a component 2 pixels or less on its
		// shorter side draws nothing. At 11x11, size is 9: open gives (1,3), (10,3), (5,7); closed
		// gives (3,1), (7,5), (3,10).
		int size = Math.min(getWidth(), getHeight()) - 2;
		if (size <= 0)
		{
			return;
		}
		Polygon triangle = new Polygon();
		if (fOpen)
		{
			triangle.addPoint(1, 1 + size / 4);
			triangle.addPoint(1 + size, 1 + size / 4);
			triangle.addPoint(1 + size / 2, 1 + size * 3 / 4);
		}
		else
		{
			triangle.addPoint(1 + size / 4, 1);
			triangle.addPoint(1 + size * 3 / 4, 1 + size / 2);
			triangle.addPoint(1 + size / 4, 1 + size);
		}
		g.setColor(getForeground());
		g.fillPolygon(triangle);
	}
}
