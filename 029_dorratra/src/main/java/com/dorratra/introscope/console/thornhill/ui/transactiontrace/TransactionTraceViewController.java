package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.ATransactionTraceViewer;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.ITransactionTraceViewerV2;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake.TransactionViewer;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 * Tabbed pane with one tab per trace viewer. Every viewer stays registered in
 * fTransactionTraceViewers, but a tab is shown only while its viewer supports the current data
 * set.
 */
public class TransactionTraceViewController extends JTabbedPane {
	private static final long serialVersionUID = 2705765714119014901L;
	
    private TransactionTraceData[] fTransactionTraceData;
    private TransactionTraceDataModel fTransactionTraceDataModel;
    private ITransactionTraceViewerFactory[] fVisualizers;
    private IGenericServices fGenericServices;
    private TransactionTracerUserInterface fTransactionTracerUserInterface;
    private boolean fFilterZeroDurationComponents;
    /**
     * Maps each tab JComponent to its ITransactionTraceViewerV2, which may be a delegating
     * wrapper. Entries outlive removeAll, so hidden viewers can come back when new data arrives.
     */
    private final Map              fTransactionTraceViewers;
    /**
     * Keeps the registration order, so tabs re-added from the HashMap appear in the order their
     * viewers were added.
     */
    private final ViewerOrderComparator fViewerOrderComparator;
    private TransactionTraceSessionActions fTransactionTraceSessionActions;
    private TimeUnitsHelper fTimeUnits;
    private TransactionTraceController fController;
    
    /**
     * Must run on the Swing thread. transactionTracerUserInterface is asserted non-null, and
     * transactionTraceDataModel is dereferenced here. actions and controller may be null.
     */
    public TransactionTraceViewController( IGenericServices                  genericServices,
			                               TransactionTracerUserInterface     transactionTracerUserInterface,
			                               TransactionTraceDataModel          transactionTraceDataModel,
			                               String                             defaultType,
    		                               TransactionTraceSessionActions     actions,
    		                               TransactionTraceController         controller )
    {
    	super();
    	SwingAssertion.assertSwingSafe();
    	
    	fTransactionTraceViewers = new HashMap();
    	
		fGenericServices           = genericServices;
		fTransactionTracerUserInterface   = transactionTracerUserInterface;
		fTransactionTraceDataModel = transactionTraceDataModel;
		fFilterZeroDurationComponents = false;
		
		Assertion.wilyAssert ( fTransactionTracerUserInterface != null );
		
		fViewerOrderComparator = new ViewerOrderComparator();
		
		fTransactionTraceSessionActions = actions;
		

		fController = controller; 
		
		fTimeUnits = fTransactionTraceDataModel.getTimeUnitsHelper();
		
    	// Runs last because adding viewers needs the map, comparator, services and user interface
    	// set above.
    	initUI(defaultType);

    }
	
	/**
	 * Access to the controller of this machinery. This may be null
	 */
	public TransactionTraceController getTransactionTraceController () {
		return fController;
	}
	
	
    private void initUI(String type) {
        fVisualizers  = fTransactionTracerUserInterface.getTraceVisualizerFactories ();
        //used to add the visualizers to the tabbed pane
        final IEventData[] dummyData = { buildDummyComponent( type ) };
        for( int i = 0; i < fVisualizers.length; i++ ) {
        	ITransactionTraceViewerFactory visualizerFactory =
        		fVisualizers[ i ];
        	ITransactionTraceViewer visualizer =
        		visualizerFactory.getTransactionTraceViewer( fGenericServices, 
        													 fTransactionTracerUserInterface );
        	// Factory viewers are registered before extension viewers, so they get lower order
        	// numbers and their tabs come first.
        	addTraceVisualizer(visualizer, dummyData);
		} //for
        
        createTraceViewersFromExtensions(dummyData);

        // Registered only after the initial tabs are added, so those adds do not trigger
        // noticeTabChanged.
        addChangeListener( new ChangeListener() {
			public void stateChanged ( ChangeEvent evt ) {
				noticeTabChanged();
			}
		} );


    }
    
	private void addTraceVisualizer (ITransactionTraceViewer visualizer, IEventData[] dummyData) {
        visualizer.setTransactionTraceViewController( this );
        
        /*
         * if the viewer is not implementing V2 interface we should build a v2 facade around it (cos we may or may not know how the viewer can actually handle too: we do not care)
         * and the client will have solegeneric service to deal with
         */
        if (! (visualizer instanceof ITransactionTraceViewerV2 ) ) {
        	// After this every map value implements ITransactionTraceViewerV2. The casts in this
        	// class rely on that.
        	visualizer = new DelegatingTransactionTraceViewer(fTransactionTracerUserInterface, visualizer);
        }
        
        JComponent tabComponent = visualizer.getComponent();
        // The viewer is registered and given an order number even when its tab is not added now,
        // so later data may still show it.
        fTransactionTraceViewers.put( tabComponent, visualizer);
        fViewerOrderComparator.add(tabComponent);
        
        // Only add the visualizer if this supports the data model, using the DummyData
        if (((ITransactionTraceViewerV2)visualizer).isEventDataSetSupported(dummyData))
        	add( tabComponent );
	}
    
	/**
	 * called when the tab been modified
	 */
	protected void noticeTabChanged() {
		// Does nothing until setTransactionTraceData has been called at least once.
		if ( getTransactionTraceData () != null ) {
	        //locate viewer
	        ITransactionTraceViewerV2 viewer = getSelectedTraceViewer();
	
	        if(viewer != null) {
	            viewer.displayTransactionTraceData( fTransactionTraceData );
	        }
	        // Also called with a null viewer, which disables the filter menu item.
	        setTransactionFilterCheckboxState( viewer );
	        updateCorrelationData(fTransactionTraceData);
	        
		}
	}

    
	/**
	 * Dummy has component name "test", both numeric fields 0, and a single "Trace Type" parameter.
	 */
	private  IEventData buildDummyComponent( String type ) {
        Map params = new HashMap();
        params.put("Trace Type", type );
        TransactionComponentData component =
        	new TransactionComponentData( "test",
        								  0,
        				                  0,
        				                  params );
        
        return new TransactionTraceData( new AgentName(), component );
	}
	


	private IModuleFeedbackChannel getModuleFeedback () {
		return fGenericServices.IGenericServices_getModuleFeedback();
	}
    

	/**
     * load the trace visualizers from the trace viewer application factories)
     * @param dummyData 
     */
    private void createTraceViewersFromExtensions(IEventData[] dummyData) {
        // Each configuration element's "class" must be an ATransactionTraceViewer. A failed cast
        // lands in the Exception branch, is logged verbosely, and loading continues.
        IExtensionPoint appFactoryExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.workstation.traceViewer");
        IExtension[] extensions = appFactoryExtensionPoint.getExtensions();

        for( int i = 0; i < extensions.length; i++ ) {
            IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
            for (int x = 0; x < configElements.length; x++) {
                try {
                    ATransactionTraceViewer viewer = (ATransactionTraceViewer)configElements[x].createExecutableExtension( "class" );
                    // Initialized before registration because addTraceVisualizer reads the
                    // viewer's component and asks about data support.
                    viewer.initialize( fGenericServices, fTransactionTracerUserInterface );
                    addTraceVisualizer (viewer, dummyData);
                } catch ( CoreException e ) {
                    getModuleFeedback().verbose( e );
                } catch ( Exception e ) {
                	//a failing extension (e.g. class not found) shouldnt stop other extensions from being loaded
                	getModuleFeedback().verbose( e );
                }
            }
        }
    }


	/**
	 * Tell all the plugins about the newly set timeUnits units  
	 */
	public void  notifyExtensionsForDurationUnitsChange (long units) {
		// The shared helper is updated first, and each viewer is then handed that same helper.
		fTimeUnits.setTimeUnits(units);
		
		fTransactionTraceViewers.entrySet();
		
	    // and use them in the entrySet. 
	    final List viewerEntries = new ArrayList(    fTransactionTraceViewers.entrySet() );
	    
		Iterator iter= viewerEntries.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			ITransactionTraceViewerV2 viewer = (ITransactionTraceViewerV2) entry.getValue();
			if (viewer instanceof ATransactionTraceViewer) {
				((ATransactionTraceViewer)viewer).noticeDurationUnitsChange(fTimeUnits);
			}
		}
	}

	public TransactionTraceData[] getTransactionTraceData() {
		return fTransactionTraceData;
	}

    /**
     * Sets the transaction trace data.
     * 
     * @param ttd - the trace data
     *              It must be TT data of the same type! (ie: an array of TransactionTrace or an array of TransactionComponenData)
     */
    public void setTransactionTraceData( TransactionTraceData[] ttd ) {
        // ttd must be non-null. It is stored before the tabs are rebuilt, so noticeTabChanged
        // fired by the removals and adds below sees the new data.
        this.fTransactionTraceData = ttd;
        
        // Captured before removeAll, which clears the selection.
        Component selectedComponent = getSelectedComponent ();  //null for first setting..
        removeAll();
        
        if (ttd.length != 0) {
	
	        final List viewerEntries = new ArrayList(    fTransactionTraceViewers.entrySet() );
	        // HashMap order is unspecified, so entries are sorted back into registration order.
	        Collections.sort (viewerEntries, fViewerOrderComparator);
	        
	        
	        Iterator iter = viewerEntries.iterator();
	        for (; iter.hasNext(); ) { 
	            Map.Entry entry = (Map.Entry) iter.next();
	            ITransactionTraceViewerV2 viewerSupport = (ITransactionTraceViewerV2) entry.getValue();
	            if( viewerSupport.isEventDataSetSupported( ttd ) ) {
	                Component component = (Component) entry.getKey();
	                add( component );
	                
	                //if we are here we had a selected component before, readd 
	                if (component.equals(selectedComponent))
	                	setSelectedComponent(component);
	            }
	        }
	        
	        ITransactionTraceViewerV2 selectedTraceViewer = getSelectedTraceViewer ();
            // No selection means the previous tab is no longer supported, or this is the first
            // call. Fall back to the first tab if any.
            if( selectedTraceViewer == null && getComponentCount() > 0) {
	            //set the visualizer to the index to 0
	        	setSelectedIndex( 0 );
	            //pick up the current visualizer
	            selectedTraceViewer = getSelectedTraceViewer ();
	        }
	        if( selectedTraceViewer != null) {
	        	selectedTraceViewer.displayTransactionTraceData( ttd );
	        }
	        setTransactionFilterCheckboxState( selectedTraceViewer );
        } else {
            // An empty array leaves no tabs and a disabled filter item. Correlation keys are still
            // reset below.
            setTransactionFilterCheckboxState( null );        	
        }
        updateCorrelationData(ttd);
    }

    /**
     * Does nothing without session actions. The item is checked only when it is enabled and
     * zero-duration filtering is on.
     */
    private void setTransactionFilterCheckboxState ( ITransactionTraceViewerV2 viewer ) {
    	
    	if (fTransactionTraceSessionActions == null)
    		return;
    	
        JCheckBoxMenuItem transactionFilter = fTransactionTraceSessionActions.getWindow().getTransactionTracerMenuBar().getTransactionFilterMenuItem();
        boolean enableCheckbox = viewer == null? false: viewer.isTransactionFilterSupported();
        transactionFilter.setEnabled(enableCheckbox);
        transactionFilter.setSelected(enableCheckbox && isFilterZeroDurationComponents() );
    }
    
	/**
	 * Get the active visualizer
	 * @return the visualizer, null if there isn't one
	 */
	protected ITransactionTraceViewerV2 getSelectedTraceViewer() {
	     Component selectedComponent = getSelectedComponent ();
	     if ( selectedComponent ==  null )
	                return null;
	     
	    return  (ITransactionTraceViewerV2) fTransactionTraceViewers.get(selectedComponent );
	}

	/**
	 * Searches only the tabs currently shown, and returns a match only if the tab component itself
	 * is an ATransactionTraceViewer.
	 */
	public ATransactionTraceViewer getTraceViewer( String theName ) {
		for( Component aComp : getComponents() ) {
			if( aComp.getName() != null && aComp.getName().equals( theName )  && aComp instanceof ATransactionTraceViewer ) {
				return (ATransactionTraceViewer)aComp;
			}
		}
		
		return null; 
	}

	/**
	 * Tears down every registered viewer, including those whose tabs are hidden.
	 */
	public void teardown(){
		Iterator iter = fTransactionTraceViewers.values().iterator();
		 while( iter.hasNext() ){
			ITransactionTraceViewer viewer = (ITransactionTraceViewer) iter.next();
			viewer.teardown();
		}
	}

	public boolean isFilterZeroDurationComponents() {
		return fFilterZeroDurationComponents;
	}

	/**
	 * Set the filterschange
	 */
	void setFilterZeroDurationComponents (boolean filterZeroDurationComponents) {
		// Set before the refresh so the selected viewer sees the new flag.
		this.fFilterZeroDurationComponents = filterZeroDurationComponents;
		getSelectedTraceViewer().refreshTransactionTraceData(); //forces to call the other methods
	}

	public TransactionTraceDataModel getTransactionTraceDataModel() {
		return fTransactionTraceDataModel;
	}
	
	
    /**
     * The transaction trace agent sends us correlation keys along with
     * transactions.  Send these keys to the viewers that utilize them.
     *
     * This code utilizes pre-existing code for the
     * weddingcake data viewer.  It is unclear how other viewers
     * will utilize this so it is provided in the form of an openended
     * list.
     */
	private void updateCorrelationData(TransactionTraceData[] data) {
		
		if( fTransactionTraceSessionActions != null ) {
			//reset to default empty list
			fTransactionTraceSessionActions.setCorrelationKeys(Collections.EMPTY_LIST);

			//Only wedding cake view currently utilizes correlation data, so do no more unless it
			//is selected
			if (fTransactionTraceDataModel.isLoadedFromFile()) {
				return; //this isn't of much use then
			}
			
			if (getSelectedTraceViewer() instanceof TransactionViewer) {
				TransactionViewer traceViewer = (TransactionViewer) getSelectedTraceViewer();
				traceViewer.setCorrelatedTraces(data);
				fTransactionTraceSessionActions.setCorrelationKeys(traceViewer.getCorrelationKeys());
			}
		}
	}
	
    /**
     * Compares entries of fTransactionTraceViewers by order number. Every key must have gone
     * through add, or the unboxing below fails. Numbers are small and non-negative, so subtraction
     * cannot overflow. For example, orders 0 and 2 give -2.
     */
    private class ViewerOrderComparator implements Comparator {
    		private int fTabOrder = 0;
    	    private Map fTabOrderMap = new HashMap();
         
        
            /**
             * order two components based on the order that had been registered.
             */
    		public int compare(Object o1, Object o2) {
    			Map.Entry entry1 = (Map.Entry) o1;
    			Map.Entry entry2 = (Map.Entry) o2;    

    			Integer tabOrder1 = (Integer) fTabOrderMap.get(entry1.getKey());
    			Integer tabOrder2 = (Integer) fTabOrderMap.get(entry2.getKey());
    			return tabOrder1.intValue() - tabOrder2.intValue();
    		}
    	
            public void add (JComponent tabComponent) {
        	    	// Adding the same component again replaces its number with a later one.
        	    	final int tabOrder = fTabOrder++;
        			fTabOrderMap.put(tabComponent, new Integer(tabOrder));
            	};     

    	
    	} 
	
}
