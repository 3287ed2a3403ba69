/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * A chart: a header, a chart area with its axes and data views, a legend and a footer. Mouse drags
 * act as the chart's event triggers say (zoom to, or move, the range of the x axis); the chart's
 * listeners are told of each paint and of each change the user makes.
 */
public class JCChart extends JComponent
{
	private static final long serialVersionUID = 1L;

	public static final int PLOT = 0;

	public static final int PIE = 11;

	private ChartText fHeader = new ChartText();

	private ChartText fFooter = new ChartText();

	private JCLegend fLegend;

	private final JCChartArea fChartArea;

	/** the chart area, as subclasses reach it */
	protected JCChartArea chartArea;

	private boolean fBatched = false;

	private boolean fShouldAntiAlias = true;

	private final List<ChartDataView> fDataViews = new ArrayList<ChartDataView>();

	private final List<JCChartListener> fListeners = new CopyOnWriteArrayList<JCChartListener>();

	private final List<EventTrigger> fTriggers = new ArrayList<EventTrigger>();

	private final JCChartLabelManager fLabelManager;

	private final int fChartType;

	/** the drag in progress: its trigger, start and current point */
	private EventTrigger fDragTrigger;

	private Point fDragStart;

	private Point fDragCurrent;

	public JCChart()
	{
		this(PLOT);
	}

	public JCChart(int chartType)
	{
		fChartType = chartType;
		fChartArea = new JCChartArea(this);
		chartArea = fChartArea;
		fLegend = new JCLegend(this);
		fLabelManager = new JCChartLabelManager(this);
		setLayout(new BorderLayout());
		fHeader.setVisible(false);
		fFooter.setVisible(false);
		fLegend.setVisible(false);
		add(fHeader, BorderLayout.NORTH);
		add(fChartArea, BorderLayout.CENTER);
		add(fLegend, BorderLayout.EAST);
		add(fFooter, BorderLayout.SOUTH);
		fDataViews.add(new ChartDataView(this, chartType));
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				startDrag(e);
			}

			public void mouseDragged(MouseEvent e)
			{
				if (fDragTrigger != null)
				{
					fDragCurrent = e.getPoint();
					repaint();
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				endDrag(e);
			}
		};
		fChartArea.addMouseListener(mouse);
		fChartArea.addMouseMotionListener(mouse);
	}

	public int getChartType()
	{
		return fChartType;
	}

	public ChartText getHeader()
	{
		return fHeader;
	}

	public ChartText getFooter()
	{
		return fFooter;
	}

	public JCLegend getLegend()
	{
		return fLegend;
	}

	/**
	 * Replaces the header; null shows none.
	 */
	public void setHeader(ChartText header)
	{
		replace(fHeader, header, BorderLayout.NORTH);
		fHeader = header;
	}

	/**
	 * Replaces the footer; null shows none.
	 */
	public void setFooter(ChartText footer)
	{
		replace(fFooter, footer, BorderLayout.SOUTH);
		fFooter = footer;
	}

	/**
	 * Replaces the legend; null shows none.
	 */
	public void setLegend(JCLegend legend)
	{
		replace(fLegend, legend, BorderLayout.EAST);
		fLegend = legend;
	}

	private void replace(JComponent old, JComponent replacement, String position)
	{
		if (old != null)
		{
			remove(old);
		}
		if (replacement != null)
		{
			add(replacement, position);
		}
		revalidate();
		repaint();
	}

	/**
	 * While batched, changes do not repaint the chart; ending the batch repaints it once.
	 */
	public void setBatched(boolean batched)
	{
		fBatched = batched;
		if (!batched)
		{
			fChartArea.repaint();
		}
	}

	public boolean isBatched()
	{
		return fBatched;
	}

	public void setShouldAntiAlias(boolean shouldAntiAlias)
	{
		fShouldAntiAlias = shouldAntiAlias;
		fChartArea.repaint();
	}

	public boolean getShouldAntiAlias()
	{
		return fShouldAntiAlias;
	}

	/**
	 * Shows the range from start to end of the axis (a zoom by the user or the program).
	 *
	 * @param update whether the chart is repainted now
	 */
	public void zoom(double start, double end, JCAxis axis, boolean update)
	{
		axis.setMin(Math.min(start, end));
		axis.setMax(Math.max(start, end));
		if (update && !fBatched)
		{
			fChartArea.repaint();
		}
	}

	/**
	 * Moves the range the axis shows by the amount (in data units).
	 *
	 * @param batch whether the repaint waits for the end of a batch
	 */
	public void translate(double dTrans, JCAxis axis, boolean batch)
	{
		double min = axis.getMin();
		double max = axis.getMax();
		axis.setMin(min + dTrans);
		axis.setMax(max + dTrans);
		if (!batch && !fBatched)
		{
			fChartArea.repaint();
		}
	}

	public JCChartArea getChartArea()
	{
		return fChartArea;
	}

	public JCChartLabelManager getChartLabelManager()
	{
		return fLabelManager;
	}

	// ---- data views

	public int getNumData()
	{
		return fDataViews.size();
	}

	public ChartDataView getDataView(int index)
	{
		return index >= 0 && index < fDataViews.size() ? fDataViews.get(index) : null;
	}

	public List<ChartDataView> getDataView()
	{
		return new ArrayList<ChartDataView>(fDataViews);
	}

	/**
	 * Adds a data view (a plot) at the index of the drawing order.
	 */
	public ChartDataView addDataView(int index)
	{
		ChartDataView view = new ChartDataView(this, PLOT);
		fDataViews.add(Math.max(0, Math.min(index, fDataViews.size())), view);
		fChartArea.repaint();
		return view;
	}

	public void removeDataView(int index)
	{
		if (index >= 0 && index < fDataViews.size())
		{
			fDataViews.remove(index);
			fChartArea.repaint();
		}
	}

	int indexOfDataView(ChartDataView view)
	{
		return fDataViews.indexOf(view);
	}

	// ---- picking

	/**
	 * @return the data point drawn nearest the point (of the view, or of any view when null), with its
	 *         distance in pixels; a data index without a series when there is none
	 */
	public JCDataIndex pick(Point point, ChartDataView view)
	{
		JCDataIndex best = null;
		for (int v = 0; v < fDataViews.size(); v++)
		{
			ChartDataView candidate = fDataViews.get(v);
			if ((view != null && candidate != view) || !candidate.isVisible())
			{
				continue;
			}
			for (int s = 0; s < candidate.getNumSeries(); s++)
			{
				if (!candidate.getSeries(s).isVisible())
				{
					continue;
				}
				int count = Math.min(candidate.getXValues(s).length, candidate.getYValues(s).length);
				for (int p = 0; p < count; p++)
				{
					Point pixel = fChartArea.pixelOf(candidate, s, p);
					if (pixel == null)
					{
						continue;
					}
					int distance = (int) Math.round(pixel.distance(point));
					if (best == null || distance < best.getDistance())
					{
						best = new JCDataIndex(candidate, candidate.getSeries(s), s, p, distance);
					}
				}
			}
		}
		return best != null ? best : new JCDataIndex(view, null, -1, -1, Integer.MAX_VALUE);
	}

	/**
	 * @return where the point of the series is drawn, or null
	 */
	public Point unpick(int point, ChartDataViewSeries series)
	{
		if (series == null)
		{
			return null;
		}
		ChartDataView view = series.getParent();
		return fChartArea.pixelOf(view, view.indexOf(series), point);
	}

	// ---- listeners and triggers

	public void addChartListener(JCChartListener listener)
	{
		fListeners.add(listener);
	}

	public void removeChartListener(JCChartListener listener)
	{
		fListeners.remove(listener);
	}

	void firePaintChart()
	{
		for (JCChartListener listener : fListeners)
		{
			listener.paintChart(this);
		}
	}

	void fireChangeChart(JCAxis axis)
	{
		JCChartEvent event = new JCChartEvent(this, axis);
		for (JCChartListener listener : fListeners)
		{
			listener.changeChart(event);
		}
	}

	public void setTrigger(int index, EventTrigger trigger)
	{
		while (fTriggers.size() <= index)
		{
			fTriggers.add(null);
		}
		fTriggers.set(index, trigger);
	}

	public EventTrigger getTrigger(int index)
	{
		return index >= 0 && index < fTriggers.size() ? fTriggers.get(index) : null;
	}

	private void startDrag(MouseEvent e)
	{
		int modifiers = e.getModifiers() & (InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK | InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
		fDragTrigger = null;
		for (EventTrigger trigger : fTriggers)
		{
			if (trigger != null && trigger.getModifiers() == modifiers && trigger.getAction() != EventTrigger.NONE)
			{
				fDragTrigger = trigger;
				break;
			}
		}
		if (fDragTrigger != null && fChartArea.getPlotBounds().contains(e.getPoint()))
		{
			fDragStart = e.getPoint();
			fDragCurrent = e.getPoint();
		}
		else
		{
			fDragTrigger = null;
		}
	}

	private void endDrag(MouseEvent e)
	{
		if (fDragTrigger == null)
		{
			return;
		}
		JCAxis xAxis = fChartArea.getXAxis(0);
		Point start = fDragStart;
		Point end = e.getPoint();
		EventTrigger trigger = fDragTrigger;
		fDragTrigger = null;
		fDragStart = null;
		fDragCurrent = null;
		if (xAxis == null || Math.abs(end.x - start.x) < 3)
		{
			fChartArea.repaint();
			return;
		}
		double a = xAxis.toData(start.x);
		double b = xAxis.toData(end.x);
		if (trigger.getAction() == EventTrigger.ZOOM)
		{
			zoom(Math.min(a, b), Math.max(a, b), xAxis, true);
		}
		else if (trigger.getAction() == EventTrigger.TRANSLATE)
		{
			translate(-(b - a), xAxis, false);
		}
		fireChangeChart(xAxis);
		fChartArea.repaint();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		if (fDragTrigger != null && fDragStart != null && fDragCurrent != null && fDragTrigger.getAction() == EventTrigger.ZOOM)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				Rectangle plot = fChartArea.getPlotBounds();
				Point origin = fChartArea.getLocation();
				int x = Math.min(fDragStart.x, fDragCurrent.x) + origin.x;
				int width = Math.abs(fDragCurrent.x - fDragStart.x);
				g2.setColor(new Color(0, 0, 255, 40));
				g2.fillRect(x, plot.y + origin.y, width, plot.height);
				g2.setColor(Color.blue);
				g2.setStroke(new BasicStroke(1f));
				g2.drawRect(x, plot.y + origin.y, width, plot.height);
			}
			finally
			{
				g2.dispose();
			}
		}
	}
}
