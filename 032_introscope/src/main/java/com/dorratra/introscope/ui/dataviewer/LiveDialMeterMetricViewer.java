/*
 * Shows each subscribed metric as a dial gauge, following the same lifecycle as the bar chart
 * viewer. initializeDefaultWidgets puts a placeholder dial at index 0 whose tooltip is the
 * no-data-provider message. doInitializeEmptyDataProviderView adds a matching label sized to that
 * dial. buildWidget makes a dial per subscription index, with the metric URL as its tooltip. Each
 * DialComponent passes values, range and scale changes to a DialMeterWidget, which does the
 * drawing. Keyboard focus is shown through a focus border installed in the constructor.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.widget.DialMeterWidget;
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

public class LiveDialMeterMetricViewer extends ALiveWilyWidgetMetricViewer implements KWilyUserInterfaceConstants
{
    private static final long serialVersionUID = -5426666165990519548L;    
    /**
     * A 2-pixel margin on every side, returned on every getInsets call.
     */
    private static final Insets kInsets = new Insets(2, 2, 2, 2);    

    public LiveDialMeterMetricViewer(ALiveNumericalViewerFigure owningFigure, IDataViewerServices viewerServices,
                                     ISubscriptionSetMonitor monitor)
    {
        super(owningFigure, viewerServices, monitor);
        // VPAT
        AccessibilityUtils.setWilyOnFocusBorder(this);        
    }

    protected void initializeDefaultWidgets()
    {
        super.initializeDefaultWidgets();

        IStringLocalizer localizer = 
            getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getStringLocalizer();
        String widgetName = localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "DialMeterWidgetNameKey");
        String defaultTitle = localizer.IStringLocalizer_getFormattedLocalizedString(getClientLocale(),
            "Viewer_Message_No_Data_Provider", widgetName);
        
        // The placeholder dial's tooltip is the no-data title, because the DialComponent
        // constructor passes its name to setToolTipText.
        ALiveWilyWidgetMetricViewer.AViewingWidget widget = new DialComponent(defaultTitle, getHoleValue(), getScale(), getThresholdValue());
        widget.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Index 0 matters because doInitializeEmptyDataProviderView sizes its label against
        // getWidgets().get(0).
        getWidgets().add(0, widget);
        
        // There should be an empty container panel at this point.
        Assertion.wilyAssert(getContainerPanel().getComponentCount() == 1);
        
        getContainerPanel().add(widget);
    }
    
    
    /**
     * Adds the no-data label for the empty view. Nothing is added when labels are hidden.
     */
    protected void doInitializeEmptyDataProviderView()
    {
        // labels visible might be changed to false by appearance filtering
        if(!isLabelsVisible())
            return;
        
        IStringLocalizer localizer = 
            getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getStringLocalizer();
        String widgetName = localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "DialMeterWidgetNameKey");
        String defaultTitle = localizer.IStringLocalizer_getFormattedLocalizedString(getClientLocale(),
            "Viewer_Message_No_Data_Provider", widgetName);
        
        AViewingWidget widget = (AViewingWidget) getWidgets().get(0);

        ExtendedJLabel label = new ExtendedJLabel(defaultTitle);
        label.setFont(KMetricViewerConstants.kDashboardLabelFont);
        label.setForeground(KMetricViewerConstants.kDashboardLabelForegroundColor);

        label = adjustLabelSize(label, widget);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        getLabels().add(label);

        getContainerPanel().add(label);
        // The label is added to a panel that may already be laid out, so revalidate forces a new
        // layout that places it.
        getContainerPanel().revalidate();
    }


    public Insets getInsets()
    {
        return kInsets;
    }

    protected ALiveWilyWidgetMetricViewer.AViewingWidget buildWidget(int index) throws InvalidEventMarkerException
    {
        String metricUrl = getMetricForSubscription(index).getMetricUrl();

        DialComponent dial = new DialComponent(metricUrl, getHoleValue(), getScale(), getThresholdValue());
        dial.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Each built dial overwrites the viewer's accessible name, so it ends up as the URL of the
        // last dial built.
        getAccessibleContext().setAccessibleName(metricUrl);
        return dial;
    }

    /**
     * Dial sized at a minimum of 120 by 90 pixels that can grow without limit in both directions.
     */
    private static final class DialComponent extends ALiveWilyWidgetMetricViewer.AViewingWidget
    {
    	private static final long serialVersionUID = 2399952959487167520L;

        private DialMeterWidget fDisplay;

        public DialComponent(String name, double holeValue, Scale scale, ThresholdValue threshold)
        {
            setPreferredSize(new Dimension(120, 90));
            setMinimumSize(new Dimension(120, 90));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            setToolTipText(name);
            fDisplay = new DialMeterWidget(holeValue, scale, threshold);
        }

        /**
         * These overrides only forward to the DialMeterWidget, which keeps the value, range and
         * scale used when drawing.
         */
        protected void setCurrentValue(double value)
        {
            fDisplay.setCurrentValue(value);
        }
        
        protected void expandRange(double value)
        {
            fDisplay.expandRange(value);
        }

        protected void collapseRange(Range range)
        {
            fDisplay.collapseRange(range);
        }
        
        protected void setScale(Scale scale)
        {
            fDisplay.setScale(scale);
        }

        public void paint(Graphics g)
        {
            SwingAssertion.assertSwingSafe("must paint from swing thread");
            
            // The dial is drawn to fill the component's current size.
            fDisplay.draw(g, getSize());

        }
        
       
        
        /* (non-Javadoc)
         * @see com.dorratra.introscope.ui.dataviewer.ALiveWilyWidgetMetricViewer.AViewingWidget#getColor()
         */
        public Color getColor() {
            // Exposes the display's current bar colour, for callers that map colours to states.
            return fDisplay.getBarColor();
        }
    }
}
