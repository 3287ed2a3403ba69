/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The legend of a chart: a colour box and the label of each series (each slice, for a pie).
 */
public class JCLegend extends JComponent
{
	private static final long serialVersionUID = 1L;

	private final JCChart fChart;

	private int fAnchor;

	JCLegend(JCChart chart)
	{
		fChart = chart;
		setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
	}

	public int getAnchor()
	{
		return fAnchor;
	}

	public void setAnchor(int anchor)
	{
		fAnchor = anchor;
		revalidate();
	}


	public Dimension getPreferredSize()
	{
		FontMetrics metrics = getFontMetrics(getFont());
		int width = 0;
		int count = 0;
		for (JCChartArea.Slice slice : fChart.getChartArea().pieSlices())
		{
			width = Math.max(width, metrics.stringWidth(slice.fLabel));
			count++;
		}
		return new Dimension(width + 24, Math.max(20, count * (metrics.getHeight() + 2) + 8));
	}

	protected void paintComponent(Graphics g)
	{
		FontMetrics metrics = g.getFontMetrics(getFont());
		int y = 4;
		g.setFont(getFont());
		for (JCChartArea.Slice slice : fChart.getChartArea().pieSlices())
		{
			Color fill = slice.fStyle.getFillStyle().getColor();
			g.setColor(fill == null ? Color.gray : fill);
			g.fillRect(4, y + 2, 10, metrics.getAscent() - 2);
			g.setColor(Color.black);
			g.drawString(slice.fLabel, 18, y + metrics.getAscent());
			y += metrics.getHeight() + 2;
		}
	}
}
