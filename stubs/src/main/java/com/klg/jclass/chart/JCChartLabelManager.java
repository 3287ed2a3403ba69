/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * The labels of a chart: each is drawn beside its data point (with a line to it when connected).
 */
public class JCChartLabelManager
{
	private final List<JCChartLabel> fLabels = new CopyOnWriteArrayList<JCChartLabel>();

	private final JCChart fChart;

	JCChartLabelManager(JCChart chart)
	{
		fChart = chart;
	}

	public void addChartLabel(JCChartLabel label)
	{
		fLabels.add(label);
		fChart.getChartArea().repaint();
	}

	public void removeChartLabel(JCChartLabel label)
	{
		fLabels.remove(label);
		fChart.getChartArea().repaint();
	}

	public void removeAllChartLabels()
	{
		fLabels.clear();
		fChart.getChartArea().repaint();
	}

	public int getNumChartLabels()
	{
		return fLabels.size();
	}

	void paintLabels(Graphics2D g, JCChartArea area)
	{
		for (JCChartLabel label : fLabels)
		{
			JCDataIndex index = label.getDataIndex();
			if (index == null || index.getDataView() == null)
			{
				continue;
			}
			Point anchor = area.pixelOf(index.getDataView(), index.getSeriesIndex(), index.getPoint());
			if (anchor == null)
			{
				continue;
			}
			JComponent component = label.getComponent();
			Dimension size = component.getPreferredSize();
			int x = anchor.x + 8;
			int y = anchor.y - size.height - 8;
			if (label.isConnected())
			{
				g.setColor(Color.darkGray);
				g.drawLine(anchor.x, anchor.y, x, y + size.height);
			}
			component.setSize(size);
			Graphics2D cg = (Graphics2D) g.create(x, y, size.width, size.height);
			try
			{
				component.paint(cg);
			}
			finally
			{
				cg.dispose();
			}
		}
	}
}
