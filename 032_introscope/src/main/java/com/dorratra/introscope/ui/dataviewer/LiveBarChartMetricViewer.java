/*
 * Draws one horizontal bar per subscribed metric, with an axis strip below the bars in the scroll
 * pane's column footer. initializeDefaultWidgets puts a placeholder bar at widget index 0 whose
 * tooltip is the localized no-data-provider message, and stores that text in a static field so the
 * owning figure can recognise the empty view. buildWidget then makes one bar per subscription
 * index, each tied to a HyperLinkAction for its Metric. Both mouse hyperlinks and the keyboard
 * adapter fire through HyperLinkAction, which passes the event to the owning figure's Action when
 * one is set. Each bar component hands values and scale changes to a SingleBarWidget that paints
 * the bar against the shared Scale.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.AxisLabel;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.ui.linking.HyperlinkUtilities;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.ui.widget.AContinuousValueDisplayWidget;
import com.dorratra.util.Range;
import com.dorratra.util.Scale;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LiveBarChartMetricViewer
    extends ALiveWilyWidgetMetricViewer
{
    
    private static final long serialVersionUID = 6588609144325726774L;

    /**
     * Fixed pixel height, used both for the bar component's sizes and for the height of the filled
     * rectangle.
     */
    private static final int kBarHeight = 18;
    
    /**
     * Holds the axis strip. It stays null until initialize runs, which is why setBackground checks
     * it.
     */
    protected JPanel fScalePanel;
    
    // Title of the placeholder widget shown when there is no data provider;
    // the owning figure compares against it to detect the empty view.
    private static String stDefaultTitle;
    
    public LiveBarChartMetricViewer(ALiveNumericalViewerFigure owningFigure, IDataViewerServices dataViewerServices, 
                                    ISubscriptionSetMonitor monitor)
    {
        super(owningFigure, dataViewerServices, monitor);
    }
    

    protected void initialize()
    {
        super.initialize();
        
        //if the thresholds overlap the scale, increase the max so they show up
        if (hasThresholdValue())
        {
            ThresholdValue thresholdValue = getThresholdValue();
            // Leaves headroom past the danger mark. With a danger value of 100 and a max of 110,
            // 100 * 1.2 = 120 exceeds 110, so the scale grows to 120. A max of 130 would be left
            // alone.
            if (getScale().getMax() < thresholdValue.getDangerValue() * 1.2)
            {
                getScale().expandScale(thresholdValue.getDangerValue() * 1.2);
            }
        }
        
        assert getLayout() instanceof BorderLayout;
        // The axis strip reads the viewer's live scale on every paint, so it follows later scale
        // changes without being rebuilt.
        BarChartScale barChartScale = new BarChartScale();
        fScalePanel = new JPanel(new BorderLayout());
        fScalePanel.add(barChartScale);
        fScalePanel.setBackground(this.getBackground());
        getScrollPane().setColumnFooterView(fScalePanel);
        
        // set the default accessible context for the entire viewer component
        getViewerComponent().getAccessibleContext().setAccessibleName(
            com.dorratra.ui.vpat.Messages.getString("LiveBarChart.Title"));
        
        // made the viewer and the widgets inside it keyboard focusable
        AccessibilityUtils.setWilyOnFocusBorder(getViewerComponent());
        // The listener on the viewer component lets keyboard users cycle through bars, show their
        // tooltips and open their hyperlinks.
        getViewerComponent().addKeyListener(new BarChartKeyAdapter());
    }
    
    protected void initializeDefaultWidgets()
    {
        super.initializeDefaultWidgets();

        IStringLocalizer localizer = 
            getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getStringLocalizer();
        String widgetName =
            localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "BarChartWidgetNameKey");
        String defaultTitle =
            localizer.IStringLocalizer_getFormattedLocalizedString(getClientLocale(), "Viewer_Message_No_Data_Provider", widgetName);
        
        // The placeholder's tooltip is the no-data title, because the BarChartComponent
        // constructor passes its name to setToolTipText.
        ALiveWilyWidgetMetricViewer.AViewingWidget widget = new BarChartComponent(defaultTitle, getHoleValue(), getScale(), getThresholdValue());
        // The field is static, so every viewer instance overwrites it and the last one to
        // initialize sets the value the figure compares tooltips against.
        stDefaultTitle = defaultTitle;
        widget.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The placeholder must sit at index 0 because doInitializeEmptyDataProviderView sizes its
        // label against getWidgets().get(0).
        getWidgets().add(0, widget);
        
        // There should be an empty container panel at this point.
        Assertion.wilyAssert(getContainerPanel().getComponentCount() == 1);
        
        getContainerPanel().add(widget);
    }
    
   
    /**
     * Builds the empty view by adding a label with the same no-data text, sized to match the
     * placeholder bar. Nothing is added when labels are hidden.
     */
    protected void doInitializeEmptyDataProviderView()
    {
        // labels visible might be changed to false by appearance filtering
        if(!isLabelsVisible())
            return;
        
        IStringLocalizer localizer = 
            getDataViewerServices().IDataViewerServices_getGenericServices().IGenericServices_getStringLocalizer();
        String widgetName =
            localizer.IStringLocalizer_getLocalizedString(getClientLocale(), "BarChartWidgetNameKey");
        String defaultTitle =
            localizer.IStringLocalizer_getFormattedLocalizedString(getClientLocale(), "Viewer_Message_No_Data_Provider", widgetName);

        AViewingWidget widget = (AViewingWidget) getWidgets().get(0);
         
        ExtendedJLabel label = new ExtendedJLabel(defaultTitle);
        label.setFont(KMetricViewerConstants.kDashboardLabelFont);
        label.setForeground(KMetricViewerConstants.kDashboardLabelForegroundColor);
         
        label = adjustLabelSize(label, widget);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        getLabels().add(label);

        getContainerPanel().add(label);
    }    
    
    /**
     * The bar's tooltip is the metric URL. The hyperlink action keeps the Metric itself, so a
     * click reports which metric was chosen.
     */
    protected ALiveWilyWidgetMetricViewer.AViewingWidget buildWidget(int index) 
    throws InvalidEventMarkerException
    {
        Metric metricForSubscription = getMetricForSubscription(index);
        BarChartComponent barChart = new BarChartComponent(metricForSubscription.getMetricUrl(), getHoleValue(), getScale(), getThresholdValue());
        Action hyperlinkAction = new HyperLinkAction(metricForSubscription);
        
        HyperlinkUtilities.setHyperlink(barChart, hyperlinkAction);
        barChart.setAlignmentX(Component.LEFT_ALIGNMENT);
        return barChart;
    }
    
    /**
     * Does nothing when the owning figure has no Action set.
     */
    protected void fireBarChartComponentClicked(final ActionEvent actionEvent)
    {
        if (getOwningLiveBarChartViewerFigure().getAction() != null)
            getOwningLiveBarChartViewerFigure().getAction().actionPerformed(actionEvent);
    }
    
    private LiveBarChartViewerFigure getOwningLiveBarChartViewerFigure()
    {
        // Relies on the owning figure being a LiveBarChartViewerFigure. The cast fails otherwise.
        return (LiveBarChartViewerFigure) getOwningLiveNumericalViewerFigure();
    }
    
    
    // keep the scale panel's background in sync with the viewer's
    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        if(fScalePanel != null)
            fScalePanel.setBackground(bg);
    }    
    
    /**
     * Bar row with a fixed height and a minimum width of 220 pixels that can stretch horizontally
     * without limit.
     */
    private static final class BarChartComponent
    extends ALiveWilyWidgetMetricViewer.AViewingWidget
    {
    	private static final long serialVersionUID = 3225888416745607707L;

        private SingleBarWidget fBar;

        public BarChartComponent(String name, double holeValue, Scale scale, ThresholdValue threshold)
        {
            setPreferredSize(new Dimension(220, kBarHeight));
            setMinimumSize(new Dimension(220, kBarHeight));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, kBarHeight));
            setToolTipText(name);
            fBar = new SingleBarWidget(holeValue, scale, threshold);
        }
    	
    	/* (non-Javadoc)
    	 * @see com.dorratra.introscope.ui.dataviewer.ALiveWilyWidgetMetricViewer.AViewingWidget#getColor()
    	 */
    	public Color getColor() {
    		return fBar.getBarColor();
    	}    	
    	
    	
        /**
         * Each of these overrides only forwards to the SingleBarWidget, which keeps the value,
         * range and scale used when drawing.
         */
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
            SwingAssertion.assertSwingSafe(this, "must paint from swing thread");
            
            // The bar is sized to the component's whole current area, so resizing the row rescales
            // the bar.
            fBar.draw(g, getSize());

        }
    }


    private static final class SingleBarWidget extends AContinuousValueDisplayWidget
    {
        private SingleBarWidget(double holeValue, Scale scale, ThresholdValue thresholdValue)
        {
            super(holeValue, scale, thresholdValue);
        }

        public void draw(Graphics g, Dimension d)
        {
            
            
            double value = getCurrentValue();
            
            // The hole value marks "no data", so the row is left blank.
            if (value == getHoleValue())
                return;

            
            
            // make a copy of the input dimension and the current scale so that we
            // can manipulate them at will without messing up the rest of the classes state.
            Dimension availableSpace = (Dimension)d.clone();
            Scale scale = getScale().clone();       
            
            //figure out the available real estate
            double widthOfScale = Math.abs(scale.getMax() - scale.getMin());

            
            //get everything positive
            //  get the left and right accessors
            double leftValue  = Math.min(value, 0);
            // The bar always runs between zero and the value. A value of -5 gives left -5 and
            // right 0, and a value of 30 gives left 0 and right 30.
            double rightValue = Math.max(value, 0);

            //if everything is off scale then quit
            if( (leftValue <= rightValue && rightValue < scale.getMin()) ||
                (rightValue >= leftValue && leftValue > scale.getMax()) )
            {
                // Because leftValue is never greater than rightValue, this bails out only when the
                // whole bar lies below the minimum or above the maximum.
                return;
            }
                

            //if anything is off scale then tie it to a limit
            leftValue  = (leftValue  < scale.getMin())?  scale.getMin(): leftValue;
            // Clips the bar to the scale. On a 0..100 scale, a value of 150 becomes the span
            // 0..100.
            rightValue = (rightValue > scale.getMax())?  scale.getMax(): rightValue;
            

            // We need to do the calculations in two steps because conversions to int truncate!
            // First, translate the dataValue into a percentage of the desired Scale...
            int left = (int)((leftValue-scale.getMin())/widthOfScale*availableSpace.width);
            // Worked example with a width of 220 pixels. On a -100..100 scale, a value of 50 gives
            // left = (0 + 100) / 200 * 220 = 110 and width = 50 / 200 * 220 = 55. On a 0..200
            // scale, the same value gives left 0 and width 55.
            int width = (int)(Math.abs(leftValue-rightValue)/widthOfScale*availableSpace.width);

          
            
            int height = kBarHeight;
            // The fill colour comes from the range style that the threshold assigns to this value.
            g.setColor(getRangeStyles(getThresholdValue(), value).getRawStyleForValue(value).getColor());
            assert (width >= 0 && height >= 0 && left >= 0);
            // The bar is drawn one pixel down from the top of the row.
            g.fillRect(left,1,width,height);

        }

        
        
        
        
        /*
         * @see com.dorratra.ui.widget.AContinuousValueDisplayWidget#getPreferredSize()
         */
        public Dimension getPreferredSize()
        {
            // Reports a zero size. The enclosing BarChartComponent sets the real sizes.
            return new Dimension();
        }
        
       
    }

    /**
     * Axis strip, 20 pixels high, painted under the bars from a copy of the viewer's scale.
     */
    private class BarChartScale extends JComponent
    {
        
        private static final long serialVersionUID = -6670891725899067744L;

        public BarChartScale()
        {
            setPreferredSize(new Dimension(220, 20));
            setMinimumSize(new Dimension(220, 20));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        }
        
        public Scale getBarChartScale()
        {
            // make a copy of the current scale so that we
            // can manipulate it at will without messing up the rest of the classes state.
            return LiveBarChartMetricViewer.this.getScale().clone();
        }
        
        /*
         * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
         */
        public void paintComponent(Graphics g)
        {
            Scale scale = getBarChartScale();            
            Assertion.wilyAssert(scale != null);
            if (scale == null)
                return;

            Dimension d = (Dimension)this.getSize().clone();
            
            Graphics2D g2d = (Graphics2D)g;
            AxisLabel axisLabel = new AxisLabel(scale, 0, 0, 5, true);
            axisLabel.setFont(kLegendLabelFont);
            axisLabel.setColor(kLegendLabelColor);
            // Danger and caution thresholds are marked on the axis in the shared threshold
            // colours, but only when a threshold exists and defines that level.
            if (hasThresholdValue() && getThresholdValue().hasDanger())
            {
                axisLabel.addInterestPoint(getThresholdValue().getDangerValue(), 
                                           KWilyUserInterfaceConstants.kSharedDangerThresholdColor);
            }            
            if (hasThresholdValue() && getThresholdValue().hasCaution())
            {
                axisLabel.addInterestPoint(getThresholdValue().getCautionValue(), 
                                           KWilyUserInterfaceConstants.kSharedWarningThresholdColor);
            }            
            
            // Sets the drawing colour before the axis is drawn.
            g2d.setColor(KMetricViewerConstants.kLegendLabelColor);
            axisLabel.draw(g2d, d);
        }
    }
    
    // VPAT
    private class BarChartKeyAdapter extends KeyAdapter {
    	// pointer of the current metric for which the tooltip is displayed
    	int fCurrentWidgetIndex = -1;	
    	// pointer to the current widget for which the tooltip is displayed
    	AViewingWidget fCurrentWidget = null;
    	
		/* (non-Javadoc)
		 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
		 */
		@Override
		public void keyPressed(KeyEvent e) {
            // Next and previous wrap around. With 3 widgets and the index starting at -1, the
            // first Next selects 0 and the first Previous selects 2. Next from 2 goes back to 0.
            if (KeyboardAccessDefinitions.isPrevOrNextKey(e))
            {
    			int totalWidgets = getWidgets().size();
            	if (KeyboardAccessDefinitions.isNextKey(e))
    			{
            		++fCurrentWidgetIndex;
            		if (fCurrentWidgetIndex >= totalWidgets)
            		{
            			fCurrentWidgetIndex = 0;
            		}
    			}
            	else
            	{
            		--fCurrentWidgetIndex;
            		if (fCurrentWidgetIndex < 0)
            		{
            			fCurrentWidgetIndex = totalWidgets - 1;
            		}
            	}
            	
            	// Only AViewingWidget entries get their tooltip shown and become the current
            	// widget.
            	Object aWidgetObj = getWidgets().get(fCurrentWidgetIndex);
            	if ((aWidgetObj != null) && 
            		 (aWidgetObj instanceof AViewingWidget))
            	{
	        		fCurrentWidget = (AViewingWidget) aWidgetObj;
	        		AccessibilityUtils.showStandardToolTip(fCurrentWidget);
            	}
    		}
            else if (KeyboardAccessDefinitions.isDoubleClickKey(e))
            {
            	// The double-click key does nothing until a widget has been selected with the next
            	// or previous keys.
            	if (fCurrentWidgetIndex != -1)
            	{
            		try
            		{
            			// fire the bar chart component clicked event
            			Metric metricForSubscription = getMetricForSubscription(fCurrentWidgetIndex);
            			// Builds a fresh action for the selected subscription index instead of
            			// reusing the one attached to the bar, with the same effect of forwarding
            			// to the figure's Action.
            			Action hyperlinkAction = new HyperLinkAction(metricForSubscription);     
            			ActionEvent actionEvent = new ActionEvent(e.getSource(), e.getID(),
            					"Default", e.getModifiers()); 
            			hyperlinkAction.actionPerformed(actionEvent);
            		}
            		catch (InvalidEventMarkerException ieme)
            		{
            			
            		}
            	}
            }
            else if (fCurrentWidget != null && !KeyboardAccessDefinitions.isControlKey(e))
			{
            	// Any other key except a control key hides the tooltip that is showing and clears
            	// the selection of the shown widget. The index is kept, so navigation resumes from
            	// the same place.
            	AccessibilityUtils.hideStandardToolTip(fCurrentWidget);
				fCurrentWidget = null;
				}
        }
    }
    
    private class HyperLinkAction extends AbstractAction
    {
        private static final long serialVersionUID = 4414389691191873162L;
        
        private Metric fMetric;
        
        public HyperLinkAction(Metric metric)
        {
            fMetric = metric;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Re-creates the event with the Metric as its source, so the figure's Action receives
            // the clicked metric. The ID, command, time and modifiers are copied unchanged.
            ActionEvent actionEvent = new ActionEvent(fMetric, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
            fireBarChartComponentClicked(actionEvent);
        }               
    }
    
    
    /**
     * Returns null until some viewer has run initializeDefaultWidgets.
     */
    public static String getStDefaultTitle()
    {
        return stDefaultTitle;
    }
    
}
