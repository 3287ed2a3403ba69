/*
 * Shows each subscribed metric as an equalizer bar inside the viewer's container panel, on top of
 * the shared live widget viewer base. initializeDefaultWidgets places a placeholder bar at widget
 * index 0 and in the panel. doInitializeEmptyDataProviderView adds a localized no-data label sized
 * against that placeholder, and buildWidget makes one bar per metric index. The nested component
 * passes value, range and scale updates to an EqualizerBarWidget and draws it, asserting it is on
 * the Swing thread.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.widget.EqualizerBarWidget;
import com.dorratra.util.Range;
import com.dorratra.util.Scale;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.SwingConstants;

public class LiveEqualizerMetricViewer extends ALiveWilyWidgetMetricViewer
{
	private static final long serialVersionUID = 2642286103864618477L;
	/**
	 * Fixed border returned by getInsets: 3 pixels top, 4 left, 1 bottom, 4 right.
	 */
	private static final Insets kInsets = new Insets(3, 4, 1, 4);

	public LiveEqualizerMetricViewer(ALiveNumericalViewerFigure figure, IDataViewerServices dataViewerServices, ISubscriptionSetMonitor monitor)
	{
		super(figure, dataViewerServices, monitor);
	}
	
	protected void initializeDefaultWidgets()
	{
		super.initializeDefaultWidgets();
		//
		// create an empty view to fall back on 
		//
		IStringLocalizer stringLocalizer = getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getStringLocalizer(); 
		// The localized viewer name is substituted into the no-data message pattern on the next
		// line.
		String viewerName = stringLocalizer.IStringLocalizer_getLocalizedString(getClientLocale(), "EqualizerWidgetNameKey");
		String noDataMessage = stringLocalizer.IStringLocalizer_getFormattedLocalizedString(getClientLocale(), "Viewer_Message_No_Data_Provider", viewerName);
			
		// The placeholder bar gets the no-data message as its tooltip and shares the viewer's hole
		// value, scale and threshold.
		AViewingWidget widget = new EqualizerComponent(noDataMessage, getHoleValue(), getScale(), getThresholdValue());		  
		widget.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Index 0 is taken by this fallback widget; doInitializeEmptyDataProviderView reads it
		// back from that slot.
		getWidgets().add(0, widget);

		//
		// the container should hold exactly one component so far, else the widget and index won't match up.
		//
		Assertion.wilyAssert(getContainerPanel().getComponentCount() == 1);
		getContainerPanel().add(widget);
		
	}	
	
	protected void doInitializeEmptyDataProviderView()
	{		
		//
		// create an empty view to fall back on 
		//
		IStringLocalizer stringLocalizer = getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getStringLocalizer(); 
		String viewerName = stringLocalizer.IStringLocalizer_getLocalizedString(getClientLocale(), "EqualizerWidgetNameKey");
		String noDataMessage = stringLocalizer.IStringLocalizer_getFormattedLocalizedString(getClientLocale(), "Viewer_Message_No_Data_Provider", viewerName);
			
		// Depends on initializeDefaultWidgets having run first, since the placeholder is fetched
		// from index 0 of the widget list.
		AViewingWidget widget = (AViewingWidget)getWidgets().get(0);		
		ExtendedJLabel label = new ExtendedJLabel(noDataMessage);
		label.setFont(KMetricViewerConstants.kDashboardLabelFont);
		label.setForeground(KMetricViewerConstants.kDashboardLabelForegroundColor);
		// adjustLabelSize returns a label that replaces the local reference, so alignment is set
		// on whatever it returns.
		label = adjustLabelSize(label, widget);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setVerticalAlignment(SwingConstants.TOP);
		// The label is tracked in the label list as well as added to the panel.
		getLabels().add(label);
		getContainerPanel().add(label);		
	}
	
	protected int getViewerType()
	{
		return 111;
	}	
	
	public Insets getInsets()
	{
	   return(kInsets);
	}
	
	/**
	 * Each metric gets its own bar, with the subscribed metric's URL as tooltip; an
	 * InvalidEventMarkerException from the metric lookup passes straight to the caller.
	 */
	protected AViewingWidget buildWidget(int metricIndex) throws InvalidEventMarkerException
	{
		// equalizer widget
		EqualizerComponent widget = new EqualizerComponent(getMetricForSubscription(metricIndex).getMetricUrl(), getHoleValue(), getScale(), getThresholdValue());		
		widget.setAlignmentX(Component.LEFT_ALIGNMENT);
		return(widget);
	}
	//--------------------------------------------------------------------------------------	
	private static final class EqualizerComponent extends AViewingWidget
	{
		private static final long serialVersionUID = 8878754477764915370L;
		/**
		 * Holds the value, range, scale and threshold state and does all drawing; this component
		 * only delegates to it.
		 */
		private EqualizerBarWidget fBar;
		
        public EqualizerComponent(String name, double hole, Scale scale, ThresholdValue threshold)
        {
        	// Height is pinned at 58 pixels, while width starts at 220 and may grow without bound,
        	// so in the panel bars can stretch sideways but not vertically.
        	setPreferredSize(new Dimension(220, 58));        	
        	setMinimumSize(new Dimension(220, 58));        	
        	setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));        	
            // The name is the metric URL for a real bar, or the no-data message for the
            // placeholder.
            setToolTipText(name);
            fBar = new EqualizerBarWidget(hole, scale, threshold);
        }

        protected void setCurrentValue(double value)
		{
        	fBar.setCurrentValue(value);
		}

		protected void expandRange(double value)
		{
        	fBar.expandRange(value);
		}
		
		protected void collapseRange(Range range)
		{
        	fBar.collapseRange(range);
		}
		
		protected void setScale(Scale scale)
		{
	       fBar.setScale(scale);
		}

		public void paint(Graphics g)
		{
			// Painting off the Swing event thread trips this assertion; the bar is drawn to fill
			// the component's current size.
			SwingAssertion.assertSwingSafe(this, "must paint from swing thread");
			fBar.draw(g, getSize());
		}
		
		public Color getColor()
		{
			// Reports the bar's current color as the widget's color.
			return(fBar.getBarColor());
		}
	}
}
