/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.io.Serializable;

/**
 * How a point is marked: shape (0 none, 1 dot, 2 box, 3 triangle, 4 diamond, 5 star, 6 vertical
 * line, 7 horizontal line, 8 cross, 9 circle, 10 square), colour and size.
 */
public class JCSymbolStyle implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int NONE = 0;

	private int fShape;

	private Color fColor;

	private int fSize;

	public JCSymbolStyle()
	{
		this(NONE, Color.black, 6);
	}

	public JCSymbolStyle(int shape, Color color, int size)
	{
		fShape = shape;
		fColor = color;
		fSize = size;
	}

	public int getShape()
	{
		return fShape;
	}

	public void setShape(int shape)
	{
		fShape = shape;
	}

	public Color getColor()
	{
		return fColor;
	}

	public void setColor(Color color)
	{
		fColor = color;
	}

	public int getSize()
	{
		return fSize;
	}

	public void setSize(int size)
	{
		fSize = size;
	}

	/**
	 * Draws the symbol centred on x, y.
	 */
	public void draw(Graphics g, int x, int y, int size, boolean antiAlias)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			if (antiAlias)
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			g2.setColor(fColor == null ? Color.black : fColor);
			int h = Math.max(1, size / 2);
			switch (fShape)
			{
				case 1:
					g2.fillOval(x - 1, y - 1, 3, 3);
					break;
				case 2:
					g2.fillRect(x - h, y - h, size, size);
					break;
				case 3:
					g2.fillPolygon(new int[] { x, x + h, x - h }, new int[] { y - h, y + h, y + h }, 3);
					break;
				case 4:
					g2.fillPolygon(new int[] { x, x + h, x, x - h }, new int[] { y - h, y, y + h, y }, 4);
					break;
				case 5:
					Polygon star = new Polygon();
					for (int i = 0; i < 10; i++)
					{
						double r = i % 2 == 0 ? h : h / 2.0;
						double a = Math.PI / 2 + i * Math.PI / 5;
						star.addPoint(x + (int) Math.round(r * Math.cos(a)), y - (int) Math.round(r * Math.sin(a)));
					}
					g2.fillPolygon(star);
					break;
				case 6:
					g2.drawLine(x, y - h, x, y + h);
					break;
				case 7:
					g2.drawLine(x - h, y, x + h, y);
					break;
				case 8:
					g2.drawLine(x - h, y - h, x + h, y + h);
					g2.drawLine(x - h, y + h, x + h, y - h);
					break;
				case 9:
					g2.drawOval(x - h, y - h, size, size);
					break;
				case 10:
					g2.drawRect(x - h, y - h, size, size);
					break;
				default:
					break;
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	public void draw(Graphics g, int x, int y)
	{
		draw(g, x, y, fSize, true);
	}
}
