/*
 * Lists the active events of an IEventDataModel in a single-selection grid with icon, description
 * and time columns, sorted on the time column, under a title label. The constructor builds the UI,
 * applies the model's current important events, then registers for changes. Each update runs on
 * the Swing event thread: it copies every incoming bean into an EventData, merges it into
 * fCriticalEventsList by name and collector, replaces the grid data and restores the selection,
 * falling back to the first row.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataBean;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModelChangeListener;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.workstation.internal.WorkstationPlugin;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnFormatter;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.osgi.framework.ServiceReference;

public class EventGridUI extends JPanel implements IEventDataModelChangeListener {
		
		private IEventDataModel fEventDataModel;
		/**
		 * Events currently shown, kept free of duplicates under EventData.equals; it is changed
		 * only inside queued updates on the Swing event thread.
		 */
		private List<EventData> fCriticalEventsList;
		private Grid<EventData> fEventGrid;
		private IUserInterfaceServices fUserInterfaceServices;
		private ImageBroker fImageBroker;
		private JScrollPane fViewScrollPane;
		private JPanel fNorthPanel;

		public EventGridUI(IEventDataModel eventDataModel, IUserInterfaceServices userInterfaceServices){
					fEventDataModel = eventDataModel;
					this.fUserInterfaceServices = userInterfaceServices;
					fCriticalEventsList = new ArrayList<EventData>();
					ServiceReference serviceReference = WorkstationPlugin.getDefault().getBundleContext().getServiceReference(ImageBroker.class.getName());
					this.fImageBroker = (ImageBroker)WorkstationPlugin.getDefault().getBundleContext().getService(serviceReference);
					
					// initUI must create the grid before any update reads it; an empty initial
					// list skips the first update.
					initUI();
					if(eventDataModel.getImportantEvents().isEmpty() == false){
						eventDataUpdated(eventDataModel.getImportantEvents());	//set the event data
					}
					
					eventDataModel.addModelChangeListener(this);
			
		}
		
		private void initUI() {
			
		
			this.setLayout(new BorderLayout());
			
			
	        // Uses the same pattern as the denied grid: hour without a leading zero, minutes,
	        // seconds, then two-digit month, day and year; null shows as an empty string.
	        GridColumnFormatter timeFormatter = new GridColumnFormatter() {
	            DateFormat formatter = new SimpleDateFormat("H:mm:ss MM/dd/yy");
	            
	            public Object format(Object value) {
	                if (value == null) {
	                    return "";
	                }
	                return formatter.format((Date)value);
	            }
	            
	        };
			
			// The second argument of each spec matches an EventData getter by name
			// (getEventStatusIcon, getMultiLineEventDesc, getEventTime), so those methods must
			// keep these names.
			GridColumnSpecification[] colSpecs = new GridColumnSpecification[] {
					new GridColumnSpecification(Messages.getString("EventGridUI.Icon"), "getEventStatusIcon", false, null, GridColumnSpecification.HorizontalAlignment.CENTER, 0),
					new GridColumnSpecification(Messages.getString("EventGridUI.EventDescription"), "getMultiLineEventDesc", false, null, GridColumnSpecification.HorizontalAlignment.LEFT,220),
					new GridColumnSpecification(Messages.getString("EventGridUI.LatestClampedTime"), "getEventTime", false, timeFormatter, GridColumnSpecification.HorizontalAlignment.LEFT,75)
				};
			fEventGrid =  new Grid<EventData>("", colSpecs, true);
			fEventGrid.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// After the grid is added, the next statement sorts on column index 2, the time
			// column, through the table's model, which it casts to TableSorter_v2.
			add(fEventGrid, BorderLayout.CENTER);
			 ((TableSorter_v2)fEventGrid.getTable().getModel()).sortByColumn( 2, false );
			
			 JLabel titleLabel = new JLabel(Messages.getString("EventGridUI.titleLabel"));
			 Font labelFont = new Font("SansSerif", Font.BOLD, 12);
			 // bold title font only outside the accessibility (VPAT) style
			 if(!AccessibilityUtils.isVpatStyle())
				 titleLabel.setFont(labelFont);

			 fNorthPanel = new JPanel();
		     
		     GridBagLayout gbl = new GridBagLayout();
		     fNorthPanel.setLayout(gbl);
		    
		     GridBagConstraints gc = 
		    		 new GridBagConstraints(0,0,1,1,1.0,0.0, 
		    				 				GridBagConstraints.LINE_START, 
		    				 				GridBagConstraints.BOTH, 
		    				 				new Insets(6, 6, 3, 3),              
	                                     0, 0);

		     fNorthPanel.add(titleLabel, gc);
		     add(fNorthPanel, BorderLayout.NORTH);
		     AccessibilityUtils.setWilyOnFocusBorder(this);
		     this.getAccessibleContext().setAccessibleName(Messages.getString("EventGridUI.AccessibleName"));
					
		}

		public void teardown() {
		}
		

		public void eventDataUpdated(final  List<? extends IEventDataBean> eventData) {
			Runnable updateRunnable = new Runnable() {
				public void run() {
					// The selection is read before the list changes so it can be found again
					// afterwards; because equality is by name and collector, the fresh copy of
					// that event still matches it.
					EventData selectedeventData = fEventGrid.getSelectedItem();
					int selectedIndex = 0;
					int viewIndex = -1;
					for(IEventDataBean eventDataBean : eventData){
						// Each bean becomes a new EventData carrying this panel's image broker, so
						// that getEventStatusIcon can resolve the row's icon.
						EventData indexData = new EventData();
						indexData.setImageBroker(fImageBroker);
						indexData.setEventName(eventDataBean.getEventName());
						indexData.setEventDescription(eventDataBean.getEventDescription());
						indexData.setEventTime(eventDataBean.getEventTime());
						indexData.setSeverity(eventDataBean.getEventSeverity());
						indexData.setEventContext(eventDataBean.getClampContext());
						indexData.setCollectorInfo(eventDataBean.getCollectorInfo());
						indexData.setActiveEvent(eventDataBean.isActive());
						indexData.setSource(eventDataBean.getSource());
						
						/* The Condition here loops through the local model, fCriticalEventsList 
						 * and identifies if the event is already present or if it has to be added 
						 * to the local list of events.
						 * 
						 * if fCriticalEventsList does not contain the event from model AND if the event is not 
						 * currently active, we ignore it. 
						 * 
						 * if fCriticalEventsList contains the event and the event is globally set to not active, 
						 * we remove it from local.
						 * if fCriticalEventsList contains the event but the event is set to be active, we merely
						 * update it with a new version.
						 * if fCriticalEventsList does not contain the event and the event IS active, we add this
						 * event to the local list
						 *   
						 */
							if((fCriticalEventsList.indexOf(indexData) != -1) && (indexData.isActive() == false)) {
								fCriticalEventsList.remove(indexData);
							} else if(fCriticalEventsList.indexOf(indexData) != -1) {
								// Removing and then re-adding swaps in the new copy, because
								// equals ignores the fields that change, such as description, time
								// and severity; the event also moves to the end of the list.
								fCriticalEventsList.remove(indexData);
								fCriticalEventsList.add(indexData);
							} else if((fCriticalEventsList.indexOf(indexData) == -1) && (indexData.isActive() == true  )) {
								fCriticalEventsList.add(indexData);
						        }
					}
					
					// Example: if the selected event was just removed as inactive, indexOf returns
					// -1; if other events remain, selection falls back to index 0 with viewIndex
					// 0, so the top displayed row is chosen without a sorter lookup.
					if(selectedeventData != null) {
						selectedIndex = fCriticalEventsList.indexOf(selectedeventData);
					}
					else {
						selectedIndex = -1; 
					}
					
					//if selected event is lost..
					if(selectedIndex == -1 && fCriticalEventsList.size() > 0) {
						selectedIndex = 0;
						viewIndex = 0;
					}
					
					fEventGrid.setData(fCriticalEventsList); 	//set the event data
					// viewIndex is still -1 here only when the old selection survived, so only
					// then is its model index converted to the sorted row; a failed lookup selects
					// row 0. If nothing was selected and the list is empty, no row is selected.
					if(selectedIndex != -1){
						try{ 
						if(viewIndex != 0)
							viewIndex = 	((TableSorter_v2)fEventGrid.getTable().getModel()).viewIndex(selectedIndex);	
						}
						catch(Exception e) {
							viewIndex = 0; 
						}
						
						fEventGrid.getTable().setSelectedRow(viewIndex);
					}
							
				}
				};
				SwingUtilities.invokeLater(updateRunnable);		//update the grid in Swings event thread.

		}
		
}
