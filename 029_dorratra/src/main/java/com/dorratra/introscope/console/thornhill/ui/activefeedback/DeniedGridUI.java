/*
 * Shows denied agents in a two-column grid (agent name and formatted denial time) under a title
 * label, and keeps it in step with an IDeniedAgentModel that it listens to. The constructor builds
 * the UI, loads any agents the model already holds, then registers itself, so later callbacks add
 * agents to the local list fDeniedAgentList or remove them from it. Each callback does its list
 * work on the Swing event thread via invokeLater, gives the whole list to the grid, then restores
 * the prior selection through updateGridSelection, falling back to the top row.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.DeniedAgentBean;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentBean;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModelChangeListener;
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
import javax.swing.SwingUtilities;

import org.osgi.framework.ServiceReference;

/*
 * This grid displays all denied agents.
 */
public class DeniedGridUI extends JPanel implements IDeniedAgentModelChangeListener {

	private JPanel fGridPanel;
	/**
	 * Agents shown in the grid, in arrival order; it is changed only inside queued updates on the
	 * Swing event thread and is handed whole to the grid after each change.
	 */
	private List<DeniedAgentBean> fDeniedAgentList; 
	private IDeniedAgentBean  fSelectedAgentEntry;
	private IDeniedAgentModel fDeniedAgentModel;
	private IUserInterfaceServices fUserInterfaceServices;
	private Grid<DeniedAgentBean> fDeniedAgentsBeanGrid;
	private ImageBroker fImageBroker;
	private JPanel fNorthPanel;
	private JPanel fSouthPanel;

	/**
	 * @param agentDataModel
	 * @param userInterfaceServices 
	 */
	public DeniedGridUI(IDeniedAgentModel agentDataModel, IUserInterfaceServices userInterfaceServices) {
		fDeniedAgentModel = agentDataModel;
		this.fUserInterfaceServices = userInterfaceServices;
		fDeniedAgentList = new ArrayList<DeniedAgentBean>();
		ServiceReference serviceReference = WorkstationPlugin.getDefault().getBundleContext().getServiceReference(ImageBroker.class.getName());
		this.fImageBroker = (ImageBroker)WorkstationPlugin.getDefault().getBundleContext().getService(serviceReference);
		// The grid must exist before any update runs, because each queued update reads
		// fDeniedAgentsBeanGrid.
		initUI();
		// Agents already in the model are loaded once here, and an empty array skips the queued
		// update; the listener is registered only after this initial load.
		if(agentDataModel.getDeniedAgentsList().length != 0){
			noticeDeniedAgentsUpdated(agentDataModel.getDeniedAgentsList());	//set the event data
		}
		
		agentDataModel.addDeniedAgentModelChangeListener(this);

	}
	
	private void initUI(){
		this.setLayout(new BorderLayout());
		
		
        // Formats the time column as hour without a leading zero, minutes and seconds, then
        // two-digit month, day and year; a null value shows as an empty string.
        GridColumnFormatter timeFormatter = new GridColumnFormatter() {
            DateFormat formatter = new SimpleDateFormat("H:mm:ss MM/dd/yy");
            
            public Object format(Object value) {
                if (value == null) {
                    return "";
                }
                return formatter.format((Date)value);
            }
            
        };
		
		GridColumnSpecification[] colSpecs = new GridColumnSpecification[] {
				new GridColumnSpecification(Messages.getString("DeniedGridUI.AgentName"), "getAgentName", false, null, GridColumnSpecification.HorizontalAlignment.LEFT,230),
				new GridColumnSpecification(Messages.getString("DeniedGridUI.LatestClampedTime"), "getAgentDeniedTime", false, timeFormatter, GridColumnSpecification.HorizontalAlignment.LEFT, 70)
			};
		fDeniedAgentsBeanGrid =  new Grid<DeniedAgentBean>("", colSpecs, true);
		add(fDeniedAgentsBeanGrid, BorderLayout.CENTER);
		
		
		JLabel titleLabel = new JLabel(Messages.getString("DeniedGridUI.titleLabel"));

		Font labelFont = new Font("SansSerif", Font.BOLD, 12);
		// bold title font only outside the accessibility (VPAT) style
                if(!AccessibilityUtils.isVpatStyle())
                	titleLabel.setFont(labelFont);

		
	     // The title sits alone in a GridBagLayout panel in the north; weightx 1.0 with BOTH fill
	     // lets it span the row, with 6-pixel top and left insets.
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
	     fSouthPanel = new JPanel();
	     add(fSouthPanel, BorderLayout.SOUTH);
	     
	     AccessibilityUtils.setWilyOnFocusBorder(this);
	     
	     this.getAccessibleContext().setAccessibleName(Messages.getString("DeniedGridUI.AccessibleName"));
	}
	
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModelChangeListener#noticeDeniedAgentsUpdated(com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentBean[])
	 */
	public void noticeDeniedAgentsUpdated(final IDeniedAgentBean[] agentBeans) {
		// Reads the current grid selection before the list changes, then adds each incoming bean
		// the list does not already contain (matched by equals), so repeated reports of the same
		// agent do not duplicate rows. Every bean must be a DeniedAgentBean, since each one is
		// cast before it is stored.
		Runnable updateRunnable = new Runnable() {
			  public void run() {
				  	DeniedAgentBean selectedeventData = fDeniedAgentsBeanGrid.getSelectedItem();
				  
					for (IDeniedAgentBean deniedAgentDataBean : agentBeans) {
						if(!fDeniedAgentList.contains(deniedAgentDataBean)){
							fDeniedAgentList.add((DeniedAgentBean) deniedAgentDataBean);
						}
					}
					
					fDeniedAgentsBeanGrid.setData(fDeniedAgentList); 	
					updateGridSelection(selectedeventData);
			  }
			};
			SwingUtilities.invokeLater(updateRunnable);	
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModelChangeListener#noticeAllowedAgentsUpdated(com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentBean[])
	 */ 
	public void noticeAllowedAgentsUpdated(final IDeniedAgentBean[] agentBeans) {
		// Mirrors noticeDeniedAgentsUpdated: agents reported as allowed are removed from the local
		// list when equals finds them, and beans that are not in the list are ignored.
		Runnable updateRunnable = new Runnable() {
			  public void run() {
				  	DeniedAgentBean selectedeventData = fDeniedAgentsBeanGrid.getSelectedItem();
				  
					for (IDeniedAgentBean deniedAgentDataBean : agentBeans) {
						if(fDeniedAgentList.contains(deniedAgentDataBean)){
							fDeniedAgentList.remove((DeniedAgentBean) deniedAgentDataBean);
						}
					}
					
					fDeniedAgentsBeanGrid.setData(fDeniedAgentList); 	
					updateGridSelection(selectedeventData);
			  }
			};
			SwingUtilities.invokeLater(updateRunnable);		
			
	}
	
	/**
	 * Reselects the previously selected agent after setData. Its position in fDeniedAgentList is a
	 * model index, which the table's TableSorter_v2 model converts into the row as currently
	 * sorted, so an agent at list index 2 may be shown at row 0. With no prior selection, an agent
	 * no longer in the list, or any exception during the lookup, row 0 is selected instead.
	 */
	private void updateGridSelection(DeniedAgentBean selectedAgentBean){
		int selectedIndex = -1;
		int viewIndex = -1;
		if(selectedAgentBean != null) {
			selectedIndex = fDeniedAgentList.indexOf(selectedAgentBean);
			try {
			if(selectedIndex != -1) {
				viewIndex = 	((TableSorter_v2)fDeniedAgentsBeanGrid.getTable().getModel()).viewIndex(selectedIndex);	
			}
			else 
				viewIndex = 0;
			}
			catch(Exception e) {
				viewIndex = 0; 
			}
		}
		else {
			viewIndex = 0;
		}
		fDeniedAgentsBeanGrid.getTable().setSelectedRow(viewIndex);

	}
	
	
	
	public void teardown() {
		
	}
	
 
}
