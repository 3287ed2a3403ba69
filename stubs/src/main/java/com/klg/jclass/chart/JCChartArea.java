/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

/**
 * The area of a chart that holds its axes and the plot area, and draws the data views.
 */
public class JCChartArea extends JComponent
{
	private static final long serialVersionUID = 1L;

	private static final int kAnnotationStripHeight = 12;

	private final JCChart fChart;

	private final List<JCAxis> fXAxes = new ArrayList<JCAxis>();

	private final List<JCAxis> fYAxes = new ArrayList<JCAxis>();

	private final PlotArea fPlotArea = new PlotArea();

	private Rectangle fPlotBounds = new Rectangle();

	JCChartArea(JCChart chart)
	{
		fChart = chart;
		fXAxes.add(new JCAxis(this, false));
		fYAxes.add(new JCAxis(this, true));
		setPreferredSize(new Dimension(300, 200));
		setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
	}

	/**
	 * The plot area: the part inside the axes, with its own background.
	 */
	public static class PlotArea
	{
		private Color fBackground;

		public Color getBackground()
		{
			return fBackground;
		}

		public void setBackground(Color background)
		{
			fBackground = background;
		}
	}

	public PlotArea getPlotArea()
	{
		return fPlotArea;
	}

	public JCChart getParentChart()
	{
		return fChart;
	}

	public JCAxis getXAxis(int index)
	{
		return index >= 0 && index < fXAxes.size() ? fXAxes.get(index) : null;
	}

	public JCAxis getYAxis(int index)
	{
		return index >= 0 && index < fYAxes.size() ? fYAxes.get(index) : null;
	}

	public List<JCAxis> getXAxes()
	{
		return Collections.unmodifiableList(fXAxes);
	}

	public List<JCAxis> getYAxes()
	{
		return Collections.unmodifiableList(fYAxes);
	}

	public void setXAxis(int index, JCAxis axis)
	{
		setAxis(fXAxes, index, axis, false);
	}

	public void setYAxis(int index, JCAxis axis)
	{
		setAxis(fYAxes, index, axis, true);
	}

	private void setAxis(List<JCAxis> axes, int index, JCAxis axis, boolean vertical)
	{
		while (axes.size() <= index)
		{
			axes.add(null);
		}
		if (axis != null)
		{
			axis.attach(this, vertical);
		}
		axes.set(index, axis);
		while (!axes.isEmpty() && axes.get(axes.size() - 1) == null)
		{
			axes.remove(axes.size() - 1);
		}
		repaint();
	}

	public void setChanged(boolean changed, int type)
	{
		if (changed)
		{
			repaint();
		}
	}

	Rectangle getPlotBounds()
	{
		return new Rectangle(fPlotBounds);
	}

	/**
	 * @return the range of the data of the visible views drawn against the axis, or null when there
	 *         is none
	 */
	double[] dataRange(JCAxis axis)
	{
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int v = 0; v < fChart.getNumData(); v++)
		{
			ChartDataView view = fChart.getDataView(v);
			if (!view.isVisible() || view.getChartType() == ChartDataView.PIE)
			{
				continue;
			}
			boolean isX = view.getXAxis() == axis;
			boolean isY = view.getYAxis() == axis;
			if (!isX && !isY)
			{
				continue;
			}
			for (int s = 0; s < view.getNumSeries(); s++)
			{
				double[] values = isX ? view.getXValues(s) : view.getYValues(s);
				double[] others = isX ? view.getYValues(s) : view.getXValues(s);
				for (int p = 0; p < values.length; p++)
				{
					if (view.isHole(values[p]) || (p < others.length && view.isHole(others[p])))
					{
						continue;
					}
					min = Math.min(min, values[p]);
					max = Math.max(max, values[p]);
				}
			}
		}
		if (min > max)
		{
			return null;
		}
		if (min == max)
		{
			min = min - (min == 0 ? 1 : Math.abs(min) * 0.1);
			max = max + (max == 0 ? 1 : Math.abs(max) * 0.1);
		}
		if (axis.isVertical() && min > 0 && min < (max - min))
		{
			min = 0;
		}
		return new double[] { min, max };
	}

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, getParentChart().getShouldAntiAlias()
				? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setFont(getFont());
			if (isOpaque())
			{
				g2.setColor(getBackground() != null ? getBackground() : Color.white);
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			if (isPie())
			{
				paintPie(g2);
			}
			else
			{
				paintPlot(g2);
			}
			fChart.getChartLabelManager().paintLabels(g2, this);
		}
		finally
		{
			g2.dispose();
		}
		fChart.firePaintChart();
	}

	private boolean isPie()
	{
		return fChart.getNumData() > 0 && fChart.getDataView(0).getChartType() == ChartDataView.PIE;
	}

	private void paintPlot(Graphics2D g)
	{
		FontMetrics metrics = g.getFontMetrics();
		JCAxis xAxis = getXAxis(0);
		JCAxis yAxis = getYAxis(0);
		int labelHeight = metrics.getHeight();
		int left = 4;
		if (yAxis != null && yAxis.isVisible())
		{
			int widest = 0;
			for (JCValueLabel label : yAxis.generateValueLabels())
			{
				widest = Math.max(widest, metrics.stringWidth(label.getText()));
			}
			left += widest + 6;
		}
		int bottom = 4;
		if (xAxis != null && xAxis.isVisible())
		{
			bottom += labelHeight + 4;
			if (xAxis.getHasTimeSeriesAnnotationData())
			{
				bottom += kAnnotationStripHeight;
			}
		}
		fPlotBounds = new Rectangle(left, 4, Math.max(10, getWidth() - left - 8), Math.max(10, getHeight() - 4 - bottom));
		for (JCAxis axis : fXAxes)
		{
			if (axis != null)
			{
				axis.setPixelRange(fPlotBounds.x, fPlotBounds.x + fPlotBounds.width);
				axis.setAxisBounds(new Rectangle(fPlotBounds.x, fPlotBounds.y + fPlotBounds.height, fPlotBounds.width, bottom));
			}
		}
		for (JCAxis axis : fYAxes)
		{
			if (axis != null)
			{
				axis.setPixelRange(fPlotBounds.y + fPlotBounds.height, fPlotBounds.y);
				axis.setAxisBounds(new Rectangle(0, fPlotBounds.y, left, fPlotBounds.height));
			}
		}
		if (fPlotArea.getBackground() != null)
		{
			g.setColor(fPlotArea.getBackground());
			g.fill(fPlotBounds);
		}
		// grid and labels
		if (yAxis != null)
		{
			for (JCValueLabel label : yAxis.generateValueLabels())
			{
				int y = yAxis.toPixel(label.getValue());
				if (yAxis.getGridVisible())
				{
					drawLine(g, yAxis.getGridStyle().getLineStyle(), fPlotBounds.x, y, fPlotBounds.x + fPlotBounds.width, y);
				}
				if (yAxis.isVisible())
				{
					g.setColor(getForeground() != null ? getForeground() : Color.black);
					g.drawString(label.getText(), left - 4 - metrics.stringWidth(label.getText()), y + metrics.getAscent() / 2);
				}
			}
		}
		if (xAxis != null)
		{
			JCValueLabel[] labels = xAxis.generateValueLabels();
			int lastRight = Integer.MIN_VALUE;
			for (JCValueLabel label : labels)
			{
				int x = xAxis.toPixel(label.getValue());
				if (xAxis.getGridVisible())
				{
					drawLine(g, xAxis.getGridStyle().getLineStyle(), x, fPlotBounds.y, x, fPlotBounds.y + fPlotBounds.height);
				}
				int width = metrics.stringWidth(label.getText());
				if (xAxis.isVisible() && x - width / 2 > lastRight + 4)
				{
					g.setColor(getForeground() != null ? getForeground() : Color.black);
					g.drawString(label.getText(), x - width / 2, fPlotBounds.y + fPlotBounds.height + 2 + metrics.getAscent());
					lastRight = x + width / 2;
				}
			}
		}
		g.setColor(Color.gray);
		g.draw(fPlotBounds);
		// the views, in drawing order
		Shape2 clip = new Shape2(g, fPlotBounds);
		for (int v = 0; v < fChart.getNumData(); v++)
		{
			ChartDataView view = fChart.getDataView(v);
			if (view.isVisible())
			{
				if (view.getChartType() == ChartDataView.HILO_OPEN_CLOSE || view.getChartType() == 7)
				{
					paintHLOC(g, view);
				}
				else
				{
					paintLines(g, view);
				}
			}
		}
		clip.restore();
		// time series annotations in a strip under the plot
		if (xAxis != null && xAxis.isVisible() && xAxis.getHasTimeSeriesAnnotationData())
		{
			int stripY = fPlotBounds.y + fPlotBounds.height + labelHeight + 4 + kAnnotationStripHeight / 2;
			for (TimeSeriesDataView view : xAxis.getDataViews())
			{
				for (int s = 0; s < view.getNumSeries(); s++)
				{
					TimeSeriesDataViewSeries series = view.getSeries(s);
					JCChartStyle style = series.getStyle();
					for (double value : series.getValues())
					{
						int x = xAxis.toPixel(value);
						if (x >= fPlotBounds.x && x <= fPlotBounds.x + fPlotBounds.width)
						{
							JCSymbolStyle symbol = style.getSymbolStyle();
							if (symbol.getShape() == JCSymbolStyle.NONE)
							{
								g.setColor(style.getLineColor());
								g.fillRect(x - 2, stripY - 4, 5, 9);
							}
							else
							{
								symbol.draw(g, x, stripY, Math.min(symbol.getSize(), kAnnotationStripHeight - 2), true);
							}
						}
					}
				}
			}
		}
	}

	/** Clips a graphics to a rectangle and puts the old clip back. */
	private static final class Shape2
	{
		private final Graphics2D fGraphics;

		private final java.awt.Shape fOldClip;

		Shape2(Graphics2D g, Rectangle r)
		{
			fGraphics = g;
			fOldClip = g.getClip();
			g.clipRect(r.x, r.y, r.width + 1, r.height + 1);
		}

		void restore()
		{
			fGraphics.setClip(fOldClip);
		}
	}

	private static void drawLine(Graphics2D g, JCLineStyle style, int x1, int y1, int x2, int y2)
	{
		if (style == null || style.getPattern() == JCLineStyle.NONE)
		{
			return;
		}
		Stroke old = g.getStroke();
		g.setStroke(style.getStroke());
		g.setColor(style.getColor() == null ? Color.black : style.getColor());
		g.drawLine(x1, y1, x2, y2);
		g.setStroke(old);
	}

	private void paintLines(Graphics2D g, ChartDataView view)
	{
		JCAxis xAxis = view.getXAxis();
		JCAxis yAxis = view.getYAxis();
		if (xAxis == null || yAxis == null)
		{
			return;
		}
		for (int s = 0; s < view.getNumSeries(); s++)
		{
			ChartDataViewSeries series = view.getSeries(s);
			if (!series.isVisible())
			{
				continue;
			}
			double[] x = view.getXValues(s);
			double[] y = view.getYValues(s);
			JCChartStyle style = series.getStyle();
			GeneralPath path = new GeneralPath();
			boolean penDown = false;
			int n = Math.min(x.length, y.length);
			for (int p = 0; p < n; p++)
			{
				if (view.isHole(x[p]) || view.isHole(y[p]))
				{
					penDown = false;
					continue;
				}
				int px = xAxis.toPixel(x[p]);
				int py = yAxis.toPixel(y[p]);
				if (penDown)
				{
					path.lineTo(px, py);
				}
				else
				{
					path.moveTo(px, py);
					penDown = true;
				}
			}
			JCLineStyle line = style.getLineStyle();
			if (line != null && line.getPattern() != JCLineStyle.NONE)
			{
				Stroke old = g.getStroke();
				g.setStroke(line.getStroke());
				g.setColor(line.getColor() == null ? Color.black : line.getColor());
				g.draw(path);
				g.setStroke(old);
			}
			JCSymbolStyle symbol = style.getSymbolStyle();
			if (symbol != null && symbol.getShape() != JCSymbolStyle.NONE)
			{
				for (int p = 0; p < n; p++)
				{
					if (!view.isHole(x[p]) && !view.isHole(y[p]))
					{
						symbol.draw(g, xAxis.toPixel(x[p]), yAxis.toPixel(y[p]), symbol.getSize(), true);
					}
				}
			}
		}
	}

	private void paintHLOC(Graphics2D g, ChartDataView view)
	{
		JCAxis xAxis = view.getXAxis();
		JCAxis yAxis = view.getYAxis();
		JCHLOCChartFormat format = (JCHLOCChartFormat) view.getChartFormat(ChartDataView.HILO_OPEN_CLOSE);
		for (int group = 0; group + 1 < view.getNumSeries(); group += 4)
		{
			ChartDataViewSeries high = view.getSeries(group);
			if (!high.isVisible())
			{
				continue;
			}
			double[] x = view.getXValues(group);
			double[] hi = view.getYValues(group);
			double[] lo = view.getYValues(group + 1);
			double[] open = group + 2 < view.getNumSeries() ? view.getYValues(group + 2) : new double[0];
			double[] close = group + 3 < view.getNumSeries() ? view.getYValues(group + 3) : new double[0];
			JCLineStyle line = high.getStyle().getLineStyle();
			Stroke old = g.getStroke();
			g.setStroke(line.getStroke());
			g.setColor(line.getColor() == null ? Color.black : line.getColor());
			int tick = format.isOpenCloseFullWidth() ? 6 : 3;
			for (int p = 0; p < Math.min(x.length, Math.min(hi.length, lo.length)); p++)
			{
				if (view.isHole(x[p]) || view.isHole(hi[p]) || view.isHole(lo[p]))
				{
					continue;
				}
				int px = xAxis.toPixel(x[p]);
				g.drawLine(px, yAxis.toPixel(hi[p]), px, yAxis.toPixel(lo[p]));
				if (format.isShowingOpen() && p < open.length && !view.isHole(open[p]))
				{
					int py = yAxis.toPixel(open[p]);
					g.drawLine(px - tick, py, px, py);
				}
				if (format.isShowingClose() && p < close.length && !view.isHole(close[p]))
				{
					int py = yAxis.toPixel(close[p]);
					g.drawLine(px, py, px + tick, py);
				}
			}
			g.setStroke(old);
		}
	}

	/** A slice of a pie. */
	static final class Slice
	{
		final String fLabel;

		final double fValue;

		final JCChartStyle fStyle;

		Slice(String label, double value, JCChartStyle style)
		{
			fLabel = label;
			fValue = value;
			fStyle = style;
		}
	}

	/**
	 * @return the slices of the pie of the first view: one per series (its first y value), the small
	 *         ones put together as the format says
	 */
	List<Slice> pieSlices()
	{
		List<Slice> slices = new ArrayList<Slice>();
		if (fChart.getNumData() == 0)
		{
			return slices;
		}
		ChartDataView view = fChart.getDataView(0);
		JCPieChartFormat format = (JCPieChartFormat) view.getChartFormat(ChartDataView.PIE);
		double total = 0;
		for (int s = 0; s < view.getNumSeries(); s++)
		{
			double[] y = view.getYValues(s);
			if (y.length > 0 && !view.isHole(y[0]) && y[0] > 0)
			{
				String label = view.getSeries(s).getLabel();
				slices.add(new Slice(label == null ? "" : label, y[0], view.getSeries(s).getStyle()));
				total += y[0];
			}
		}
		if (format.getSortOrder() == 0)
		{
			Collections.sort(slices, new Comparator<Slice>()
			{
				public int compare(Slice a, Slice b)
				{
					return Double.compare(b.fValue, a.fValue);
				}
			});
		}
		if (format.getThresholdValue() > 0 && total > 0)
		{
			double other = 0;
			List<Slice> kept = new ArrayList<Slice>();
			for (Slice slice : slices)
			{
				double measure = format.getThresholdMethod() == 0 ? slice.fValue * 100 / total : slice.fValue;
				if (measure < format.getThresholdValue())
				{
					other += slice.fValue;
				}
				else
				{
					kept.add(slice);
				}
			}
			if (other > 0)
			{
				kept.add(new Slice(format.getOtherLabel(), other, format.getOtherStyle()));
			}
			slices = kept;
		}
		return slices;
	}

	private void paintPie(Graphics2D g)
	{
		List<Slice> slices = pieSlices();
		double total = 0;
		for (Slice slice : slices)
		{
			total += slice.fValue;
		}
		int size = Math.max(10, Math.min(getWidth(), getHeight()) - 20);
		fPlotBounds = new Rectangle((getWidth() - size) / 2, (getHeight() - size) / 2, size, size);
		if (total <= 0)
		{
			return;
		}
		double start = 90;
		for (Slice slice : slices)
		{
			double extent = -slice.fValue * 360 / total;
			Arc2D arc = new Arc2D.Double(fPlotBounds, start, extent, Arc2D.PIE);
			Color fill = slice.fStyle.getFillStyle().getColor();
			g.setColor(fill == null ? Color.gray : fill);
			g.fill(arc);
			g.setColor(Color.darkGray);
			g.setStroke(new BasicStroke(1f));
			g.draw(arc);
			start += extent;
		}
	}

	/**
	 * @return where the point of the series is drawn
	 */
	Point pixelOf(ChartDataView view, int seriesIndex, int point)
	{
		if (view.getChartType() == ChartDataView.PIE)
		{
			List<Slice> slices = pieSlices();
			double total = 0;
			for (Slice slice : slices)
			{
				total += slice.fValue;
			}
			ChartDataViewSeries series = view.getSeries(seriesIndex);
			String label = series == null ? null : series.getLabel();
			double start = 90;
			for (Slice slice : slices)
			{
				double extent = -slice.fValue * 360 / total;
				if (label != null && label.equals(slice.fLabel))
				{
					double middle = Math.toRadians(start + extent / 2);
					int r = fPlotBounds.width / 2;
					return new Point(fPlotBounds.x + r + (int) (r * 0.7 * Math.cos(middle)), fPlotBounds.y + r - (int) (r * 0.7 * Math.sin(middle)));
				}
				start += extent;
			}
			return null;
		}
		double[] x = view.getXValues(seriesIndex);
		double[] y = view.getYValues(seriesIndex);
		if (point < 0 || point >= Math.min(x.length, y.length) || view.isHole(x[point]) || view.isHole(y[point]))
		{
			return null;
		}
		return new Point(view.getXAxis().toPixel(x[point]), view.getYAxis().toPixel(y[point]));
	}
}
