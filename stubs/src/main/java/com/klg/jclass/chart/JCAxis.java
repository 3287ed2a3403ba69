/*
 * Stand-in for JClass Chart (com.klg.jclass.chart), which no registry serves: the members the
 * console calls, written from its callers; the charts are drawn with Java2D.
 */
package com.klg.jclass.chart;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An axis of a chart area: its range (set, or from the data of the views drawn against it), its
 * labels (numbers, or times from a time base when the annotation method is 2) and grid, and the
 * mapping between its values and pixels.
 */
public class JCAxis
{
	public static final int VALUE = 0;

	public static final int TIME_LABELS = 2;

	private JCChartArea fChartArea;

	private boolean fVertical;

	private double fMin = 0;

	private double fMax = 1;

	private boolean fMinIsDefault = true;

	private boolean fMaxIsDefault = true;

	private boolean fReversed;

	private int fPlacement;

	private int fAnnotationMethod = VALUE;

	private Date fTimeBase = new Date(0);

	private String fTimeFormat = "%H:%M:%S";

	private Locale fTimeAnnotationLocale = Locale.getDefault();

	private int fPrecision = -1;

	private boolean fDecimalPadded;

	private double fNumSpacing;

	private boolean fNumSpacingIsDefault = true;

	private boolean fGridVisible;

	private final JCChartStyle fGridStyle = new JCChartStyle(new JCLineStyle(1, Color.lightGray, JCLineStyle.SOLID), new JCFillStyle(), new JCSymbolStyle());

	private JCLabelGenerator fLabelGenerator;

	private boolean fVisible = true;

	private boolean fHasTimeSeriesAnnotationData;

	private final List<TimeSeriesDataView> fDataViews = new ArrayList<TimeSeriesDataView>();

	/** the pixels the axis maps its range onto (set at each layout) */
	private int fPixelStart;

	private int fPixelEnd = 100;

	private Rectangle fAxisBounds = new Rectangle();

	private JCValueLabel[] fGeneratedValueLabels = new JCValueLabel[0];

	public JCAxis()
	{
	}

	JCAxis(JCChartArea chartArea, boolean vertical)
	{
		fChartArea = chartArea;
		fVertical = vertical;
	}

	void attach(JCChartArea chartArea, boolean vertical)
	{
		fChartArea = chartArea;
		fVertical = vertical;
	}

	public boolean isVertical()
	{
		return fVertical;
	}

	// ---- range

	public double getMin()
	{
		if (fMinIsDefault && fChartArea != null)
		{
			double[] range = fChartArea.dataRange(this);
			if (range != null)
			{
				return range[0];
			}
		}
		return fMin;
	}

	public void setMin(double min)
	{
		fMin = min;
		fMinIsDefault = false;
		repaintChart();
	}

	public double getMax()
	{
		if (fMaxIsDefault && fChartArea != null)
		{
			double[] range = fChartArea.dataRange(this);
			if (range != null)
			{
				return range[1];
			}
		}
		return fMax;
	}

	public void setMax(double max)
	{
		fMax = max;
		fMaxIsDefault = false;
		repaintChart();
	}

	public boolean getMinIsDefault()
	{
		return fMinIsDefault;
	}

	public void setMinIsDefault(boolean isDefault)
	{
		fMinIsDefault = isDefault;
		repaintChart();
	}

	public boolean getMaxIsDefault()
	{
		return fMaxIsDefault;
	}

	public void setMaxIsDefault(boolean isDefault)
	{
		fMaxIsDefault = isDefault;
		repaintChart();
	}

	public boolean isReversed()
	{
		return fReversed;
	}

	public void setReversed(boolean reversed)
	{
		fReversed = reversed;
		repaintChart();
	}

	// ---- labels

	public int getPlacement()
	{
		return fPlacement;
	}

	public void setPlacement(int placement)
	{
		fPlacement = placement;
	}

	public int getAnnotationMethod()
	{
		return fAnnotationMethod;
	}

	public void setAnnotationMethod(int method)
	{
		fAnnotationMethod = method;
		repaintChart();
	}

	public Date getTimeBase()
	{
		return new Date(fTimeBase.getTime());
	}

	public void setTimeBase(Date timeBase)
	{
		fTimeBase = new Date(timeBase.getTime());
		repaintChart();
	}

	public String getTimeFormat()
	{
		return fTimeFormat;
	}

	/**
	 * @param timeFormat a SimpleDateFormat pattern, or one with %-codes (%H hour, %M minute, %S
	 *            second, %d day, %m month, %y year, %a weekday, %b month name)
	 */
	public void setTimeFormat(String timeFormat)
	{
		fTimeFormat = timeFormat;
		repaintChart();
	}

	public void setTimeAnnotationLocale(Locale locale)
	{
		fTimeAnnotationLocale = locale;
	}

	public int getPrecision()
	{
		return fPrecision;
	}

	public void setPrecision(int precision)
	{
		fPrecision = precision;
		repaintChart();
	}

	public void setDecimalPadded(boolean padded)
	{
		fDecimalPadded = padded;
	}

	public double getNumSpacing()
	{
		if (fNumSpacingIsDefault)
		{
			return niceSpacing(getMax() - getMin());
		}
		return fNumSpacing;
	}

	public void setNumSpacing(double spacing)
	{
		fNumSpacing = spacing;
		fNumSpacingIsDefault = false;
		repaintChart();
	}

	public void setNumSpacingIsDefault(boolean isDefault)
	{
		fNumSpacingIsDefault = isDefault;
		repaintChart();
	}

	private static double niceSpacing(double range)
	{
		if (!(range > 0))
		{
			return 1;
		}
		double rough = range / 5;
		double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
		double residual = rough / magnitude;
		double nice = residual > 5 ? 10 : residual > 2 ? 5 : residual > 1 ? 2 : 1;
		return nice * magnitude;
	}

	public boolean getGridVisible()
	{
		return fGridVisible;
	}

	public void setGridVisible(boolean visible)
	{
		fGridVisible = visible;
		repaintChart();
	}

	public JCChartStyle getGridStyle()
	{
		return fGridStyle;
	}

	public JCLabelGenerator getLabelGenerator()
	{
		return fLabelGenerator;
	}

	public void setLabelGenerator(JCLabelGenerator generator)
	{
		fLabelGenerator = generator;
	}

	public boolean isVisible()
	{
		return fVisible;
	}

	public void setVisible(boolean visible)
	{
		fVisible = visible;
		repaintChart();
	}

	public boolean getHasTimeSeriesAnnotationData()
	{
		return fHasTimeSeriesAnnotationData;
	}

	public void setHasTimeSeriesAnnotationData(boolean has)
	{
		fHasTimeSeriesAnnotationData = has;
		repaintChart();
	}

	/**
	 * @return the text of the label at the value
	 */
	String labelText(double value)
	{
		if (fAnnotationMethod == TIME_LABELS)
		{
			return new SimpleDateFormat(toPattern(fTimeFormat), fTimeAnnotationLocale).format(valueToDate(value));
		}
		int precision = fPrecision >= 0 ? fPrecision : Math.max(0, (int) -Math.floor(Math.log10(Math.max(1e-9, getNumSpacing()))));
		if (fLabelGenerator != null)
		{
			Object label = fLabelGenerator.makeLabel(value, precision);
			return label == null ? "" : label.toString();
		}
		StringBuilder pattern = new StringBuilder("#,##0");
		if (precision > 0)
		{
			pattern.append('.');
			for (int i = 0; i < precision; i++)
			{
				pattern.append(fDecimalPadded ? '0' : '#');
			}
		}
		return new DecimalFormat(pattern.toString()).format(value);
	}

	private static String toPattern(String format)
	{
		if (format == null || format.indexOf('%') < 0)
		{
			return format == null ? "HH:mm:ss" : format;
		}
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < format.length(); i++)
		{
			char c = format.charAt(i);
			if (c == '%' && i + 1 < format.length())
			{
				char code = format.charAt(++i);
				switch (code)
				{
					case 'H':
						pattern.append("HH");
						break;
					case 'I':
						pattern.append("hh");
						break;
					case 'M':
						pattern.append("mm");
						break;
					case 'S':
						pattern.append("ss");
						break;
					case 'p':
						pattern.append("a");
						break;
					case 'd':
						pattern.append("dd");
						break;
					case 'm':
						pattern.append("MM");
						break;
					case 'y':
						pattern.append("yy");
						break;
					case 'Y':
						pattern.append("yyyy");
						break;
					case 'a':
						pattern.append("EEE");
						break;
					case 'A':
						pattern.append("EEEE");
						break;
					case 'b':
						pattern.append("MMM");
						break;
					case 'B':
						pattern.append("MMMM");
						break;
					default:
						pattern.append(code);
				}
			}
			else if (Character.isLetter(c))
			{
				pattern.append('\'').append(c).append('\'');
			}
			else
			{
				pattern.append(c);
			}
		}
		return pattern.toString();
	}

	/**
	 * Works out the labels of the range at the number spacing.
	 */
	JCValueLabel[] generateValueLabels()
	{
		double min = getMin();
		double max = getMax();
		double spacing = getNumSpacing();
		List<JCValueLabel> labels = new ArrayList<JCValueLabel>();
		if (spacing > 0 && max > min && (max - min) / spacing < 1000)
		{
			for (double v = Math.ceil(min / spacing) * spacing; v <= max + spacing * 1e-9; v += spacing)
			{
				labels.add(new JCValueLabel(v, labelText(v)));
			}
		}
		fGeneratedValueLabels = labels.toArray(new JCValueLabel[labels.size()]);
		return fGeneratedValueLabels;
	}

	public JCValueLabel[] getGeneratedValueLabels()
	{
		return fGeneratedValueLabels.clone();
	}

	// ---- values, dates and pixels

	public double dateToValue(Date date)
	{
		return (date.getTime() - fTimeBase.getTime()) / 1000.0;
	}

	public Date valueToDate(double value)
	{
		return new Date(fTimeBase.getTime() + Math.round(value * 1000.0));
	}

	void setPixelRange(int start, int end)
	{
		fPixelStart = start;
		fPixelEnd = end;
	}

	void setAxisBounds(Rectangle bounds)
	{
		fAxisBounds = new Rectangle(bounds);
	}

	/**
	 * @return where the axis (its labels and annotations) is drawn in the chart area
	 */
	public Rectangle getAxisBounds()
	{
		return new Rectangle(fAxisBounds);
	}

	public int getLeft()
	{
		return fAxisBounds.x;
	}

	public int getHeight()
	{
		return fAxisBounds.height;
	}

	public int getWidth()
	{
		return fAxisBounds.width;
	}

	public int toPixel(double value)
	{
		double min = getMin();
		double max = getMax();
		double fraction = max > min ? (value - min) / (max - min) : 0;
		if (fReversed)
		{
			fraction = 1 - fraction;
		}
		return (int) Math.round(fPixelStart + fraction * (fPixelEnd - fPixelStart));
	}

	public double toData(int pixel)
	{
		double min = getMin();
		double max = getMax();
		double fraction = fPixelEnd != fPixelStart ? (pixel - fPixelStart) / (double) (fPixelEnd - fPixelStart) : 0;
		if (fReversed)
		{
			fraction = 1 - fraction;
		}
		return min + fraction * (max - min);
	}

	public double toData(Point point)
	{
		return toData(fVertical ? point.y : point.x);
	}

	// ---- time series annotations

	/**
	 * @return the index'th time series annotation view of the axis (made when first asked for)
	 */
	public TimeSeriesDataView getDataView(int index)
	{
		while (fDataViews.size() <= index)
		{
			fDataViews.add(new TimeSeriesDataView(this));
		}
		return fDataViews.get(index);
	}

	List<TimeSeriesDataView> getDataViews()
	{
		return fDataViews;
	}

	/**
	 * @return the annotation points nearest the point, nearest first (one per series that has a point
	 *         within the axis); an empty array when the point is not over the axis
	 */
	public JCTimeSeriesDataIndex[] pick(Point point, int viewIndex)
	{
		List<JCTimeSeriesDataIndex> found = new ArrayList<JCTimeSeriesDataIndex>();
		if (!fAxisBounds.contains(point))
		{
			return new JCTimeSeriesDataIndex[0];
		}
		for (int v = 0; v < fDataViews.size(); v++)
		{
			if (viewIndex >= 0 && v != viewIndex)
			{
				continue;
			}
			TimeSeriesDataView view = fDataViews.get(v);
			for (int s = 0; s < view.getNumSeries(); s++)
			{
				double[] values = view.getSeries(s).getValues();
				int best = -1;
				int bestDistance = Integer.MAX_VALUE;
				for (int p = 0; p < values.length; p++)
				{
					int distance = Math.abs(toPixel(values[p]) - (fVertical ? point.y : point.x));
					if (distance < bestDistance)
					{
						best = p;
						bestDistance = distance;
					}
				}
				if (best >= 0)
				{
					found.add(new JCTimeSeriesDataIndex(view, s, best, bestDistance));
				}
			}
		}
		java.util.Collections.sort(found, new java.util.Comparator<JCTimeSeriesDataIndex>()
		{
			public int compare(JCTimeSeriesDataIndex a, JCTimeSeriesDataIndex b)
			{
				return a.getDistance() - b.getDistance();
			}
		});
		return found.toArray(new JCTimeSeriesDataIndex[found.size()]);
	}

	// ---- repainting

	public void setChanged(boolean changed, int type, boolean recalc)
	{
		if (changed)
		{
			repaintChart();
		}
	}

	public void setChanged(boolean changed, int type)
	{
		setChanged(changed, type, true);
	}

	void repaintChart()
	{
		if (fChartArea != null)
		{
			fChartArea.repaint();
		}
	}
}
