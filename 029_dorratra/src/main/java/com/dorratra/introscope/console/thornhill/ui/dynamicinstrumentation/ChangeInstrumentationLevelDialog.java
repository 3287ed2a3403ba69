/*
 * Shows a modal dialog that lists an agent's tracer groups in a sortable grid and lets the user
 * enable, disable or reset them before accepting. Row selection drives resetButtonEnabledState,
 * which decides whether the Enable and Disable buttons apply. The three actions flip isActiveGroup
 * on the listed criteria objects in place and record each net change in fUpdatedTracerGroupMap,
 * keyed by group name. OK is enabled only while that map holds at least one change. A caller reads
 * the changes through getUpdatedTracerGroups and the selected row through getProduction.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog is its own IValidatable, so getValidatable can return this instance.
 */
public class ChangeInstrumentationLevelDialog extends AValidatableProducingModalDialog<DynamicInstrumentationCriteria> implements 
																						KThornhillUserInterfaceConstants, 
																						IValidatable, 
																						KThornhillConsoleStringsKeys {
	
	private static final long serialVersionUID = 1L;

	private DynamicInstrumentationUserInterface fUserInterface;
	private AgentName fAgentName;
	/**
	 * This is the caller's list, held as given rather than copied, so the caller sees the
	 * active-flag edits that the actions make on its elements. Those edits happen on each button
	 * click, before OK or Cancel.
	 */
	private List<DynamicInstrumentationCriteria> fTracerGroups;
	private Grid<DynamicInstrumentationCriteria> fTracerGroupsGrid;
	
	/**
	 * Holds the net pending changes, one entry per group name. A second flip of the same group
	 * removes its entry instead of adding one. For example, enabling inactive group A puts
	 * A→active, and disabling A again removes it, which leaves the map empty.
	 */
	private HashMap<String, DynamicInstrumentationCriteria> fUpdatedTracerGroupMap;
	private JPanel fContentPanel;
	private JScrollPane fViewScrollPane;
	private JButton fEnableButton;
	private JButton fDisableButton;
	private JLabel fNoteLabel;
	private JButton fOkButton;
	private JButton fCancelButton;
	private JButton fResetAllButton;
	private Component fParentComponent;
	
	public ChangeInstrumentationLevelDialog(DynamicInstrumentationUserInterface userInterface, 
									   		ThornhillUserProperties userProperties,
									   		Component parentComponent,
									   		AgentName agentName,
									   		List<DynamicInstrumentationCriteria> criterias){
		super(userInterface.getGenericServices(), parentComponent, Messages.getString("ChangeInstrumentationLevelDialog.DialogName"));
		
		fUserInterface = userInterface;
		fParentComponent = parentComponent;
		fAgentName = agentName;
		
		fTracerGroups = criterias;
		fUpdatedTracerGroupMap = new HashMap<String, DynamicInstrumentationCriteria>();
		
		// Must run after the fields above are set, because building the view reads fAgentName and
		// fTracerGroups.
		initUI();
	}
	
	/**
	 * Order matters here: configureViewPanel creates fTracerGroupsGrid and the Enable/Disable
	 * buttons, and configureBottomPanel creates the OK button. Only after both have run can the
	 * selection listener and the grid data be attached.
	 */
	private void initUI(){
		fContentPanel = new JPanel(new BorderLayout());
		
		JPanel viewPanel = configureViewPanel();
		
		JPanel bottomPanel = configureBottomPanel();
		bottomPanel.setBorder(BorderFactory.createEmptyBorder());	
		
		fViewScrollPane = new JScrollPane(viewPanel);
		fViewScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// On each resize, stretches the scrolled view to the viewport's current size and asks the
		// content panel to scroll to a rectangle of that size starting at y=100.
		fViewScrollPane.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				JScrollPane scrollPane = (JScrollPane)e.getComponent();
				JViewport viewport = scrollPane.getViewport();
				Dimension d = viewport.getSize();
				viewport.getView().setSize(new Dimension(d));
				fContentPanel.scrollRectToVisible(new Rectangle(new Point(0, 100), new Dimension(d)));
			}
		});
		
		fContentPanel.add(fViewScrollPane, BorderLayout.CENTER);
		fContentPanel.add(bottomPanel, BorderLayout.SOUTH);
			
		ListSelectionListener listSelectionListener = new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				resetButtonEnabledState();
								
			}
		};
		// Every selection change recomputes which of Enable and Disable apply to the new
		// selection.
		fTracerGroupsGrid.addListSelectionListener(listSelectionListener);
					
		fTracerGroupsGrid.addData(fTracerGroups);
		
		setContentPane(fContentPanel);

		// pack computes the preferred size; the dialog is then grown past it so the grid has room.
		// For example, a preferred size of 460x300 becomes 510x400.
		pack();
		
		Dimension prefSize = getPreferredSize();
		this.setSize(new Dimension((prefSize.width + 50), (prefSize.height + 100)));			
	}

	private JPanel configureViewPanel(){
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder());
		
		JPanel topLabelPanel = new JPanel(new GridBagLayout());
		// Fills the localized agent-label pattern with the agent's name through MessageFormat.
		String callingMethodText = MessageFormat.format(Messages.getString("ChangeInstrumentationLevelDialog.AgentLabel"),fAgentName.getAgentName());		
		JLabel callingMethodLabel = new JLabel(callingMethodText, SwingConstants.LEFT);
		topLabelPanel.add(callingMethodLabel, new GridBagConstraints( 0, 0,
																	  1, 1,
																	  1.0, 0.0,
																	  GridBagConstraints.NORTHWEST, 
																	  GridBagConstraints.HORIZONTAL, 
																	  new Insets(6, 6, 3, 3), 
																	  0, 0));
		panel.add(topLabelPanel, BorderLayout.NORTH);
		
		//create the grid of call tracing tracerGroups
		Character deltaCharacter = Character.valueOf('\u0394');
		String delta = deltaCharacter.toString();
		// Three columns: a status icon column headed by the Greek capital delta plus a localized
		// word, 15 wide; an enabled column, 50 wide; and the group name, 360 wide and
		// left-aligned.
		GridColumnSpecification[] colSpecs = {
				new GridColumnSpecification(delta + Messages.getString("ChangeInstrumentationLevelDialog.Icon"), "getGroupStatusIcon", false, null, GridColumnSpecification.HorizontalAlignment.CENTER, 15),
				new GridColumnSpecification(Messages.getString("ChangeInstrumentationLevelDialog.Enabled"), "getGroupStatus", false, null, GridColumnSpecification.HorizontalAlignment.CENTER, 50),
				new GridColumnSpecification(Messages.getString("ChangeInstrumentationLevelDialog.SetName"), "getGroupName", false, null, GridColumnSpecification.HorizontalAlignment.LEFT, 360),
		};
		
		fTracerGroupsGrid = new Grid<DynamicInstrumentationCriteria>("", colSpecs, true);
		fTracerGroupsGrid.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		fTracerGroupsGrid.setPreferredSize(new Dimension(400, 150));
		
		// The cast assumes the grid's table model is a TableSorter_v2; the rows start sorted on
		// the status icon column.
		TableSorter_v2 model = (TableSorter_v2)fTracerGroupsGrid.getTable().getModel();
		model.sortByColumn(0);
				
		panel.add(fTracerGroupsGrid, BorderLayout.CENTER);
		
		JPanel buttonPanel = configureButtonsPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder());
		
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		return panel;
	}
	
	/**
	 * Enable and Disable start disabled and are only switched on by resetButtonEnabledState once a
	 * suitable selection exists.
	 */
	private JPanel configureButtonsPanel(){
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		
		//create the enable button
		fEnableButton = new JButton(Messages.getString("ChangeInstrumentationLevelDialog.EnableButtonLabel"));
		fEnableButton.setMargin(new Insets(2, 2, 2, 2));
		fEnableButton.addActionListener(getEnableAction(Messages.getString("ChangeInstrumentationLevelDialog.EnableButtonLabel")));
		fEnableButton.setEnabled(false);
		// Pressing Enter fires Enable, but only while that button is enabled.
		getRootPane().setDefaultButton(fEnableButton);
		
		//create the disable button
		fDisableButton = new JButton(Messages.getString("ChangeInstrumentationLevelDialog.DisableButtonLabel"));
		fDisableButton.setMargin(new Insets(2, 2, 2, 2));
		fDisableButton.addActionListener(getDisableAction(Messages.getString("ChangeInstrumentationLevelDialog.DisableButtonLabel")));
		fDisableButton.setEnabled(false);
		
		//set to the same size
		Dimension okSize = fEnableButton.getPreferredSize();
		Dimension cancelSize = fDisableButton.getPreferredSize();
		
		// Both buttons take the larger width and the larger height of the pair. For example, 80x24
		// and 90x22 both become 90x24.
		int width  = (okSize.width > cancelSize.width) ? okSize.width : cancelSize.width;
		int height = (okSize.height > cancelSize.height) ? okSize.height : cancelSize.height;
		
		Dimension preferredSize = new Dimension(width, height);
		fEnableButton.setPreferredSize(preferredSize);
		fDisableButton.setPreferredSize(preferredSize);
		
		
		panel.add(fEnableButton);
		panel.add(fDisableButton);
		
		return panel;
	}
	
	/**
	 * Builds two equal rows: a separator with the note text, then Reset All on the left and
	 * OK/Cancel on the right.
	 */
	private JPanel configureBottomPanel(){
		
		JPanel bottomPanel = new JPanel(new GridLayout(2, 1));
		
		//create a status and button panel	
		JPanel statusPanel = new JPanel(new GridBagLayout());
		JPanel buttonsPanel = new JPanel(new GridLayout(1, 2));
							
		JSeparator horzSep = new JSeparator();
		fNoteLabel = new ExtendedJLabel();
		fNoteLabel.setText(Messages.getString("ChangeInstrumentationLevelDialog.NoteMessage"));
		fNoteLabel.setPreferredSize(new Dimension(50, 50));
		fNoteLabel.setBorder(BorderFactory.createEmptyBorder());
		
		statusPanel.add(horzSep, new GridBagConstraints(0, 0,
				 									    1, 1,
				 									    1.0, 0.0,
				 									    GridBagConstraints.NORTHWEST, 
				 									    GridBagConstraints.HORIZONTAL, 
				 									    new Insets(6, 6, 3, 3), 0, 0));							       			
		statusPanel.add(fNoteLabel, new GridBagConstraints(	0, 1,
		 													1, 1,
		 													1.0, 0.0,
		 													GridBagConstraints.NORTHWEST, 
		 													GridBagConstraints.HORIZONTAL, 
		 													new Insets(6, 6, 3, 3), 0, 0));
		
		//add the buttons panel
		JPanel leftSidePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel rightSidePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		//create the reset all button
		fResetAllButton = new JButton(Messages.getString("ChangeInstrumentationLevelDialog.ResetAllButton"));
		leftSidePanel.add(fResetAllButton);
		
		//create the ok button
		fOkButton = new JButton(Messages.getString("ChangeInstrumentationLevelDialog.OkButton"));
		fOkButton.addActionListener(getAcceptAction());
		// OK starts disabled because no change has been recorded yet; resetOKButton switches it
		// on.
		fOkButton.setEnabled(false);
		
		
		//create the cancel button
		fCancelButton = new JButton(Messages.getString("ChangeInstrumentationLevelDialog.CancelButton"));
		fCancelButton.addActionListener(getCancelAction());
		
		fResetAllButton.addActionListener(getResetAllAction(Messages.getString("ChangeInstrumentationLevelDialog.ResetAllButton")));
		
		Dimension okSize = fOkButton.getPreferredSize();
		Dimension cancelSize = fCancelButton.getPreferredSize();
		Dimension resetAllDimension = fResetAllButton.getPreferredSize();
		
		// All three buttons share the largest width and the largest height among OK, Cancel and
		// Reset All.
		int width  = (okSize.width > cancelSize.width) ? okSize.width : cancelSize.width;
		int height = (okSize.height > cancelSize.height) ? okSize.height : cancelSize.height;
		//take the reset all button size into account
		width = (resetAllDimension.width > width) ? resetAllDimension.width : width;
		height = (resetAllDimension.height > height) ? resetAllDimension.height : height;
		
		Dimension preferredSize = new Dimension(width, height);
		fOkButton.setPreferredSize(preferredSize);
		fCancelButton.setPreferredSize(preferredSize);
		fResetAllButton.setPreferredSize(preferredSize);
		
		rightSidePanel.add(fOkButton);
		rightSidePanel.add(fCancelButton);
		
		
		buttonsPanel.add(leftSidePanel, 0);
		buttonsPanel.add(rightSidePanel, 1);
		
		bottomPanel.add(statusPanel);
		bottomPanel.add(buttonsPanel);
		
		return bottomPanel;
	
	}	
	
	/**
	 * Enable is turned on if any selected group is inactive, and Disable if any is active. A
	 * single selected group that cannot be toggled turns both off. For example, selecting an
	 * active and an inactive toggleable group enables both buttons. With no selection, both stay
	 * off.
	 */
	private void resetButtonEnabledState(){
		
		boolean enabled = false;
		boolean disabled = false;
		
		if (fTracerGroupsGrid.hasSelectedItems()){
			// The cast requires the grid to return an ArrayList; any other List type throws
			// ClassCastException here.
			ArrayList<DynamicInstrumentationCriteria> items = (ArrayList<DynamicInstrumentationCriteria>)fTracerGroupsGrid.getSelectedItems();
			DynamicInstrumentationCriteria criteria;
			for(int index = 0; index < items.size(); index++){
				criteria = items.get(index);
				// Clears flags that earlier rows may have set and stops, so one non-toggleable row
				// disables both buttons for the whole selection.
				if (!criteria.isToggledGroup()){
					//can not toggle the group
					enabled = false;
					disabled = false;
					break;
				}
				else{
					if (!criteria.isActiveGroup()){
						//group is not active
						enabled = true;
					}
					else{
						//group is active
						disabled = true;
					}
				}
			}//end for
		}// end if		
		fEnableButton.setEnabled(enabled);
		fDisableButton.setEnabled(disabled);	
	}
	
	/**
	 * OK is enabled exactly when at least one net change is pending.
	 */
	private void resetOKButton(){
		if (fUpdatedTracerGroupMap.size() == 0)
			fOkButton.setEnabled(false);
		else
			fOkButton.setEnabled(true);	
	}
	
	@Override
	public DynamicInstrumentationCriteria getProduction(){
		DynamicInstrumentationCriteria criteria = fTracerGroupsGrid.getSelectedItem();
		if (criteria != null)
			criteria.setInstrumentationType(DynamicInstrumentationCriteria.InstrumentationType.TEMPORARY);
		return fTracerGroupsGrid.getSelectedItem();
	}
	
	protected IValidatable getValidatable() {
		return this;
	}

	/**
	 * Neither validate method throws, so any validation run against this dialog passes.
	 */
	@Override
	public void IValidatable_validate() throws ValidationException {}

	@Override
	public void IValidatable_validate(int validationConstraintFlags)	throws ValidationException {}
	
	/**
	 * Copies the pending changes into a new list. The order follows HashMap iteration, not grid
	 * order, and the list is empty when every change has been undone.
	 */
	public List<DynamicInstrumentationCriteria> getUpdatedTracerGroups(){
		
		List<DynamicInstrumentationCriteria> result = new ArrayList<DynamicInstrumentationCriteria>();
		
		Iterator<DynamicInstrumentationCriteria> i = fUpdatedTracerGroupMap.values().iterator();
		while (i.hasNext()){
			result.add(i.next());
		}
		
		return result;
		
	}
	
	//actions
	protected IExtendedAction getEnableAction(String name){
		return new EnableAction(name);
	}
	
	protected IExtendedAction getDisableAction(String name){
		return new DisableAction(name);
	}
	
	protected IExtendedAction getResetAllAction(String name){
		return new ResetAllAction(name);
	}
	
	/**
	 * Toggleability isn't checked here; the button can only be clicked after
	 * resetButtonEnabledState has found every selected group toggleable.
	 */
	private class EnableAction extends AOneWayExtendedAction{

		private static final long serialVersionUID = 1L;

		public EnableAction(String actionName){
			super(actionName);
		}


		protected void doTriggerAction(ActionEvent actionEvent)	throws ExtendedActionException {
			//get the items from the tracerGroupsGrid	
			ArrayList<DynamicInstrumentationCriteria> items = null;
			
			if (fTracerGroupsGrid.hasSelectedItems()){
				items = (ArrayList<DynamicInstrumentationCriteria>)fTracerGroupsGrid.getSelectedItems();
				DynamicInstrumentationCriteria criteria;
				for(int index = 0; index < items.size(); index++){
					criteria = items.get(index);
					// Already-active rows are skipped, so they never touch the change map.
					if (!criteria.isActiveGroup()){
						criteria.setActiveGroup(true);
						
						// The recorded entry is a new object carrying only the group name and the
						// new active flag, not the grid row.
						DynamicInstrumentationCriteria updatedGroupEntry = new DynamicInstrumentationCriteria();
						updatedGroupEntry.setGroupName(criteria.getGroupName());
						updatedGroupEntry.setActiveGroup(true);
						
						// No entry means this is the group's first pending change, so it is
						// recorded. An existing entry can only be the opposite flip, so removing
						// it returns the group to no net change.
						if (fUpdatedTracerGroupMap.get(criteria.getGroupName()) == null)
							fUpdatedTracerGroupMap.put(criteria.getGroupName(), updatedGroupEntry);
						else{
							fUpdatedTracerGroupMap.remove(criteria.getGroupName());
							updatedGroupEntry = null;
						}									
					}					
				}//end for 
				
				// Refreshes the buttons because the selected rows' active states just changed,
				// then repaints so the status columns show the new values.
				resetButtonEnabledState();
				resetOKButton();
				
				fTracerGroupsGrid.revalidate();
				fTracerGroupsGrid.repaint();		
			}// end if
		
		}
		
	}
	
	/**
	 * Mirrors EnableAction, acting only on selected rows that are currently active.
	 */
	private class DisableAction extends AOneWayExtendedAction{

		private static final long serialVersionUID = 1L;

		public DisableAction(String actionName){
			super(actionName);
		}

		protected void doTriggerAction(ActionEvent actionEvent)	throws ExtendedActionException {
			//get the items from the tracerGroupsGrid

			ArrayList<DynamicInstrumentationCriteria> items = null;
			
			if (fTracerGroupsGrid.hasSelectedItems()){
				items = (ArrayList<DynamicInstrumentationCriteria>)fTracerGroupsGrid.getSelectedItems();
				DynamicInstrumentationCriteria criteria;
				for(int index = 0; index < items.size(); index++){
					criteria = items.get(index);
					if (criteria.isActiveGroup()){
						criteria.setActiveGroup(false);
						
						DynamicInstrumentationCriteria updatedGroupEntry = new DynamicInstrumentationCriteria();
						updatedGroupEntry.setGroupName(criteria.getGroupName());
						updatedGroupEntry.setActiveGroup(false);
						
						// The same toggle rule as in EnableAction: a first change is recorded, and
						// a flip back cancels the earlier entry.
						if (fUpdatedTracerGroupMap.get(criteria.getGroupName()) == null)
							fUpdatedTracerGroupMap.put(criteria.getGroupName(), updatedGroupEntry);
						else{
							fUpdatedTracerGroupMap.remove(criteria.getGroupName());
							updatedGroupEntry = null;
						}									
					}					
				}//end for 				
				
				resetButtonEnabledState();
				resetOKButton();
				
				fTracerGroupsGrid.revalidate();
				fTracerGroupsGrid.repaint();
			}// end if
		}
		
	}

	/**
	 * Works on every listed group rather than on the selection, returning each group to its
	 * isStaticActiveGroup value.
	 */
	private class ResetAllAction extends AOneWayExtendedAction{

		private static final long serialVersionUID = 1L;

		public ResetAllAction(String actionName){
			super(actionName);
		}

		protected void doTriggerAction(ActionEvent actionEvent)	throws ExtendedActionException {
			DynamicInstrumentationCriteria criteria;
			
			for(int index = 0; index < fTracerGroups.size(); index ++){
				criteria = fTracerGroups.get(index);
				
				//check to see if the state of the entry has changed
				if (criteria.isActiveGroup() != criteria.isStaticActiveGroup()){
					//need to update the criteria
					criteria.setActiveGroup(criteria.isStaticActiveGroup());
					
					DynamicInstrumentationCriteria updatedGroupEntry = new DynamicInstrumentationCriteria();
					updatedGroupEntry.setGroupName(criteria.getGroupName());
					updatedGroupEntry.setActiveGroup(criteria.isStaticActiveGroup());
					
					// A group changed in this dialog already has an entry, so resetting it removes
					// the entry. A group whose flags differed from the start, with no entry, gains
					// one.
					if (fUpdatedTracerGroupMap.get(criteria.getGroupName()) == null)
						fUpdatedTracerGroupMap.put(criteria.getGroupName(), updatedGroupEntry);
					else{
						fUpdatedTracerGroupMap.remove(criteria.getGroupName());
						updatedGroupEntry = null;
					}
				
				}
			}//end for
			
			// Both button states are refreshed because the active flags of the selected rows may
			// have changed and the change map may now be empty.
			resetOKButton();
			resetButtonEnabledState();
			
			fTracerGroupsGrid.revalidate();
			fTracerGroupsGrid.repaint();
		}
		
		
	}
		
}
