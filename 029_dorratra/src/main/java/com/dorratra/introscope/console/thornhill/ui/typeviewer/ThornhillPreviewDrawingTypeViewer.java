/*
 * Shows one selected item as a single figure, or as a blank named panel, inside a preview drawing
 * view. The constructor binds a figure-interaction editor to that view and builds an alert-graph
 * widget factory from the agent manager's interesting-metric mapper and the metric grouping
 * manager. displayItem asks the factory for widgets sized to the view and adapts them to the
 * historical range. It then translates them into figures, installs the first one, and for
 * historical figures refreshes the query on the helper's asynchronous executor. reset and teardown
 * clear the view and the type viewer helper, and the status panel is re-added to the view's south
 * edge after each display.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.AlertGraphWidgetFactory;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.DefaultWidgetFactory;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingView;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslator;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslatorException;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusPanel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.ResultSetTooBigException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.ui.dataviewer.IHistoricalViewerFigure;
import com.dorratra.introscope.ui.dataviewer.KMetricViewerConstants;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.jhotdraw.FigureInteractionDrawingEditor;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * This is the type viewer to be used when showing the user something
 * in a preview drawing view.
 * 
 * It is a view on a ThornhillPreviewDrawingView, which handles the 
 * actual drawing of the figures.
 */
public class ThornhillPreviewDrawingTypeViewer extends ATypeViewer
    implements IHistoricalRangeStatusBar
{
    /**
     * Assigned once in the constructor to an AlertGraphWidgetFactory; displayItem uses it to turn
     * the item into widgets.
     */
    private DefaultWidgetFactory fWidgetFactory;

    private final FigureInteractionDrawingEditor fFigureInteractionDrawingEditor;
    private final ThornhillPreviewDrawingView fThornhillPreviewDrawingView;
    private final AllManagersHandle fAllManagersHandle;
    /**
     * Figure last installed in the view by displayItem; null when translation produced no figure,
     * and cleared again by teardown.
     */
    private Figure fCurrentFigure;
    /**
     * Status panel that both displayItem and buildBlankPanel place at the south edge of the view;
     * getStatusPanel hands out this same instance.
     */
    private HistoricalRangeStatusPanel fStatusBar;

    ThornhillPreviewDrawingTypeViewer( IGenericServices genericServices,
                                       ThornhillUserInterface thornhillUserInterface )
    {
        // Base initialization runs before any field is built, so the inherited services and helper
        // exist when the view and editor are created.
        super.initialize(thornhillUserInterface, genericServices);

        setTabOrder( 15 );

        // Must be assigned before the widget factory is built below, because getAllManagersHandle
        // simply returns this field.
        fAllManagersHandle = thornhillUserInterface.getAllManagersHandle();

        fFigureInteractionDrawingEditor = new FigureInteractionDrawingEditor(genericServices);

        fThornhillPreviewDrawingView = new ThornhillPreviewDrawingView(genericServices, thornhillUserInterface,
                    fFigureInteractionDrawingEditor);

        fStatusBar = new HistoricalRangeStatusPanel(genericServices);
        fStatusBar.setStatusText(""); //$NON-NLS-1$

        // The factory needs the agent manager's interesting-metric mapper and the metric grouping
        // manager to decide which widgets an item produces.
        fWidgetFactory = new AlertGraphWidgetFactory( getAllManagersHandle().getAgentManager().getInterestingMetricMapper(),
                getAllManagersHandle().getMetricGroupingManager() );

        // The editor gets its view only after the view exists, and the tool is reset once wiring
        // is complete; displayItem resets the tool again after every display.
        fFigureInteractionDrawingEditor.setView(fThornhillPreviewDrawingView);

        ((FigureInteractionTool)fFigureInteractionDrawingEditor.tool()).reset();
    }

    private AllManagersHandle getAllManagersHandle()
    {
        return fAllManagersHandle;
    }

    //--------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar#getStatusPanel()
     */
    @Override
    public IHistoricalRangeStatusPanel getStatusPanel()
    {
        return fStatusBar;
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean isSupported(IThornhillItem item)
    {
        // Only the primary item type is compared, and the comparison uses equals against five
        // fixed types. For example, a metric item from an ordinary agent is supported, while an
        // agent item whose owning agent is a business application metric agent is rejected
        // whatever its type.
        ItemType itemType = item.getType().getPrimaryItemType();
        
        // not supported for items of business application metric agents; otherwise supported
        // only for metric groupings, metrics, metric paths, alerts and calculators

        boolean bSupported =
        		
        		!(item instanceof IAgentItem && ((IAgentItem) item).getOwningThornhillAgent ().isBusinessApplicationMetricAgent ()) &&
        				(itemType.equals(MetricGroupingItemType.kMetricGroupingItemType) ||
        				itemType.equals(MetricItemType.kMetricItemType) ||
        				itemType.equals(MetricPathItemType.kMetricPathItemType) ||
        				itemType.equals(AlertItemType.kAlertItemType) ||
        				itemType.equals(CalculatorItemType.kCalculatorItemType) );
      
        return bSupported;
    }

    //--------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#getComponent()
     */
    @Override
    public Component getComponent()
    {
        return fThornhillPreviewDrawingView;
    }

    //--------------------------------------------------------------------------------
    public ThornhillPreviewDrawingView getThornhillPreviewDrawingView()
    {
        return fThornhillPreviewDrawingView;
    }

    //--------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer#displayItem(com.dorratra.introscope.console.thornhill.manager.IThornhillItem, com.dorratra.introscope.util.HistoricalQueryRange)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange)
    {
        try
        {
            // Widgets are created for the view's current size; an empty array means nothing can be
            // drawn for this item.
            ESEWidget[] widgets = fWidgetFactory.IWidgetFactory_createWidgets(item, fThornhillPreviewDrawingView.getSize());
            if (widgets.length == 0)
            {
                // buildBlankPanel adds the status bar itself, so returning early here also skips
                // the tool reset at the end of the method.
                buildBlankPanel(item);
                return;
            }

            // A non-live range replaces the widgets with historical versions. Alerts are
            // graphified only when the item's type is a SimpleAlertItemType, and the cast to
            // Object lets that instanceof check compile whatever the declared type is.
            if ((historicalRange != null) && (!historicalRange.isLive()))
            {
                boolean graphifyAlerts = ((Object)item.getType()) instanceof SimpleAlertItemType;
                widgets = DefaultWidgetFactory.makeWidgetsHistorical(widgets,historicalRange, graphifyAlerts);
            }
            else if ((historicalRange != null) && (historicalRange.isLive()))
            {
                // A live range is not converted; instead each widget's property map receives the
                // range under the key "HistoricalQueryRange", the class's simple name. A null
                // range leaves the widgets untouched.
                for (int i = 0; i < widgets.length; i++)
                {
                    ESEWidget widget = widgets[i];
                    Map<String, HistoricalQueryRange> widgetProperties = widget.getProperties();
                    widgetProperties.put (HistoricalQueryRange.class.getSimpleName (), historicalRange );
                }
            }

            // The figures are translated for this view and registered with the helper as tracked
            // figures before one is chosen.
            Vector<Figure> figures = WidgetTranslator.widgetsToFigures( getTypeViewerHelper().getUserInterfaceServices(),
                                                                               widgets, fThornhillPreviewDrawingView );
            getTypeViewerHelper().addTrackedFigure(figures.toArray(new Figure[0]));
            
            // At most one figure is expected, because only element 0 is ever installed.
            Assertion.wilyAssert(figures.size() < 2);

            // if figures is empty, figure is null, and that should be the drawing's figure
            fCurrentFigure = figures.size() == 0 ? null : figures.elementAt(0);

            // Passing null here clears any figure previously shown in the view.
            fThornhillPreviewDrawingView.setFigure(fCurrentFigure);
            // The figure's "ShowMinMax" attribute mirrors the view's current setting as the string
            // "true" or "false"; nothing is set when there is no figure.
            if (fCurrentFigure != null && fThornhillPreviewDrawingView.isShowMinMax())
            {
                fCurrentFigure.setAttribute ("ShowMinMax", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else if (fCurrentFigure != null)
            {
                fCurrentFigure.setAttribute ("ShowMinMax", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The refresh happens only for a non-live range that yielded a figure, and only when
            // that figure is an IHistoricalViewerFigure.
            if (historicalRange != null && ! historicalRange.isLive() && figures.size() != 0)
            {
                Figure f = figures.get(0);
                if (f instanceof IHistoricalViewerFigure)
                {
                    final IHistoricalViewerFigure hgmvf = (IHistoricalViewerFigure) f;

                    // Every exception refreshQuery can raise is caught inside the task. A too-big
                    // result set is reported as an error and also logged verbosely; the other
                    // exceptions are only logged verbosely, so nothing escapes the asynchronous
                    // task.
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                hgmvf.refreshQuery ();
                            }
                            catch (ResultSetTooBigException rstbe)
                            {
                                getTypeViewerHelper().getFeedback().error(Messages.getString ("ThornhillPreviewDrawingTypeViewer.ToobigResultSetError_Log") + rstbe.toString ()); //$NON-NLS-1$
                                getTypeViewerHelper().getFeedback().verbose( rstbe );
                            }
                            catch (InterruptedException ie)
                            {
                                getTypeViewerHelper().getFeedback().verbose( ie );
                            }
                            catch (InvocationTargetException ite)
                            {
                                getTypeViewerHelper().getFeedback().verbose( ite );
                            }
                            catch (ServerNotAvailableException sna)
                            {
                                getTypeViewerHelper().getFeedback().verbose( sna );
                            }
                            catch (ESEException ese)
                            {
                                getTypeViewerHelper().getFeedback().verbose( ese );
                            }
                        }
                    };
                    try
                    {
                        // An interruption while handing the task to the executor is logged at
                        // debug level, and the display continues.
                        getTypeViewerHelper().executeAsync(runnable);
                    }
                    catch (InterruptedException ie)
                    {
                        getTypeViewerHelper().getFeedback().debug(ie);
                    }
                }
            }
        }
        catch ( WidgetTranslatorException wte )
        {
            // On a translation failure, fCurrentFigure and the view's figure keep their previous
            // values; control still falls through to the tool reset and the status bar placement.
            getTypeViewerHelper().getFeedback().verbose(wte);
        }

        ((FigureInteractionTool)fFigureInteractionDrawingEditor.tool()).reset();

        // The status bar is re-added after every successful or failed translation, so it stays at
        // the view's south edge.
        fThornhillPreviewDrawingView.add( fStatusBar, BorderLayout.SOUTH );
    }

    //--------------------------------------------------------------------------------
    /**
     * Help function, we build a blank panel, used if there is no where to go.
     * @param item
     */
    private void buildBlankPanel(IThornhillItem item)
    {
        // The view's children and figure are cleared first, so the blank panel fully replaces
        // whatever was displayed before.
        fThornhillPreviewDrawingView.removeAll();
        fThornhillPreviewDrawingView.setFigure(null);

        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( BorderFactory.createLoweredBevelBorder() );
        panel.setBackground( Color.WHITE );

        // The item's full name goes into a non-opaque text area, so the panel's white background
        // shows through behind it.
        final JTextArea label = new JTextArea( item.getFullName() );
        label.setFont( KMetricViewerConstants.kDashboardLabelFont  );
        label.setForeground( KMetricViewerConstants.kDashboardLabelForegroundColor );
        label.setOpaque( false );
        panel.add( label, BorderLayout.NORTH );

        // BorderLayout must be set before the CENTER and SOUTH constraints below are used.
        fThornhillPreviewDrawingView.setLayout( new BorderLayout() );
        JScrollPane scrollPane = new JScrollPane( panel,
                                                 ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        fThornhillPreviewDrawingView.add( scrollPane, BorderLayout.CENTER );
        fThornhillPreviewDrawingView.add( fStatusBar, BorderLayout.SOUTH );
    }

    //--------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer#teardown()
     */
    @Override
    public void teardown()
    {
        // The view and helper are reset before they are torn down, and the current figure
        // reference is dropped last.
        reset();
        fThornhillPreviewDrawingView.teardown();
        getTypeViewerHelper().teardown();
        fCurrentFigure = null;
    }

    //--------------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer#reset()
     */
    @Override
    public void reset()
    {
        // reset clears the view, its selection and the helper's state but keeps fCurrentFigure;
        // only teardown nulls that field.
        fThornhillPreviewDrawingView.reset();
        fThornhillPreviewDrawingView.clearSelection();
        getTypeViewerHelper().reset();
    }

    //--------------------------------------------------------------------------------
    @Override
    public String getName()
    {
        // The display name comes from the localizer under the key "PreviewDrawingViewName".
        return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("PreviewDrawingViewName"); //$NON-NLS-1$
    }
}
