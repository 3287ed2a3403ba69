/*
 * A border that always reserves a two-pixel frame around its component but paints it only while
 * hilited, so switching the hilite never changes the layout. hilite repaints only when the state
 * actually changes.
 */
package com.dorratra.ui.dnd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * The border that shows a component would take a drop: drawn only while hilited.
 */
public class DragBorder
	implements Border
{
	private static final int kThickness = 2;

	private static final Color kColor = new Color(0, 102, 204);

	private final JComponent fComponent;

	private boolean fHilited;

	public DragBorder(JComponent component)
	{
		fComponent = component;
	}

	public void hilite(boolean hilite)
	{
		if (fHilited != hilite)
		{
			fHilited = hilite;
			fComponent.repaint();
		}
	}

	public void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
	{
		if (!fHilited)
		{
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
		g2.setColor(kColor);
		g2.setStroke(new BasicStroke(kThickness));
		// A stroke is centered on its path, so insetting by half the thickness keeps the line
		// inside the border area: for a 100×50 area the rectangle starts at (1,1) with size 98×48.
		g2.drawRect(x + kThickness / 2, y + kThickness / 2, width - kThickness, height - kThickness);
		// The Graphics is shared with the rest of the painting, so the color and stroke are put
		// back.
		g2.setColor(oldColor);
		g2.setStroke(oldStroke);
	}

	public Insets getBorderInsets(Component component)
	{
		return new Insets(kThickness, kThickness, kThickness, kThickness);
	}

	public boolean isBorderOpaque()
	{
		return false;
	}
}
