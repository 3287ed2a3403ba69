/*
 * Wraps each supplied type viewer in a panel and sorts the panels by tab order. The tabbed pane
 * shows only the panels whose viewer supports the current item. setItem resets and hides the
 * viewers, rebuilds the tabs, tries to return to the previously selected viewer, displays the item
 * there and records a hyperlink navigator item. A tab selection listener is detached during these
 * programmatic rebuilds and attached again afterwards, so that only later tab switches update the
 * selected viewer, the navigator and the displayed item. A drag source on the tabbed pane turns
 * the selected viewer and item into a widget transferable.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.application.IThornhillApplicationItem;
import com.dorratra.introscope.console.thornhill.manager.business.IThornhillBusinessItem;
import com.dorratra.introscope.console.thornhill.ui.ALinkTargetWindow;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.TypeViewerFigureAdaptorUtils;
import com.dorratra.introscope.console.thornhill.ui.linking.IThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactoryManager;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.ui.datatransfer.ESEWidgetTransferable;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.ui.datatransfer.TransferableSet;
import com.dorratra.ui.dnd.AutoDragSource;
import com.dorratra.ui.dnd.IAutoDragSourceListener;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This container provides the grouping needed for TypeViewer placement. The exact placement mechanism
 * used (tabs, menues, toolbar buttons, etc.) are hidden from the rest of the UI through this component. 
 * Right now, we organize this with a tabbed pane. 
 */
public class TypeViewerContainer extends JPanel implements IHistoricalRangeListener
{
	/**********************************************************************************************************************
	 * STATIC ATTRIBUTES
	 */
	private static final long serialVersionUID = 7591931205978712465L;
	
    private static class TypeViewerComparator implements Comparator<ITypeViewer>
    {
    	public int compare(ITypeViewer tv0, ITypeViewer tv1)
    	{
    	    // Scaling by 1000 before truncating to int keeps small fractional differences
    	    // meaningful. For example, orders 1.5 and 1.2 give about 300, so the first sorts after
    	    // the second. Differences below 0.001 truncate to 0 and count as equal.
    	    return new Float(tv0.getTabOrder()*1000f - tv1.getTabOrder()*1000f).intValue();
    	}
    }
    
	/**********************************************************************************************************************
	 * ATTRIBUTES
	 */
	private final TypeViewerPanel[] fTypeViewers;
	/**
	 * The panel last made current. It keeps its old value when a new item has no supported tab,
	 * and setItem uses it to try to return to the same viewer.
	 */
	private TypeViewerPanel fSelectedTypeViewer;
	private JTabbedPane fTabbedPane;
	/**
	 * The item and range from the last setItem call. They are redisplayed when the user switches
	 * tabs or a hyperlink selects a viewer.
	 */
	private IThornhillItem fSelectedItem;
	private HistoricalQueryRange fHistoricalRange;
	private HyperlinkNavigator fHyperlinkNavigator;
	private IUserInterfaceServices fUserInterfaceServices;
	/**
	 * Created once in the constructor but registered only through addTabSelectionListener. Callers
	 * remove it around programmatic tab changes so those changes do not create hyperlink items.
	 */
	private TabSelectionListener fTabSelectedListener;
	/**
	 * Passed into every TypeViewerHyperlinkItem this container creates.
	 */
	private Class<? extends ALinkTargetWindow> fTargetWindowClass;
	private final ITypeViewerFactoryManager fTypeViewerFactoryManager;
	/**
	 * Only stored and returned here; no code in this class reads it otherwise.
	 */
	private boolean fHideThresholdValues;
	
	/**********************************************************************************************************************
	 * MEMBER METHODS - CONSTRUCTION
	 */
	public TypeViewerContainer(IUserInterfaceServices uiServices, ITypeViewerFactoryManager typeViewerFactoryManager,
	        ITypeViewer[] typeViewers, HyperlinkNavigator hyperlinkNavigator, Class<? extends ALinkTargetWindow> targetWindowClass)
	{
	    fTypeViewerFactoryManager = typeViewerFactoryManager;
	    fTargetWindowClass = targetWindowClass;
		fHyperlinkNavigator = hyperlinkNavigator;
	    fUserInterfaceServices = uiServices;
	    fTabbedPane = new JTabbedPane();
	    fHideThresholdValues = false;
	    
	    // A viewer whose wrapping throws is logged and left out, so fTypeViewers can be shorter
	    // than the typeViewers argument.
	    List<TypeViewerPanel> typeViewerPanels = new LinkedList<TypeViewerPanel>();
	    for (int i = 0; i < typeViewers.length; i++)
	    {
	        try
	        {
	            TypeViewerPanel panel = new TypeViewerPanel(typeViewers[i]);
	            typeViewerPanels.add(panel);
	            // Each panel listens to the tabbed pane so its viewer is visible only while its
	            // tab is selected.
	            fTabbedPane.addChangeListener(panel);
	        }
	        catch (Exception e)
	        {
	            IModuleFeedbackChannel feedback = uiServices.getGenericServices().IGenericServices_getModuleFeedback();
	            feedback.error(Messages.getString("TypeViewerContainer.TypeViewerSetupError_Log", typeViewers[i].getClass())); //$NON-NLS-1$
	            feedback.error(Messages.getString("TypeViewerContainer.TypeViewerOmittedError_Log")); //$NON-NLS-1$
	            feedback.error(e);
	        }
	    }
	    // Collections.sort is stable, so viewers with equal tab orders keep their input order.
	    // Tabs are later added in this sorted order.
	    Collections.sort(typeViewerPanels, new TypeViewerComparator()); 
	    // Fixed from here on. Every tab rebuild and viewer lookup walks this array.
	    fTypeViewers = typeViewerPanels.toArray(new TypeViewerPanel[0]); // convert to array
	    new AutoDragSource(fTabbedPane, DnDConstants.ACTION_COPY_OR_MOVE, new AutoDragSourceListener());
        fTabSelectedListener = new TabSelectionListener();
        setLayout(new BorderLayout());
	    add(fTabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Callers treat a null result as no factory matching the properties.
	 */
	private ATypeViewerFactory getTypeViewerFactory(Map typeViewerProperties)
    {
        return fTypeViewerFactoryManager.getTypeViewerFactory(typeViewerProperties);
    }
    
    public boolean getHideThresholdValues()
    {
        return fHideThresholdValues;
    }
    
    public void setHideThresholdValues(boolean hideThresholdValues)
    {
        fHideThresholdValues = hideThresholdValues;
    }
    
    
    /**
     * Selects a viewer for a hyperlink navigation. The tab listener is removed and the navigator
     * is flagged as navigating so the tab changes made here create no new hyperlink item. The
     * finally block restores both, including on the early return.
     */
    public void setSelectedTypeViewerForMMEditorHyperLinkActions(TypeViewerHyperlinkItem navigatorItem)
    {
        fTabbedPane.removeChangeListener(fTabSelectedListener);
        try
        {
            fHyperlinkNavigator.setCurrentlyNavigating(true);
            Map typeViewerProperties = navigatorItem.getTypeViewerProperties();
            ATypeViewerFactory typeViewerFactory = getTypeViewerFactory(typeViewerProperties);
            // Without a matching factory, the tabs are rebuilt for the navigator item's own item
            // and the first supported panel is selected. The item displayed there is the one from
            // the last setItem call, not the navigator item's.
            if(null == typeViewerFactory)
            {
                boolean isTypeviewSet = false;
                fTabbedPane.removeAll();
                
                try {
                    for (int i = 0; i < fTypeViewers.length; i++) {
                        if (fTypeViewers[i].isSupported(navigatorItem.getThornhillItem()))
                        {
                            fTabbedPane.addTab(fTypeViewers[i].getName(), fTypeViewers[i]);
                            if (!isTypeviewSet)
                            {
                                fTabbedPane.setSelectedComponent(fTypeViewers[i]);
                                isTypeviewSet = true;
                                fSelectedTypeViewer = fTypeViewers[i];
                            }
                        }
                    }
                    // Display happens only when at least one tab was added; otherwise
                    // fSelectedTypeViewer keeps its previous value.
                    if (isTypeviewSet && null != fSelectedItem)
                    {
                        fSelectedTypeViewer.displayItem(fSelectedItem, fHistoricalRange);
                    }
                } catch (IllegalArgumentException e) {
                } catch (ConnectionException e) {
                }
               
                
                return ;
            }
            
            // When the currently selected tab already belongs to the factory, nothing is changed
            // or redisplayed.
            if (null != fTabbedPane.getSelectedComponent()){
                if (typeViewerFactory.isFactoryForTypeViewer((ITypeViewer)fTabbedPane.getSelectedComponent()))
                    return;
            }
            // Picks the first panel, in tab order, whose wrapped viewer the factory claims.
            for (int i = 0; i < fTypeViewers.length; i++)
            {
                if (typeViewerFactory.isFactoryForTypeViewer(fTypeViewers[i].fTypeViewer))
                {
                    fSelectedTypeViewer = fTypeViewers[i];
                    try
                    {
                        // JTabbedPane throws IllegalArgumentException when the panel is not
                        // currently a tab. The selection then stays as it was, although
                        // fSelectedTypeViewer has already been updated.
                        fTabbedPane.setSelectedComponent(fSelectedTypeViewer);
                        if (null != fSelectedItem)
                        {
                            fSelectedTypeViewer.displayItem(fSelectedItem, fHistoricalRange);
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                    catch (ConnectionException e)
                    {
                    }
                    break;
                }
            }
            
        }
        finally
        {
            fHyperlinkNavigator.setCurrentlyNavigating(false);
            addTabSelectionListener();
        }
    }
    
    /**
     * Selects a tab from widget properties without touching the displayed item directly. The tab
     * listener stays attached here, so an actual tab change goes through TabSelectionListener,
     * which displays the item and records the hyperlink item.
     */
    public void setSelectedTypeViewer(Map typeViewerProperties) {
        ATypeViewerFactory typeViewerFactory = getTypeViewerFactory(typeViewerProperties);
        if(null == typeViewerFactory)
        {
            // Without a factory, the first panel that is currently a tab gets selected. Panels
            // that are not tabs throw and are skipped.
            for (int i = 0; i < fTypeViewers.length; i++)
            {
                try
                {
                    fTabbedPane.setSelectedComponent(fTypeViewers[i]);
                    return ;
                }
                catch (IllegalArgumentException e)
                {
                }
            }
            return;
        }
            
        if (null != fTabbedPane.getSelectedComponent()){
            if (typeViewerFactory.isFactoryForTypeViewer((ITypeViewer)fTabbedPane.getSelectedComponent()))
                return;
        }
        for (int i = 0; i < fTypeViewers.length; i++)
        {
            if (typeViewerFactory.isFactoryForTypeViewer(fTypeViewers[i].fTypeViewer))
            {
                // Set even when the matching panel is not a tab and the selection below fails.
                fSelectedTypeViewer = fTypeViewers[i];
                try
                {
                    fTabbedPane.setSelectedComponent(fSelectedTypeViewer);
                }
                catch (IllegalArgumentException e){}
                break;
            }
        }
    }
		
	/**
	 * Rebuilds the tabs for a new item. The viewer that was selected keeps its cached item and
	 * range, so an unchanged item is not redisplayed there. Every other viewer is reset.
	 */
	public void setItem(IThornhillItem item, HistoricalQueryRange historicalRange)
	{
	    // Captured before anything changes, because the rebuild below can replace the selection.
	    TypeViewerPanel selectedViewer = fSelectedTypeViewer;
	    fTabbedPane.removeChangeListener(fTabSelectedListener);
	    // Forgetting the last index makes the listener treat the next selection as new, even when
	    // it lands on the same index number.
	    fTabSelectedListener.setSelectedIndex(-1);
	    fSelectedItem = item;
	    fHistoricalRange = historicalRange; 
	    for (int i = 0; i < fTypeViewers.length; i++)
	    {
	        // Reset clears the panel's cache, so its next displayItem call reloads the viewer.
	        if (selectedViewer == null || !fTypeViewers[i].equals(selectedViewer))
	        {
	            fTypeViewers[i].reset(); // make it initialize again
	        }
	        // Every viewer is hidden; the one that ends up selected is shown again by displayItem.
	        fTypeViewers[i].getComponent().setVisible(false);
	        // Viewers that are themselves ComponentListeners get componentHidden called directly,
	        // so they learn they were hidden.
	        if (fTypeViewers[i].getComponent() instanceof ComponentListener)
	        {
	            ComponentEvent event = new ComponentEvent(fTypeViewers[i].getComponent(), ComponentEvent.COMPONENT_HIDDEN);
	            ((ComponentListener)fTypeViewers[i].getComponent()).componentHidden(event);
	        }
	    }

	    // 1) Clean up.
	    fTabbedPane.removeAll();
	    
	    // 2) Add the supported tabs.
	    if (item != null) 
	    {
		    for (int i=0;i<fTypeViewers.length;i++) 
		    {
		        if (fTypeViewers[i].isSupported(item)) 
		        {
			        fTabbedPane.addTab(fTypeViewers[i].getName(), fTypeViewers[i]);
			        // The tab just added is the last one. Its enabled state follows the panel's
			        // own enabled flag.
			        int currentIndex = fTabbedPane.getTabCount() - 1;
			        fTabbedPane.setEnabledAt(currentIndex, fTypeViewers[i].isEnabled());
		        }
		    }
	    }

	    // 3) Try to get back to the current viewer
	    if(null != selectedViewer && selectedViewer.isSupported(item)) 
	    {
	        try 
	        {
	            fTabbedPane.setSelectedComponent(selectedViewer);
	        } 
	        catch (IllegalArgumentException e) { }
	    }
	    
	    // 4) Make sure the new item is displayed.
	    TypeViewerPanel typeViewerPanel = (TypeViewerPanel)fTabbedPane.getSelectedComponent();
	    // With no tabs left, the previous viewer is reset too, so it will reload when it is next
	    // shown.
	    if (typeViewerPanel == null)
	    {
	        if (selectedViewer != null)
	        {
	            selectedViewer.reset();
	        }
	    }
	    else 
	    {
	        fSelectedTypeViewer = typeViewerPanel;
	        // The previous viewer lost the selection, so its cache is cleared. Coming back to it
	        // later then redisplays the item.
	        if (selectedViewer != null && !typeViewerPanel.equals(selectedViewer))
	        {
	            selectedViewer.reset();
	        }
	        try
	        {
	            // Does nothing when this panel last displayed the same item and range, which is
	            // why the kept previous viewer was not reset.
	            typeViewerPanel.displayItem(item, historicalRange);
	        
	            typeViewerPanel.setFocusable(false);
	            
	            // Only reached when the display call did not throw ConnectionException.
	            setHyperlinkNavigatorItem(typeViewerPanel);
	            
	        }
	        catch (ConnectionException e) {}
	    }
	    
	    addTabSelectionListener();
	}
	
	/**
	 * Compares the exact class, so repeated calls attach at most one TabSelectionListener.
	 */
	private void addTabSelectionListener() 
	{
        boolean found = false;
        ChangeListener[] listeners = fTabbedPane.getChangeListeners();
        for (int index = 0; index < listeners.length; index++)
        {
            if (listeners[index].getClass() == TabSelectionListener.class) 
            {
                found = true;
                break;
            }
        }
        if (!found) 
        {
            fTabbedPane.addChangeListener(fTabSelectedListener);
        }		
    }
	
	/**
	 * Forwards the range only to the selected viewer's status panel. It does not change
	 * fHistoricalRange or redisplay the item.
	 */
	public void setHistoricalRange(HistoricalQueryRange range)
	{
		if (null != fSelectedTypeViewer && fSelectedTypeViewer.fTypeViewer instanceof IHistoricalRangeStatusBar)
		{
			((IHistoricalRangeStatusBar)fSelectedTypeViewer.fTypeViewer).getStatusPanel().setHistoricalRange(range);
		}
	}
	
	/**********************************************************************************************************************
	 * INNER CLASSES
	 */
	private class TypeViewerPanel extends JPanel implements ITypeViewer, ChangeListener
	{
		/**********************************************************************************************************************
		 * STATIC ATTRIBUTES
		 */
		private static final long serialVersionUID = 4921463098582582566L;

		/**********************************************************************************************************************
		 * ATTRIBUTES
		 */
		final ITypeViewer fTypeViewer;
		/**
		 * Cache of what this panel last displayed, used to skip identical repeat calls. reset
		 * clears it.
		 */
		private HistoricalQueryRange fLastHistoricalRange;
		private IThornhillItem fLastSelectedItem;
		
		/**********************************************************************************************************************
		 * MEMBER METHODS - INIT
		 */
		public TypeViewerPanel(ITypeViewer typeViewer)
		{
			// The wrapped component fills the panel. If getComponent throws, the error is logged
			// and the panel stays empty.
			super(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
			fTypeViewer = typeViewer;
			try
			{
				add(typeViewer.getComponent(), BorderLayout.CENTER);
			}
			catch (Throwable t)
			{
				typeviewError(t);
			}
		}
		
		/**********************************************************************************************************************
		 * MEMBER METHODS - TOSTRING
		 */
		public String toString()
		{
			return Messages.getString("TypeViewerContainer.TypeViewerPanel_Log", fTypeViewer.getName()); //$NON-NLS-1$
		}
		/**
		 * Null-safe equality on both values. For example, both ranges null with the same item
		 * gives true; a null cached range with a non-null new range gives false.
		 */
		private boolean isSelectionUnchanged(IThornhillItem selectedItem, HistoricalQueryRange historicalRange)
		{
			if (fLastHistoricalRange == null)
			{
				if (historicalRange != null) 
				{
					return false;
				}
			}
			else if (!fLastHistoricalRange.equals(historicalRange))
			{
				return false;
			}
			
			if (fLastSelectedItem == null)
			{
				if (selectedItem != null)
				{
					return false;
				}
			}
			else if (!fLastSelectedItem.equals(selectedItem))
			{
				return false;
			}
			return true;
		}
		/**********************************************************************************************************************
		 * MEMBER METHODS - IMPLEMENT ITYPEVIEWER
		 */
		public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange) throws ConnectionException
		{
		    if (isSelectionUnchanged(item, historicalRange))
		    {
		        return;
		    }
		    // The cache is updated before the viewer is called, so if the viewer throws, the same
		    // item and range are still skipped on the next call until reset.
		    fLastHistoricalRange = historicalRange;
		    fLastSelectedItem = item;
		    try
			{
			    fTypeViewer.getComponent().setVisible(true);
				fTypeViewer.displayItem(item, historicalRange);
				// Viewers with a status bar get the range shown there as well.
				if (fTypeViewer instanceof IHistoricalRangeStatusBar)
				{
				    ((IHistoricalRangeStatusBar)fTypeViewer).getStatusPanel().setHistoricalRange(historicalRange);
				}
			}
			catch (Throwable t)
			{
				typeviewError(t);
			}
		}
		public Component getComponent()
		{
			try
			{
				return fTypeViewer.getComponent();
			}
			catch (Throwable t)
			{
			    typeviewError(t);
			    return new JPanel();
			}
		}
		/**
		 * If the viewer throws, a localized error text is used as the tab title.
		 */
		public String getName()
		{
			try
			{
				return fTypeViewer.getName();
			}
			catch (Throwable t)
			{
			    typeviewError(t);
			    return Messages.getString("TypeViewerContainer.TypeViewError_Log"); //$NON-NLS-1$
			}
		}
		/**
		 * A null item is never supported. A viewer that throws counts as unsupported, so its tab
		 * is left out.
		 */
		public boolean isSupported(IThornhillItem item)
		{
			if (item == null)
			{
				return false;
			}
			try
			{
				return fTypeViewer.isSupported(item);
			}
			catch (Throwable t)
			{
			    typeviewError(t);
			    return false;
			}
		}
		/**
		 * Clearing the cache forces the next displayItem call through to the viewer even when the
		 * item is unchanged.
		 */
		public void reset()
		{
		    fLastHistoricalRange = null;
		    fLastSelectedItem = null;
			try
			{
				fTypeViewer.reset();
			}
			catch (Throwable t)
			{
			    typeviewError(t);
			}
		}
		public void teardown()
		{
			try
			{
				if(fTypeViewer instanceof IHistoricalRangeStatusBar)
				{
					// If the status panel has another class, the cast throws; the error is caught
					// below and logged, and the viewer's own teardown is skipped.
					HistoricalRangeStatusPanel statusPanel = (HistoricalRangeStatusPanel)((IHistoricalRangeStatusBar)fTypeViewer).getStatusPanel();
					statusPanel.tearDown();
				}
				fTypeViewer.teardown(); 
			}
			catch (Throwable t)
			{
			    typeviewError(t);
			}
		}
		private void typeviewError(Throwable t)
		{
		    fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback()
		            .error(Messages.getString("TypeViewerContainer.TypeViewErrorClass_Log", fTypeViewer.getClass()), t); //$NON-NLS-1$
		}
		
		/**
		 * Unlike the other delegating methods, a failure here is not caught; it reaches the sort
		 * in the constructor.
		 */
		public float getTabOrder()
		{
			return fTypeViewer.getTabOrder();
		}
		
		/**********************************************************************************************************************
		 * MEMBER METHODS - IMPLEMENT STATECHANGELISTENR
		 */
		/**
		 * Shows the wrapped viewer only while this panel is the selected tab. 
		 */
		public void stateChanged(ChangeEvent e)
		{
		    // Every panel receives every change event, and each shows its viewer only if it is the
		    // selected component.
		    fTypeViewer.getComponent().setVisible(equals(fTabbedPane.getSelectedComponent()));
		}
		
		/**
		 * Checks to see if the type viewer is supported in dashboards. Business and application items are never
		 * supported. Otherwise an ATypeViewer decides for itself, and any other type viewer is supported.
		 */
		public boolean isSupportedInDashboards()
		{
		    // Decided from the item this panel last displayed. A null item is neither type, so it
		    // passes this check.
		    boolean isBadSelectedType = fLastSelectedItem instanceof IThornhillBusinessItem || fLastSelectedItem instanceof IThornhillApplicationItem;
		    if(isBadSelectedType)
		    	return false;
		    
			if(fTypeViewer instanceof ATypeViewer)
			{	
				return ((ATypeViewer)fTypeViewer).isSupportedInDashboard();
			}
			
			return true;
		}
	}
	
	/**
	 * Used by the drag listener to log items that cannot be mapped.
	 */
	private IModuleFeedbackChannel getModuleFeedback()
	{
	    return fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback();
	}
	
	/**
	 * Builds the widget properties for the selected viewer from its factory, or defaults keyed by
	 * the viewer class name when no factory claims it. The item it then hands to the navigator
	 * names the selected item and the viewer.
	 */
	private void setHyperlinkNavigatorItem(TypeViewerPanel selectedViewerPanel)
	{
        ATypeViewerFactory typeViewerFactory = fTypeViewerFactoryManager.getTypeViewerFactory(selectedViewerPanel.fTypeViewer);
        Map typeViewerWidgetProperties;
        if(null != typeViewerFactory)
            typeViewerWidgetProperties = typeViewerFactory.getTypeViewerWidgetProperties(selectedViewerPanel.fTypeViewer);
        else
            typeViewerWidgetProperties = ATypeViewerFactory.getDefaultTypeViewerWidgetProperties(selectedViewerPanel.fTypeViewer.getClass().getName());
        
        boolean replaceHyperlinkItem = false;
        IHyperlinkNavigatorItem currentHyperlinkItem = fHyperlinkNavigator.getCurrentHyperlinkNavigatorItem();
        // The current entry is replaced only when it is a plain item entry for the same item, so
        // selecting an item and then its viewer yields one entry. An existing type viewer entry,
        // or any other entry, leads to a new current item instead.
        if (!(currentHyperlinkItem instanceof TypeViewerHyperlinkItem))
        {
            if (currentHyperlinkItem instanceof IThornhillHyperlinkNavigatorItem)
            {
            	IThornhillItem currentItem = ((IThornhillHyperlinkNavigatorItem)currentHyperlinkItem).getThornhillItem();
                replaceHyperlinkItem = fSelectedItem.equals(currentItem);
            }
        }
	    
        IHyperlinkNavigatorItem item = new TypeViewerHyperlinkItem(fUserInterfaceServices,
                fSelectedItem, fTargetWindowClass, typeViewerWidgetProperties,
                selectedViewerPanel.fTypeViewer.getName());
        if (replaceHyperlinkItem)
        {
            fHyperlinkNavigator.replaceCurrentHyperlinkNavigatorItem(item);
        }
        else
        {
            fHyperlinkNavigator.setCurrentHyperlinkNavigatorItem(item);
        }
        
	}
	
    /**
     * Each panel catches and logs its own teardown failure, so one failing viewer does not stop
     * the rest.
     */
    public void tearDown()
	{
		for (int i = 0; i < fTypeViewers.length; i++)
		{
		    fTypeViewers[i].teardown();
		}
	}	
    
    /**
     * Reacts to tab switches once it is registered. It makes the chosen panel current, records a
     * hyperlink item and displays the current item there.
     */
    private class TabSelectionListener implements ChangeListener
    {    	
    	/**
    	 * -1 means no index has been handled yet; setItem resets it to this value.
    	 */
    	private int fSelectedIndex = -1;
		public void setSelectedIndex(int index)
		{
			fSelectedIndex = index;
		}
		public void stateChanged(ChangeEvent e)
		{
			int selectedTab = fTabbedPane.getSelectedIndex();
			// Ignores events with no selected tab and repeat events for the index already handled.
			if (selectedTab == -1 || fSelectedIndex == selectedTab)
			{
				return;
			}
			fSelectedIndex = selectedTab;
			TypeViewerPanel selectedViewerPanel = (TypeViewerPanel)fTabbedPane.getComponentAt(selectedTab);
			Assertion.wilyAssert(selectedViewerPanel != null);
			fSelectedTypeViewer = selectedViewerPanel;
			setHyperlinkNavigatorItem(selectedViewerPanel);
			
            // displayItem skips the call when this panel already shows the same item and range.
            if (null != fSelectedTypeViewer  && null != fSelectedItem)
            {
              try
              {
                  fSelectedTypeViewer.displayItem(fSelectedItem, fHistoricalRange);
              }
              catch (ConnectionException e1){} 
            }
		}
    }
    
    private class AutoDragSourceListener implements IAutoDragSourceListener
    {
		/**
		 * Builds a "TypeViewer" widget sized to the tabbed pane, with the item's property map plus
		 * the viewer's factory properties. An empty set is returned when the viewer is not allowed
		 * in dashboards or the item cannot be mapped.
		 */
		public TransferableSet IAutoDragSourceListener_getTransferableSet(Component targetComponent, Point targetComponentLocation)
		{
			TypeViewerPanel selectedViewer = (TypeViewerPanel)fTabbedPane.getSelectedComponent();
			if(!selectedViewer.isSupportedInDashboards())
			{
				return new TransferableSet(new Transferable[0]);
			}
		    Map props;
			try 
			{
				props = TypeViewerFigureAdaptorUtils.getThornhillItemMap(fSelectedItem);
			} 
			catch (IllegalArgumentException ex)
			{
				getModuleFeedback().debug(ex);
				return new TransferableSet(new Transferable[0]);
			}

	        ATypeViewerFactory typeViewerFactory = fTypeViewerFactoryManager.getTypeViewerFactory(selectedViewer.fTypeViewer);
	        if (null != typeViewerFactory)
	        {
	        	Map tvProps = typeViewerFactory.getTypeViewerWidgetProperties(selectedViewer.fTypeViewer);
	            // putAll lets the factory's properties override item properties with the same
	            // keys.
	            props.putAll(tvProps);
	        }

			// getLocation is relative to this container, so the widget bounds match the tabbed
			// pane's place within it.
			Rectangle rect = new Rectangle(fTabbedPane.getLocation(), fTabbedPane.getSize());
			ESEWidget widget = new ESEWidget("TypeViewer", rect, props, Collections.EMPTY_LIST); //$NON-NLS-1$
			return new TransferableSet(fTabbedPane, new ESEWidgetTransferable(widget));
		}
		
		/**
		 * The drop action is always a NullExtendedAction.
		 */
		public IExtendedAction IAutoDragSourceListener_getDropAction(int actionFlag)
		{
			return (IExtendedAction) new NullExtendedAction();
		}
		
		public ExtendedActionMonitor IAutoDragSourceListener_getActionMonitor()
		{
			return fUserInterfaceServices.getGenericServices().IGenericServices_getExtendedActionMonitor();
		}
    }    
}
