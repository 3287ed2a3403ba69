/*
 * Describes a live text viewer: it declares what data it accepts (one metric, live data only,
 * string and text types, metric items) and creates a LiveTextMetricViewer bound to itself. That
 * viewer copies this figure's font, alignment and color through the getters here while it is being
 * built. Text style is exposed as the attributes TextAlign, TextColor, FontName, FontStyle and
 * FontSize, handled by the setAttribute and getAttribute overrides. Each style change stores the
 * value, then calls resetMetricViewer and changed. Replacing the data provider also resets the
 * viewer, but only when the new provider differs from the old one.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

/**
 * A viewer figure for string or collating sequence data.
 */
public class LiveTextViewerFigure extends ALiveMetricViewerFigure implements
		KESEWidgetTypes {

	private static final long serialVersionUID = 3117280599337382212L;

	/**
	 * FontName, FontStyle and FontSize each rebuild this font while keeping its other two parts.
	 */
	private Font fFont = new Font("Helvetica", Font.PLAIN, 12); //$NON-NLS-1$
	/**
	 * Alignment code as LiveTextMetricViewer reads it: 0 is left, 1 is center, 2 is right.
	 */
	private int fTextAlignment;
	private Color fTextColor;

	/**
	 * No-arg constructor.
	 */
	public LiveTextViewerFigure() {
		// Runs only the superclass constructor. The style attributes are not registered here, and
		// the alignment and text color keep their field defaults.
		super();
	}

	/**
	 * Constructor with specified viewer services and container
	 */
	public LiveTextViewerFigure(IDataViewerServices viewerServices,
			Container parent) {
		super(viewerServices, parent);

		// Support any additional attributes not in our superclass.
		addSupportedAttribute("TextAlign"); //$NON-NLS-1$
		addSupportedAttribute("TextColor"); //$NON-NLS-1$
		addSupportedAttribute("FontName"); //$NON-NLS-1$
		addSupportedAttribute("FontStyle"); //$NON-NLS-1$
		addSupportedAttribute("FontSize"); //$NON-NLS-1$

		setAttribute("TextAlign", //$NON-NLS-1$
				new Integer(0));
		setAttribute("TextColor", //$NON-NLS-1$
				Color.black);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#getViewerType()
	 */
	@Override
	public String IDataViewingFigure_getViewerType() {
		return "LiveText"; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#getViewerNameKey()
	 */
	@Override
	public String IDataViewingFigure_getViewerNameKey() {
		// The same key LiveTextMetricViewer uses to name the widget in its no-data-provider
		// message.
		return "TextViewerWidgetNameKey"; //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewSingleMetric()
	 */
	@Override
	public boolean IDataViewingFigure_canViewSingleMetric() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewMultipleMetrics()
	 */
	@Override
	public boolean IDataViewingFigure_canViewMultipleMetrics() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewLiveData()
	 */
	@Override
	public boolean IDataViewingFigure_canViewLiveData() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewHistoricalData()
	 */
	@Override
	public boolean IDataViewingFigure_canViewHistoricalData() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewAlert()
	 */
	@Override
	public boolean IDataViewingFigure_canViewAlert() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#alertMustAccompanyMetrics()
	 */
	@Override
	public boolean IDataViewingFigure_alertMustAccompanyMetrics() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewMetricPath()
	 */
	@Override
	public boolean IDataViewingFigure_canViewMetricPath() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#getViewableMetricTypes()
	 */
	@Override
	public KViewableMetricTypes.ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes() {
		return new KViewableMetricTypes.ViewableMetricType[] { KViewableMetricTypes.ViewableMetricType.kStringMetricType, KViewableMetricTypes.ViewableMetricType.kTextMetricType };
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewerFigure#createLiveMetricViewer(com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor)
	 */
	@Override
	protected ALiveMetricViewer createLiveMetricViewer(
			ISubscriptionSetMonitor subscriptionSetMonitor) {
		// The viewer gets this figure so its initialize can copy the font, alignment and color
		// from it.
		return new LiveTextMetricViewer(this, getDataViewerServices(), subscriptionSetMonitor);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewerFigure#getSupportedItemTypes()
	 */
	@Override
	public ItemType[] getSupportedItemTypes() {
		return new ItemType[] { MetricItemType.kMetricItemType };
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.AViewingFigure#setAttribute(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setAttribute(String name, Object value) {
		try {
			// Example: with 12-point plain Helvetica, ("FontSize", 18) gives plain Helvetica at 18
			// points. The value must be a String for FontName, an Integer for the style, size and
			// alignment, and a Color for TextColor; anything else throws ClassCastException.
			if (name.equals("FontName")) { //$NON-NLS-1$
				fFont = new Font((String) value, fFont.getStyle(), fFont
						.getSize());
				resetMetricViewer();
				changed();
			} else if (name
					.equals("FontStyle")) { //$NON-NLS-1$
				fFont = new Font(fFont.getFamily(), ((Integer) value)
						.intValue(), fFont.getSize());
				resetMetricViewer();
				changed();
			} else if (name
					.equals("FontSize")) { //$NON-NLS-1$
				fFont = new Font(fFont.getFamily(), fFont.getStyle(),
						((Integer) value).intValue());
				resetMetricViewer();
				changed();
			} else if (name
					.equals("TextAlign")) { //$NON-NLS-1$
				fTextAlignment = ((Integer) value).intValue();
				resetMetricViewer();
				changed();
			} else if (name
					.equals("TextColor")) { //$NON-NLS-1$
				fTextColor = (Color) value;
				resetMetricViewer();
				changed();
			} else {
				// A FigureAlreadyReleasedException from resetMetricViewer or the superclass is
				// swallowed. For a style attribute the field is already updated, but changed is
				// skipped.
				super.setAttribute(name, value);
			}
		} catch (FigureAlreadyReleasedException ex) {
			// Ignore this exception.
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.AViewingFigure#getAttribute(java.lang.String)
	 */
	@Override
	public Object getAttribute(String name) {
		if (name.equals("FontName")) { //$NON-NLS-1$
			// Values are read back from the current font, with style and size boxed as Integer.
			return getFont().getFamily();
		} else if (name
				.equals("FontStyle")) { //$NON-NLS-1$
			return new Integer(getFont().getStyle());
		} else if (name
				.equals("FontSize")) { //$NON-NLS-1$
			return new Integer(getFont().getSize());
		} else if (name
				.equals("TextAlign")) { //$NON-NLS-1$
			return new Integer(getTextAlignment());
		} else if (name
				.equals("TextColor")) { //$NON-NLS-1$
			return getTextColor();
		} else {
			return super.getAttribute(name);
		}
	}

	/**
	 * @return Font to use.
	 */
	public Font getFont() {
		return fFont;
	}

	/**
	 * @return Text alignment to use.
	 */
	public int getTextAlignment() {
		return fTextAlignment;
	}

	/**
	 * @return Color to use.
	 */
	public Color getTextColor() {
		return fTextColor;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewerFigure#setDataProvider(com.dorratra.introscope.spec.server.MetricDataSource)
	 */
	@Override
	protected synchronized void setDataProvider(MetricDataSource dataProvider) {
		// The old provider must be captured before super replaces it. When equals reports the same
		// provider, the viewer is not reset.
		MetricDataSource oldDataProvider = getDataProvider();
		super.setDataProvider(dataProvider);
		try {
			if (!oldDataProvider.equals(dataProvider)) {
				resetMetricViewer();
			}
		} catch (FigureAlreadyReleasedException ex) {
			// Ignore this exception.
		}
	}
}
