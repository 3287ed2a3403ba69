/*
 * Displays one dashboard as a drawing of widget figures, and uses a card layout to switch to an
 * error card when the widgets cannot be translated. A listener on the dashboard hands descriptor
 * changes to the Swing thread, which rebuilds the drawing from the descriptor's widgets. Each
 * widget is first bound to the current agent lens and tagged with the current historical query
 * range, then turned into figures and sized to the descriptor. setAgentLens and
 * setHistoricalQueryRange change those two inputs under a shared lock and patch the figures
 * already drawn. Removal from a cache, or finalization, tears the panel down.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.viewer;

import CH.ifa.draw.figures.GroupFigure;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.standard.FigureEnumerator;

import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEvent;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboardEventAdapter;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.DefaultWidgetFactory;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.IntroscopeDrawingHelper;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillConsoleDrawingView;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslator;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslatorException;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.jhotdraw.ExtendedStandardDrawing;
import com.dorratra.ui.jhotdraw.FigureInteractionDrawingEditor;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJPanel;
import com.dorratra.util.adt.ICacheable;
import com.dorratra.util.adt.NotifyingCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Responsible for viewing a given dashboard.
 */
public class DashboardViewerPanel extends JPanel implements KThornhillConsoleStringsKeys, ICacheable
{
    private static final long serialVersionUID = -4664185214792861010L;
    private final IGenericServices fGenericServices;
    private final ThornhillUserInterface fThornhillUI;
    private ThornhillDashboard fDashboard;
    private DashboardEventHandler fDashboardListener;
    private FigureInteractionDrawingEditor fFigureInteractionDrawingEditor;
    private CardLayout fCardLayout;
    private ExtendedStandardDrawing fDrawing;
    private ThornhillConsoleDrawingView fDrawingView;

    private static final String kDashboardView = "DASHBOARD_VIEW";

    private static final String kErrorView = "ERROR_VIEW";

    /**
     * A null range leaves widgets untouched. A live range is copied into each widget's properties.
     * A non-live range turns the widgets historical.
     */
    private HistoricalQueryRange fHistoricalQueryRange;   
    /**
     * Last descriptor received from the dashboard. It stays null until the first change event, and
     * while it is null setHistoricalQueryRange works on an empty widget list and setAgentLens
     * skips rebinding.
     */
    private ESEDashboardDescriptor fCurrentDescriptor;
    private AgentLens fAgentLens;

    /**
     * Sends descriptor changes through the async path, so the rebuild runs on the Swing thread
     * that noticeDashboardDescriptorChangedSync asserts.
     */
    private class DashboardEventHandler extends ThornhillDashboardEventAdapter
    {
        public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillDashboardEvent event)
        {
            ESEDashboardDescriptor newDescriptor = event.getCurrentESEDashboardDescriptor();
            noticeDashboardDescriptorChangedAsync(newDescriptor);
        }
    }
    /**
     * Guards the fields shared by the Swing thread, the finalizer and callers of the two setters.
     */
    private final Object fStateLock = new Object() {};
    private AgentLensFeedbackPanel fAgentLensPanel;
    /**
     * Set at the end of teardown so that any later call returns at once.
     */
    private boolean fTorndown = false;

    public DashboardViewerPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, 
    		ThornhillDashboard dashboard, HistoricalQueryRange hsqr, AgentLens agentLens)
    {
        this.fGenericServices = genericServices;
        this.fThornhillUI = thornhillUI;
        this.fDashboard = dashboard;
        this.fHistoricalQueryRange = hsqr;
        this.fAgentLens = agentLens;
        // Holds two cards: the dashboard view and the error view, selected by the kDashboardView
        // and kErrorView keys.
        fCardLayout = new CardLayout();
        this.setLayout(fCardLayout);
        setName(dashboard.getName());
        
        JPanel dashboardPanel = new ExtendedJPanel();
        dashboardPanel.setLayout( new BorderLayout() );        
        dashboardPanel.setOpaque(true);
        dashboardPanel.setBackground(dashboard.getCurrentESEDashboardDescriptor().getBackground());
                
        // Flattens group figures into their members as they are added (see
        // FixGroupSelectionDrawing).
        fDrawing = new FixGroupSelectionDrawing();
        fFigureInteractionDrawingEditor = new FigureInteractionDrawingEditor(getGenericServices());
        fDrawingView = new ThornhillConsoleDrawingView(getGenericServices(), 
                getThornhillUI(), null, this.fFigureInteractionDrawingEditor, dashboard.getName());
        fDrawingView.setDrawing(this.fDrawing);
        // The editor and the view refer to each other, so the view is given the editor and then
        // the editor is given the view.
        this.fFigureInteractionDrawingEditor.setView(fDrawingView);

        fAgentLensPanel = new AgentLensFeedbackPanel(genericServices, dashboard);
        fAgentLensPanel.setBorderToLabel();
        dashboardPanel.add(fAgentLensPanel, BorderLayout.NORTH );
        
        JPanel dbViewPanel = new JPanel();
        dbViewPanel.setLayout( new BoxLayout( dbViewPanel, BoxLayout.Y_AXIS ));                
        this.fDrawingView.setAlignmentX(LEFT_ALIGNMENT);        
        dbViewPanel.add(this.fDrawingView);        
        dbViewPanel.setBackground(dashboard.getCurrentESEDashboardDescriptor().getBackground());
        dashboardPanel.add(dbViewPanel, BorderLayout.CENTER );

        JPanel errorPanel = new ExtendedJPanel();
        errorPanel.add(new ExtendedJLabel( 
                this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "DashboardUnreadableErrorMessage", 
                        "Dashboard_Noun", 
                        true)));
        
        this.add(dashboardPanel, kDashboardView);
        this.add(errorPanel, kErrorView);
        // The dashboard card shows first; a failed translation in the rebuild switches to the
        // error card.
        this.fCardLayout.show(this, kDashboardView);

        this.fDashboardListener = new DashboardEventHandler();
        // Added only after the drawing, view and lens panel exist, because the rebuild this
        // listener triggers uses all of them.
        dashboard.addBroadcastListenerWithRewind(this.fDashboardListener);
        this.setFocusable(false);
    }

    public ComponentDrawingView getDrawingView()
    {
        return fDrawingView;
    }
    
    private ThornhillUserInterface getThornhillUI()
    {
        return this.fThornhillUI;
    }
    
    private IGenericServices getGenericServices()
    {
        return this.fGenericServices;
    }
    
    private IModuleFeedbackChannel getModuleFeedback()
    {
        return this.getGenericServices().IGenericServices_getModuleFeedback();
    }
    
    private IStringLocalizer getStringLocalizer()
    {
        return this.getGenericServices().IGenericServices_getStringLocalizer();
    }

    /**
     * Collection also runs teardown; if the panel was already torn down, the fTorndown check makes
     * it return at once.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        teardown();
    }
    
    /**
     * Queues teardown on the Swing thread, which teardown asserts it runs on.
     */
    private void teardownAsync()
    {
        SwingUtilities.invokeLater(new Runnable()
                {
            public void run()
            {
                teardown();
            }
                });
    }
    
    /**
     * Empties the panel, tears down the view and editor, releases the drawing, unregisters from
     * the dashboard and nulls those references. Afterwards getThornhillDashboard returns null, and
     * queued rebuilds do nothing because fDrawing is null.
     */
    public void teardown()
    {
        if (fTorndown)
        {
            // already torn down.
            return;
        }
        
        SwingAssertion.assertSwingSafe(this); // be sure to call this with a swing thread on self!
        
        // since this could be called asynchronously by the finalizer,
        // manually synchronize.
        synchronized (fStateLock)
        {
            this.removeAll();
            this.fDrawingView.teardown();
            this.fDrawingView = null;
            this.fDrawing.release();
            this.fDrawing.removeAll();
            this.fDrawing = null;
            
            // Unregistering stops further descriptor events from queuing rebuilds for this panel.
            this.fDashboard.removeBroadcastListener(fDashboardListener);
            this.fFigureInteractionDrawingEditor.teardown();
            this.fDashboard = null;
            this.fDashboardListener = null;
            this.fFigureInteractionDrawingEditor = null;
            this.fCardLayout = null;
            fTorndown = true;
        }
    }
    
    public ThornhillDashboard getThornhillDashboard()
    {
        return this.fDashboard;
    }

    public void noticeDashboardDescriptorChangedAsync(final ESEDashboardDescriptor newDescriptor)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                noticeDashboardDescriptorChangedSync(newDescriptor);
            }
        });
    }

    /**
     * Must run on the Swing thread. It replaces every figure with ones translated from the new
     * descriptor's lensed and range-tagged widgets, then resizes the view and resets the
     * interaction tool.
     */
    public void noticeDashboardDescriptorChangedSync(ESEDashboardDescriptor newDescriptor)
    {
        synchronized (fStateLock)
        {
            // The lens is read once here, so the lens panel and the widget rebinding below see the
            // same value.
            AgentLens agentLens = this.fAgentLens;
            
            SwingAssertion.assertSwingSafe(this); // be sure to call this with a swing thread on self!
            this.fCurrentDescriptor = newDescriptor;
            // Null only after teardown, which lets a rebuild queued before teardown finish without
            // touching released objects.
            if (this.fDrawing != null)
            {
                this.fDrawing.removeAll(this.fDrawing.figures());
                ESEWidget[] widgets = newDescriptor.getWidgetList();
                widgets = getLensedHistoricalWidgets(widgets);
                fAgentLensPanel.setAgentLens(agentLens);
                try
                {
                    Vector<Figure> figures = WidgetTranslator.widgetsToFigures(getThornhillUI(), widgets, this.fDrawingView);
                    this.fDrawing.addAll(new FigureEnumerator(figures));
                    this.fCardLayout.show(this, kDashboardView);
                } 
                catch (WidgetTranslatorException wte)
                {
                    getModuleFeedback().verbose(wte);
                    this.fCardLayout.show(this, kErrorView);
                }
                // Runs whether translation succeeded or not, so the view always refers to the
                // current drawing, empty or filled.
                this.fDrawingView.setDrawing(this.fDrawing);
                
                // The view is sized to the descriptor's pixel width and height, not to the figures
                // it holds.
                this.fDrawingView.constrainSize(new Dimension(newDescriptor.getPixelWidth(), newDescriptor.getPixelHeight()));
                ((FigureInteractionTool)this.fFigureInteractionDrawingEditor.tool()).reset(); // ok to do, always called from swing.
                // Newly created figures are refreshed against the current range.
                IntroscopeDrawingHelper.refreshHistoricalViewers(this.fHistoricalQueryRange, this.fDrawing);
            }
        }
    }
    
    /**
     * Returns the widgets after applying the lens and then the range. An empty array comes back
     * unchanged. When the lens fails to apply, the failure is logged and the unlensed widgets
     * carry on to the range step. For a live range each widget is copied with the range added to
     * its properties; one level of group members is copied the same way, and the group widget
     * itself keeps its original properties.
     */
    private ESEWidget[] getLensedHistoricalWidgets(ESEWidget[] widgets)
    {
        if(widgets.length == 0)
            return widgets;
        AgentLens agentLens = this.fAgentLens;
        if (agentLens != null)
        {
            try
            {
                widgets = DefaultWidgetFactory.applyLensToWidgets(widgets, agentLens.getAgentSpecifier(), 
                    this.fThornhillUI.getAllManagersHandle());
            } 
            catch (ESEException e)
            {
                getModuleFeedback().error(
                        Messages.getString("DashboardViewerPanel.DashboardLensError_Log",  //$NON-NLS-1$ 
                                this.fDashboard.getFullNameAndDomain()));
                getModuleFeedback().verbose(e);
            }
            catch (NullPointerException e)
            {
                getModuleFeedback().verbose(e);
            }
        }
        
        if(this.fHistoricalQueryRange != null && !this.fHistoricalQueryRange.isLive()){
            widgets = DefaultWidgetFactory.makeWidgetsHistorical(widgets, 
                this.fHistoricalQueryRange);
        }
        else if(this.fHistoricalQueryRange !=null && this.fHistoricalQueryRange.isLive()){
            // live range: copy each widget (and group members) with the range added to its properties
            ESEWidget[] tempWidgets = new ESEWidget[widgets.length];
            for(int i=0; i<widgets.length;i++){
                ESEWidget widget=widgets[i];
                if(widget.getType().equals("Group")){
                    List subWidgets=widget.getWidgetList();
                    ESEWidget innerWidget=null;
                    List tw=new ArrayList();
                    for (Iterator listIterator = subWidgets.iterator(); listIterator.hasNext();) {
                        innerWidget = (ESEWidget)listIterator.next();
                        // The range is put before putAll, so a member that already has a
                        // HistoricalQueryRange property keeps its own value. For example, {A=1}
                        // becomes {HistoricalQueryRange=range, A=1}.
                        Map widProps = new HashMap();
                        widProps.put("HistoricalQueryRange", fHistoricalQueryRange);
                        widProps.putAll(innerWidget.getProperties());
                        // The member's own widget list is passed through as is, so members of
                        // nested groups are not tagged.
                        tw.add(new ESEWidget(innerWidget.getType(), innerWidget.getRectangle(), widProps, innerWidget.getWidgetList()));
                    }
                    // The group keeps its own properties and receives the tagged member copies.
                    tempWidgets[i]=new ESEWidget(widget.getType(), widget.getRectangle(), widget.getProperties(), tw);
                }
                else{
                    Map props=new HashMap();
                    props.put("HistoricalQueryRange", fHistoricalQueryRange);
                    props.putAll(widget.getProperties());
                    tempWidgets[i]=new ESEWidget(widget.getType(), widget.getRectangle(), props, widget.getWidgetList());
                }
            }
            return tempWidgets;
        }
        return widgets;
    }

    public void ICacheable_addedToCache(NotifyingCache cache)
    {
        // nop
    }

    /**
     * Removal from the cache queues teardown on the Swing thread rather than running it on the
     * caller's thread.
     */
    public void ICacheable_removedFromCache(NotifyingCache cache)
    {
        this.teardownAsync();
    }
    
	/**
	 * Adds no figure whose class is exactly GroupFigure; it adds that group's members instead,
	 * recursing so that nested groups flatten too. It still returns the group even though the
	 * group itself is not in the drawing.
	 */
	private class FixGroupSelectionDrawing extends ExtendedStandardDrawing
    {
        private static final long serialVersionUID = 1149635665309718554L;

        public Figure add(Figure figure)
        {
            // group figures are not added themselves; only their member figures are
            if(figure.getClass().equals(GroupFigure.class))
            {
                FigureEnumeration figures = figure.figures();
                while(figures.hasMoreElements())
                {
                    Figure nextFigure = figures.nextFigure(); 
                    // Skips the group itself in case its enumeration yields it, which would
                    // otherwise recurse without end.
                    if(nextFigure != figure)
                    {
                        add(nextFigure);
                    }
                }
                return figure;
            } 
            else
            {
                return super.add(figure);
            }
        }
    }

	/**
	 * Stores the new range and computes the lensed, range-tagged widgets on the caller's thread
	 * under the lock. It then queues the figure update on the Swing thread, passing both the old
	 * and the new range. With no descriptor received yet, the update receives an empty widget
	 * array.
	 */
	public void setHistoricalQueryRange(HistoricalQueryRange historicalQueryRange) {
		synchronized (fStateLock)
		{
			HistoricalQueryRange oldTime = this.fHistoricalQueryRange;
	        this.fHistoricalQueryRange = historicalQueryRange;
	        final ESEWidget[] widgets;
	        if (this.fCurrentDescriptor == null)
	        {
	            widgets = new ESEWidget[0];
	        }
	        else
	        {
	            widgets = this.fCurrentDescriptor.getWidgetList();
	        }
	        final ESEWidget[] modifiedWidgets = getLensedHistoricalWidgets(widgets);
	        SwingUtilities.invokeLater(new Runnable() {
	
	            public void run()
	            {
	                try
	                {
	                    IntroscopeDrawingHelper.changeHistoricalQueryRange(DashboardViewerPanel.this.getThornhillUI(),
	                            fDrawingView, fDrawing, modifiedWidgets, oldTime, historicalQueryRange);
	                    ((FigureInteractionTool) fFigureInteractionDrawingEditor.tool()).reset(); // ok to do, always called from swing.
	                } 
	                catch (WidgetTranslatorException e)
	                {
	                    // A translation failure is shown to the user through reportError as well
	                    // as logged verbosely.
	                    getThornhillUI().reportError(getGenericServices(), DashboardViewerPanel.this, e.ILocalizableException_getLocalizableMessage());
	                    getModuleFeedback().verbose(e);
	                }
	            }
	            
	        });
		}
	}

	/**
	 * Stores the lens, updates the lens label and moves focus to the label when a lens is set. If
	 * a descriptor is present, it rebinds each widget's data source to the lens without rebuilding
	 * the figures; a null lens passes a null specifier. It then refreshes the historical viewers.
	 */
	public void setAgentLens(final AgentLens lens)
	{
		synchronized (fStateLock)
		{
			this.fAgentLens = lens;
			fAgentLensPanel.setAgentLens(lens);
			if (lens != null)
			{
				fAgentLensPanel.setFocusToLabel();
			}
			if (fCurrentDescriptor != null)
			{
				IAgentNameSpecifierIgnoringDomain agentSpec = lens == null ? null : lens.getAgentSpecifier();
				try
				{
					Map<Integer,MetricDataSource> applyLensToWidgetDataSources = DefaultWidgetFactory.applyLensToWidgetDataSources(
							fCurrentDescriptor.getWidgetList(), agentSpec, 
							getThornhillUI().getAllManagersHandle());
					// The data-source map and the figure map share Integer keys; the lookup below
					// pairs each new data source with its figure.
					Map<Integer,Figure> figureMap = IntroscopeDrawingHelper.getFigureMap(fDrawing);
					for (Map.Entry<Integer, MetricDataSource> entry : applyLensToWidgetDataSources.entrySet())
					{
						Figure figure = figureMap.get(entry.getKey());
						// A key that has a data source but no figure in the drawing is skipped.
						if (figure != null)
						{
							figure.setAttribute("DataProvider", entry.getValue());
						}
					}
					IntroscopeDrawingHelper.refreshHistoricalViewers(fHistoricalQueryRange, fDrawing);
				} 
				catch (ESEException e)
				{
					// A failed rebinding leaves the figures' earlier data providers in place and
					// reports the error to the user.
					this.getThornhillUI().reportError(getGenericServices(), this, e.ILocalizableException_getLocalizableMessage());
					getModuleFeedback().verbose(e);
				}
			}
		}
	}
}
