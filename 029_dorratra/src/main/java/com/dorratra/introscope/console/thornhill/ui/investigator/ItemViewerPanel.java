package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ThornhillPreviewDrawingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

/** 
 * A panel for displaying information about a single Thornhill item.
 * The panel uses a thornhill preview type viewer, and can display
 * a single item's type specific visualizers.
 * 
 *
 */
public class ItemViewerPanel extends JPanel
	implements KThornhillUserInterfaceConstants, KViewableMetricTypes, 
		KESEWidgetTypes, IHistoricalRangeListener {

	private static final long serialVersionUID = -1729816495417691381L;
	
	private IGenericServices fGenericServices;
	private IThornhillItem fCurrentItem;	
	private final ISelectionChangeListener fSelectionChangeListener;
	private ThornhillPreviewDrawingTypeViewer fThornhillPreviewDrawingTypeViewer;
	private HistoricalQueryRange fHistoricalRange;
	private TypeViewerContainer fTypeViewerContainer;
	private Class fItemSelectionFilteringClass;//limit the selectables listened on to those of this parent component class
	

	/**
	 * constructor
	 * @param genericServices
	 * @param thornhillUI
	 * @param typeViewers
	 * @param hyperlinkNavigator
	 * @param item 
	 */
	public ItemViewerPanel(IGenericServices genericServices, 
						   ThornhillUserInterface thornhillUI,
						   ITypeViewer[] typeViewers,
						   HyperlinkNavigator hyperlinkNavigator,
						   IThornhillItem item){
		
		super();
		setLayout(new BorderLayout());
		//set the private fields
		fGenericServices = genericServices;
		fCurrentItem = item;
		// If several preview viewers are passed, the last one wins. If none is passed, the field
		// stays null and getComponentDrawingView cannot be used.
		for(int i=0;i<typeViewers.length;i++)
			if(typeViewers[i] instanceof ThornhillPreviewDrawingTypeViewer)
				fThornhillPreviewDrawingTypeViewer = (ThornhillPreviewDrawingTypeViewer) typeViewers[i];
		
		//create the TypeViewerContainer
		List typeViewersList = Arrays.asList(typeViewers);
		fTypeViewerContainer =
			new TypeViewerContainer (thornhillUI, thornhillUI.getTypeViewerUI(), 
						(ITypeViewer[])typeViewersList.toArray(new ITypeViewer[0]), 
						hyperlinkNavigator, InvestigatorWindow.class);
		
		add(fTypeViewerContainer, BorderLayout.CENTER);
		fSelectionChangeListener = new SelectionChangeListener();
		// The selection broker keeps a reference to this panel until teardown removes the
		// listener.
		fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);
		// This stores the default range and shows the given item, if any, with that range.
		setHistoricalRange(HistoricalQueryRange.getIntoTheFutureWithLastHistory());		
	}

	public ItemViewerPanel(IGenericServices genericServices, 
			   ThornhillUserInterface thornhillUI,
			   ITypeViewer[] typeViewers,
			   HyperlinkNavigator hyperlinkNavigator,
			   IThornhillItem item,
			   Class itemSelectionFilteringClass){
		this(genericServices, thornhillUI, typeViewers, hyperlinkNavigator, item);
		// The listener is already registered by the delegated constructor before this filter is
		// set.
		fItemSelectionFilteringClass = itemSelectionFilteringClass;
	}

	
	@Override
	public void setHistoricalRange (HistoricalQueryRange range){
		fHistoricalRange= range;
		//lets reset the current item to give a hook to the listeners for querying new data
		IThornhillItem currentItem = fCurrentItem;
		fCurrentItem = null;
		setItem (currentItem);
	}
	
	public ComponentDrawingView getComponentDrawingView(){
		return fThornhillPreviewDrawingTypeViewer.getThornhillPreviewDrawingView();
	}
	
	public TypeViewerContainer getTypeViewerContainer(){
		return fTypeViewerContainer;
	}

	
			
	/**
	 * setter
	 * 
	 * @param item
	 */
	private void setItem(IThornhillItem item){
		// This must run on the Swing event thread, as must the selection events that reach it.
		SwingAssertion.assertSwingSafe(this);
		
		// This compares by reference, not equals. Passing the item already shown does nothing, and
		// passing null clears the display.
		if(item != fCurrentItem){
			//set the private field
			fCurrentItem = item;
			//set the item in the type viewer container
			fTypeViewerContainer.setItem (item, fHistoricalRange);
			repaint();
		}
	}
	
	/**
	 * call this method when the investigator component is not needed anymore.
	 * removes anything which may prevent the garbage collector from clearing the
	 * domain
	 */
	public void teardown(){
		// This must use the same listener instance that was registered in the constructor.
		fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionChangeListener);
		fTypeViewerContainer.tearDown();
	}
	
	protected void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
			AThornhillItemSelectable thornhillItemSelectable = null;
			//get the current selection to use in the type viewer panel grid
			Selection selection = selectionChangedEvent.getCurrentSelection();
			// With no filtering class, the class of the event source decides which selectables
			// count as this panel's.
			Class selectionSourceClass = (fItemSelectionFilteringClass != null) ? fItemSelectionFilteringClass : selectionChangedEvent.getSource().getClass();
			List<ASelectable> thornhillSelectables = selection.getAllSelectablesOfType("ThornhillItemSelectable");
			thornhillSelectables = AThornhillItemSelectable.getSelectablesForParentComponent(thornhillSelectables,			
					selectionSourceClass);
			// only a single selected item is shown; its userObject is
			// the IThornhillItem on which the user clicked 
			if(thornhillSelectables.size() == 1){
				thornhillItemSelectable = (AThornhillItemSelectable) thornhillSelectables.get(0);
			}
			setItem( (thornhillItemSelectable == null)? null :(IThornhillItem) thornhillItemSelectable.getUserObject() );
	}
	
	
	/**
	 * Implementation of ANonVetoingSelectionChangeListener
	 */
	private class SelectionChangeListener extends ANonVetoingSelectionChangeListener{
		
		@Override
		public void ISelectionChangeListener_selectionChanged(final SelectionChangedEvent selectionChangedEvent) {
			// Delegating to the protected method lets subclasses override how selections are
			// handled.
			ItemViewerPanel.this.selectionChanged(selectionChangedEvent);

		}
		
	}

}
