package com.dorratra.introscope.ui.dataviewer;

import CH.ifa.draw.framework.Figure;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.flatfile.FlatFileEntry;
import com.dorratra.introscope.ui.IControlledMetricViewerServices;
import com.dorratra.introscope.ui.IMetricDecorationServices;
import com.dorratra.introscope.util.IHistoricalDataServices;
import com.dorratra.introscope.util.ILiveDataServices;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.mouse.LeftClickPropagator;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.statemachine.IState;
import com.dorratra.util.statemachine.InvalidFollowStateException;
import com.dorratra.util.statemachine.InvalidStateMachineException;
import com.dorratra.util.statemachine.SimpleState;
import com.dorratra.util.statemachine.StateMachine;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * Base class for the panels that display metric data inside a figure.
 * <p>
 * It tracks whether the viewer holds valid data, has no data, or is behind its data model,
 * and updates its view when that state changes.
 */
public abstract class AMetricViewer
    extends JPanel
    implements KMetricViewerConstants
{
    /**
     * Serial version UID. Used for serialization.
     */
    private static final long serialVersionUID = -1527906539233446543L;

    private IDataViewerServices fDataViewerServices;    
    private boolean fLabelsVisible;
    private boolean fHideThresholdValues;
    private boolean fInteractionEnabled;
    private final Figure fOwningFigure;
    private boolean fControlsVisible;
    
    /**
     * Used to track the intermediate states that this could be in.
     */
    private StateMachine fViewerStateMachine;
    
    /**
     * Three shared states, each allowed to follow every other, so any move between distinct states
     * is valid.
     */
    static
    {
        SimpleState stateValidData = new SimpleState("Valid Data");
        SimpleState stateNoData = new SimpleState("No Data");
        SimpleState stateDataModelBehind = new SimpleState("Data Model Behind");
        
        SimpleState[] allStates = new SimpleState[] { stateValidData, stateNoData, stateDataModelBehind };
        
        setAllFollowStates(allStates);
        
        kValidDataState = stateValidData;
        kNoDataState = stateNoData;
        kDataModelBehindState = stateDataModelBehind;
    }
    private static void setAllFollowStates(SimpleState[] allStates) {
        for (int i = 0; i < allStates.length; ++i)
        {
            for (int j = 0; j < allStates.length; ++j)
            {
                // A state is never its own follower. Example: 3 states give 6 transitions.
                // enterStateIfNecessary never requests a self transition because it returns early
                // when the state is unchanged.
                if (i == j) { continue; }
                
                allStates[i].setFollowState(allStates[j]);
            }
        }
    }
    

    /**
     * The viewer states; each may follow any other.
     */

    private static final IState kValidDataState;
    
    private static final IState kNoDataState;
    
    private static final IState kDataModelBehindState;
    
    protected AMetricViewer(final Figure owningFigure, final IDataViewerServices dataViewerServices)
    {
        this.setOpaque(true);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Services are set before the state machine is built, because handleStateMachineException
        // reports through them.
        fDataViewerServices = dataViewerServices;
        fLabelsVisible = true;
        fHideThresholdValues = false;
        fInteractionEnabled = true;
        fOwningFigure = owningFigure;        
        
        try
        {
            // The initial data-model-behind state has an empty view. So the sync below does not
            // call the abstract clearViewerSync or resetViewerSync before subclass fields are
            // assigned.
            fViewerStateMachine = new StateMachine(
                new IState[] { kValidDataState, kNoDataState, kDataModelBehindState }, kDataModelBehindState
            );
        }
        catch (InvalidStateMachineException isme)
        {
            handleStateMachineException(isme);
        }   
        
        syncPanelWithCurrentState();
        
        this.initializeListeners();
    }
    
    /**
     * Adds the mouse listeners to this panel and the components within.
     */
    private void initializeListeners()
    {
        // propogation of mouse events to the component below
        this.addMouseListener( new LeftClickPropagator() );
        this.addMouseListener( new ContextualMenuHelper() );
        
        propagateListeners( this );
    }
    
    @Override
    public void invalidate()
    {
        super.invalidate();
        
        // The owning figure is invalidated too, so it lays out again when this panel changes.
        fOwningFigure.invalidate();
    }
    
    /**
     * Get the owning Figure.
     *
     * @return the owning Figure.
     */
    protected Figure getOwningFigure()
    {
        return fOwningFigure;
    }

    /**
     * Get the client Locale out of the attribute of the Figure
     *
     * @return Locale
     */
    protected Locale getClientLocale()
    {
        Locale clientLocale = (Locale) fOwningFigure.getAttribute( "Locale" );
        return clientLocale;
    }

    /**
     * Add the same listeners to this component as the ones that work with metric viewers
     * 
     * @param component Component to propagate the listeners
     */
    protected void propagateListeners (final Component component)
    {
        LeftClickPropagator.propagateLeftClickPropagator(component);
        ContextualMenuHelper.propogateContextualMenuHelper(component);
    }

    protected IDataViewerServices getDataViewerServices()
    {
        return fDataViewerServices;
    }
    
    protected IGenericServices getGenericServices()
    {
        return this.getDataViewerServices().IDataViewerServices_getGenericServices();
    }    
    
    protected ILiveDataServices getLiveDataServices()
    {
        return this.getDataViewerServices().IDataViewerServices_getLiveDataServices();
    }
    
    protected IHistoricalDataServices getHistoricalDataServices()
    {
        return this.getDataViewerServices().IDataViewerServices_getHistoricalDataServices();
    }
    
    protected IControlledMetricViewerServices getControlledMetricViewerServices()
    {
        return this.getDataViewerServices().IDataViewerServices_getControlledMetricViewerServices();
    }
    
    protected IMetricDecorationServices getMetricDecorationServices()
    {
        return this.getDataViewerServices().IDataViewerServices_getMetricDecorationServices();
    }
    
    protected IModuleFeedbackChannel getModuleFeedback()
    {
        return this.getGenericServices().IGenericServices_getModuleFeedback();
    }
    
    protected IStringLocalizer getStringLocalizer()
    {
        return this.getGenericServices().IGenericServices_getStringLocalizer();
    }
    
    protected ImageBroker getImageBroker()
    {
        return this.getGenericServices().IGenericServices_getImageBroker();
    }

    protected ExtendedActionMonitor getActionMonitor()
    {
        return this.getGenericServices().IGenericServices_getExtendedActionMonitor();
    }
    
    private void syncPanelWithCurrentState()
    {
        // The error view is not a state, so only the three states are mapped here.
        if ((fViewerStateMachine.getState()).equals(kValidDataState))
        {
            this.showValidDataView();
        }
        else if (fViewerStateMachine.getState().equals(kNoDataState))
        {
            this.showNoDataView();
        }
        else if (fViewerStateMachine.getState().equals(kDataModelBehindState))
        {
            this.showDataModelBehindView();
        }
    }
    
    /**
     * Enters the given state and updates the view, unless the state is already the current one.
     * @param state the state to enter
     * @return <code>true</code> if the state was changed
     */
    protected boolean enterStateIfNecessary(IState state)
    {
        // Re-entering the current state neither rebuilds the view nor counts as a change.
        if (!state.equals(fViewerStateMachine.getState()))
        {
            try
            {
                fViewerStateMachine.setState(state);
                this.syncPanelWithCurrentState();
                
                return true;
            }
            catch (InvalidFollowStateException ifse)
            {
                // A rejected transition leaves the error view showing and returns false, the same
                // as no change.
                handleStateMachineException(ifse);
                
                return false;
            }
            
        }
        
        return false; // state already active, so nothing changed
    }

    protected final boolean enterDataModelBehindStateIfNecessary()
    {
        return enterStateIfNecessary(kDataModelBehindState);
    }
    protected final boolean enterNoDataStateIfNecessary()
    {
        return enterStateIfNecessary(kNoDataState);
    }
    protected final boolean enterValidDataStateIfNecessary()
    {
        return enterStateIfNecessary(kValidDataState);
    }

    /**
     * Reports an unexpected state machine failure and shows the error view.
     * @param e the exception raised by the state machine
     */
    private void handleStateMachineException(Exception e)
    {
        Assertion.wilyFail("unexpected exception: " + e);

        getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("InternalViewerErrorUserMessage"));
        getModuleFeedback().verbose(e);
        
        this.showErrorView();
    }
    
    public final boolean isLabelsVisible()
    {
        return fLabelsVisible;
    }
    
    public final void setLabelsVisible(final boolean visible)
    {
        // The hook runs even when the value is unchanged.
        fLabelsVisible = visible;
        this.noticeLabelsVisibleChanged();
    }
    
    protected void noticeLabelsVisibleChanged()
    {}
    
    /**
     * Override to support hiding threshold values
     */
    public boolean getHideThresholdValues()
    {
        return fHideThresholdValues;
    }
    
    /**
     * Override to support hiding threshold values
     */
    public void setHideThresholdValues( boolean bHide )
    {
        // The hook runs only on a real change. Any exception it throws is discarded, so callers
        // never see it.
        if ( (fHideThresholdValues != bHide))
        {
            fHideThresholdValues = bHide;
            try
            {
                this.noticeHideThresholdValuesChanged();    
            }
            catch( Exception e ) 
            {}
        }
    }

    protected void noticeHideThresholdValuesChanged() throws InvalidEventMarkerException
    { }
    
    public final boolean isInteractionEnabled()
    {
        return fInteractionEnabled;
    }
    
    public final void setInteractionEnabled(final boolean interactionEnabled)
    {
        fInteractionEnabled = interactionEnabled;
        this.noticeInteractionEnabledChange();
    }
    
    protected void noticeInteractionEnabledChange()
    {}
    
    public final boolean isControlsVisible()
    {
        return fControlsVisible;
    }
    
    
    public final void setControlsVisible(final boolean controlsVisible)
    {
        // fControlsVisible starts false, and the hook runs only through this setter. Subclasses
        // get no notice at construction.
        fControlsVisible = controlsVisible;
        noticeControlsVisibleChange();
    }
    
    protected void noticeControlsVisibleChange(){}
    
    public void teardownMetricViewer()
    {}

    protected void doInitializeEmptyDataProviderView()
    {}
    
    //==============================================
    //Notification methods, with state change
    //==============================================
    private void showValidDataView()
    {
        this.resetViewerSync();
    }
    private void showNoDataView()
    {
        // Clears first, then lets subclasses fill the empty view.
        this.clearViewerSync();
        this.doInitializeEmptyDataProviderView();
    }
    private void showDataModelBehindView()
    {
    }
    
    private void showErrorView()
    {
        // Replaces every child, subclass components included, with a single message label.
        this.removeAll();
        
        this.add(new JLabel(this.getStringLocalizer().IStringLocalizer_getLocalizedString("InternalViewerErrorUserMessage")));
        
        this.revalidate();
        this.repaint();
    }
    
    public abstract FlatFileEntry[] snapshotValues() throws InvalidEventMarkerException;

    protected abstract void clearViewerSync();    
    
    /**
     * Rebuilds the viewer contents from the current data.
     */
    protected abstract void resetViewerSync();
    
    /**
     * Returns this viewer's own size by default; subclasses may return the size needed to show all metrics.
     * @return The size of the component that has all the metrics in the viewer.
     */
    public Dimension getFullSize()
    {
    	return getSize();
    }
    
    /**
     * Create a border that indicates not all values are being returned
     * 
     * @param clampedCount number of items the server will return
     * @return border to indicate maximum metric value being used
     */
    protected Border createOverLimitBorder( int clampedCount )
    {
        // A red 2-pixel line, titled with the localized over-limit message that includes
        // clampedCount.
        return BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Color.red, 2),
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Viewer_Over_Metric_Limit_Message", Integer.toString(clampedCount))
        );
     }
    
    /**
     * A useful helper to let scroll pane contained components return the larger of their own size and the
     * scroll pane's preferred size
     * 
     * @param scrollPane scroll pane whose preferred size is considered
     * @return the larger of both widths and of both heights
     */
    protected Dimension getScrollPaneFullSize( JScrollPane scrollPane )
    {
    	Dimension fullSize;
    	int ourWidth = getSize().width;
    	int ourHeight = getSize().height;
    	Dimension cube = scrollPane.getPreferredSize();
    	// Example: a 300x200 panel with a scroll pane preferring 250x400 gives 300x400.
    	int preferredWidth = Math.max( ourWidth, cube.width );
    	int preferredHeight = Math.max( ourHeight, cube.height );
    	fullSize = new Dimension( preferredWidth, preferredHeight );
    	
    	return fullSize;    	
    }
    
    /**
     * This is abstracted here so that children can get the export logic. The exportHeader alone is not enough to generate the entire flat file 
     * export. Only children know what is meant by export.
     * 
     * @return export header for the flat file
     */
    public String getExportHeader()
    {
        // Empty by default.
        return "";
    }
}
