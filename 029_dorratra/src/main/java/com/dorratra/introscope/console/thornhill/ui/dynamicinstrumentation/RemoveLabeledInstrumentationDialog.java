/*
 * Modal dialog that lists labeled instrumentation changes for one agent and returns the labels the
 * user selected. The constructor stores the interface, agent and labels, then builds a scrolling
 * view holding a message, a DetailedLabelInfoPanel filled with the labels, and a button row. The
 * OK button carries the panel's selected action, and getProduction reads the selected labels back
 * from that same panel. An inner mouse adapter builds a context menu for the instrumentation under
 * the pointer. That menu runs a RemoveInstrumentationUtil removal, and a one-shot StatusListener
 * marks the row as removed when the removal succeeds.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyBorderFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class RemoveLabeledInstrumentationDialog extends AValidatableProducingModalDialog<List<String>>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The interface, parent component and agent name are kept so the context menu can build a
	 * RemoveInstrumentationUtil for any row.
	 */
	private DynamicInstrumentationUserInterface fUserInterface;
	
	private Component fParentComponent;
	
	private AgentName fAgentName;
	
	private List<String> fLabels;
	
	private DetailedLabelInfoPanel fTaggedChangesPanel;
	
	private JButton fRemoveButton;
	private JButton fOkButton;
	private JButton fCloseButton;
	
	/**
	 * Passed by StatusListener to a criteria object when it is marked removed.
	 */
	private ImageBroker fImageBroker;

	/**
	* Creates new RemoveLabeledInstrumentationDialog
	* @param userInterface
	* @param parentComponent
	* @param agentName
	* @param labels
	*/
	public RemoveLabeledInstrumentationDialog(DynamicInstrumentationUserInterface userInterface, Component parentComponent, AgentName agentName, List<String> labels)
	{
        super(userInterface.getGenericServices(), parentComponent, Messages.getString("RemoveLabeledInstrumentationDialog.Title"));
        
        fUserInterface = userInterface;
        fParentComponent = parentComponent;
        fAgentName = agentName; 
        fLabels =  labels;
        fImageBroker = userInterface.getGenericServices().IGenericServices_getImageBroker();
        // Runs last, because the view reads fLabels and fAgentName and the panel's action while it
        // is being built.
        initUI();
	}

	private void initUI()
	{
		JPanel viewContentPanel = new JPanel(new BorderLayout());

		JPanel viewPanel = configureViewPanel();

		// scrolble panel
		JScrollPane jsp = new JScrollPane(viewPanel);

		// The whole view sits in a scroll pane, so a long label list scrolls instead of growing
		// the dialog.
		viewContentPanel.add(jsp, BorderLayout.CENTER);

		this.setContentPane(viewContentPanel);
		this.pack();

		// The final size is the packed preferred size, and resizing is then turned off.
		Dimension preferredSize = getPreferredSize();
		Dimension updatedDimension = new Dimension(preferredSize.width + 50, preferredSize.height + 50);
		setSize(updatedDimension);

		/**
		 * Set the real preferred size of the dialog.
		 */
		this.setSize(preferredSize);

		this.setResizable(false);
	}

	/**
	 * @return the panel with the message, the labels panel and the buttons
	 */
	private JPanel configureViewPanel()
	{
		JPanel lViewPanelPanel = new JPanel(new GridBagLayout());
		
		//Border 
		lViewPanelPanel.setBorder(WilyBorderFactory.createDefaultBorder());
		
		//Message at the top 
		String messageText = com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.Messages.getString("RemoveLabeledInstrumentationDialog.Message");
		
		WilyMultiLineLabel warningLabel = new WilyFixedWidthMultiLineLabel(messageText, 600);
		lViewPanelPanel.add(
				              warningLabel, 
				              new GridBagConstraints(0,
						                             0,
						                             1,
						                             1,
						                             1.0,
						                             1.0,
						                             GridBagConstraints.NORTHWEST,
						                             GridBagConstraints.BOTH,
						                             new Insets(6, 6, 3, 3),
						                             0,
						                             0));
		
		
		//Separator after the message 
		JSeparator horzSep1 = new JSeparator();
		lViewPanelPanel.add( horzSep1,
				              new GridBagConstraints(0,
								                     1,
								                     1,
								                     1,
								                     1.0,
								                     0.0,
								                     GridBagConstraints.NORTHWEST,
								                     GridBagConstraints.HORIZONTAL,
								                     new Insets(6, 6, 3, 3),
								                     0,
								                     0));
		
		//Then goes the panel with modifications
		fTaggedChangesPanel = new DetailedLabelInfoPanel(fUserInterface, this.getContainer(), fAgentName);
		// The panel is filled with the labels passed to the constructor; its selection is what
		// getProduction returns.
		fTaggedChangesPanel.setLabels(fLabels);
		
		lViewPanelPanel.add( fTaggedChangesPanel,
				             new GridBagConstraints(0,
								 2,
								 1,
								 1,
								 1.0,
								 1.0,
								 GridBagConstraints.NORTHWEST,
								 GridBagConstraints.BOTH,
								 new Insets(6, 6, 3, 3),
								 0,
								 0));
		
		//Separator after the labels panel 
		JSeparator horzSep2 = new JSeparator();
		// Placed at row 4. Row 3 holds nothing, so GridBagLayout gives it no height.
		lViewPanelPanel.add( horzSep2,
				              new GridBagConstraints(0,
								                     4,
								                     1,
								                     1,
								                     1.0,
								                     0.0,
								                     GridBagConstraints.NORTHWEST,
								                     GridBagConstraints.HORIZONTAL,
								                     new Insets(6, 6, 3, 3),
								                     0,
								                     0));
		
		//And the buttons 
		JPanel buttonPanel = configureButtonsPanel();
		lViewPanelPanel.add( buttonPanel,
		           new GridBagConstraints(0,
						                  5,
						                  1,
						                  1,
						                  1.0,
						                  1.0,
						                  GridBagConstraints.SOUTHWEST,
						                  GridBagConstraints.HORIZONTAL,
						                  new Insets(6, 6, 3, 3),
						                  0,
						                  0));
		
		return lViewPanelPanel;
	}
	
	/**
	 * @return the panel with the OK and cancel buttons
	 */
	private JPanel configureButtonsPanel()
	{
		
		final JPanel lButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		lButtonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		
	
		

		//Name 
        fOkButton = new JButton(Messages.getString("RemoveLabeledInstrumentationDialog.OkButton"));
        fOkButton.setMargin(new Insets(2,2,2,2));
        
        fOkButton.setEnabled(true);
        // The accept listener is added before setAction. setAction then takes the button's text
        // and enabled state from the panel's selected action, and the earlier listener stays
        // registered, so a click runs both.
        fOkButton.addActionListener(getAcceptAction()); 
        
        // This needs fTaggedChangesPanel to exist already, which is why configureViewPanel creates
        // the panel before it calls this method.
        fOkButton.setAction(fTaggedChangesPanel.getSelectedAction());
        // No default button is set, so pressing Enter does not trigger OK.
        getRootPane().setDefaultButton(null);
        
        fCloseButton = new JButton(Messages.getString("RemoveLabeledInstrumentationDialog.CancelButon"));
        fCloseButton.setMargin(new Insets(2,2,2,2));
        fCloseButton.addActionListener(getCancelAction());
        

        Dimension okDimension = fOkButton.getPreferredSize();
        Dimension canceDimension = fCloseButton.getPreferredSize();
        
        // Both buttons get the larger width and height of the two. For example, 80×24 and 70×26
        // both become 80×26.
        int maxWidth = okDimension.width > canceDimension.width ? okDimension.width : canceDimension.width;
        int maxHeight = okDimension.height > canceDimension.height ? okDimension.height : canceDimension.height;
        
        Dimension maxDimension = new Dimension (maxWidth, maxHeight);
        
        fOkButton.setPreferredSize(maxDimension);
        fCloseButton.setPreferredSize(maxDimension);
        
        lButtonsPanel.add(fOkButton);
        lButtonsPanel.add(fCloseButton);
        
        return lButtonsPanel;
	}
	

	
	/* (non-Javadoc)
	 * @see com.dorratra.ui.swing.AValidatableProducingModalDialog#getProduction()
	 */
	@Override
	public List<String> getProduction()
	{
		// Returns the selection held by the labels panel; the dialog keeps no copy of it.
		return fTaggedChangesPanel.getSelectedLabels();
	}
	
	
	
	private class GridMouseAdapter extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			 // Popup triggers arrive on press on some platforms and on release on others, so both
			 // events are checked.
			 showPopup (e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			 showPopup (e);
		}
		
		private void showPopup( final MouseEvent e)
		{
			if (e.isPopupTrigger())
            {   
				Point point = new Point(e.getX(), e.getY());
				
				// Null when the point is over no row, in which case no menu is shown.
				DynamicInstrumentationCriteria instrumentation = fTaggedChangesPanel.getInstrumentionInfo(point);
				
				if (instrumentation != null)
				{
					JPopupMenu contextMenu = new JPopupMenu();
					
					 String methodName = ""; 
				     String methodDescriptor = "";
				     
				     String methodSignature = instrumentation.getMethodSignature();
				     
				     // A null or blank signature leaves both parts empty. Otherwise the signature
				     // splits at the first '(': for example, "run()V" gives name "run" and
				     // descriptor "()V". A non-blank signature must contain '('.
				     if (methodSignature != null && !methodSignature.trim().isEmpty())
				     {
				         methodName = methodSignature.substring(0, methodSignature.indexOf('('));
				         methodDescriptor = methodSignature.substring(methodSignature.indexOf('('), methodSignature.length());
				     }
					
					// Uses the nine-argument constructor, so fTemporary stays false and the
					// removal asks for confirmation through RemoveInstrumentationDialog first.
					RemoveInstrumentationUtil removeReportAction = new RemoveInstrumentationUtil(fUserInterface, 
							                                                                     fParentComponent,  
							                                                                     fAgentName, 
							                                                                     instrumentation.getClassName(), 
							                                                                     methodName, 
							                                                                     methodDescriptor, 
							                                                                     instrumentation.getResourceName(),
							                                                                     instrumentation.getTracerType(), 
							                                                                     instrumentation.getGroupName());
					// Each menu gets its own listener, bound to this util and this row's criteria.
					StatusListener statusListener = new StatusListener(removeReportAction, instrumentation); 
					removeReportAction.addStatusListener(statusListener);
					
					// The util's action becomes the menu item. It is shown at the event
					// coordinates relative to the instrumentation grid.
					IExtendedAction action = (IExtendedAction) removeReportAction.getAction();
                    contextMenu.add(action);
					
					contextMenu.show(fTaggedChangesPanel.getInstrumentationInfoGrid(), point.x, point.y);
					
				}
            }
		}
		
	}
	
	private class StatusListener implements IDynamicInstrumentationStatusListener
    {
        private RemoveInstrumentationUtil fUtil;
        private DynamicInstrumentationCriteria fCriteria;
        
        public StatusListener(RemoveInstrumentationUtil util, DynamicInstrumentationCriteria crit)
        {
            fUtil = util;
            fCriteria = crit;
        }
        
        @Override
        public void statusUpdate(final boolean success, String status, List<DynamicInstrumentationCriteria> previousStatus)
        {
            // The listener detaches itself on its first update, so it reacts to a single result.
            fUtil.removeStatusListener(this);
            
            SwingUtilities.invokeLater(new Runnable()
            {    
                @Override
                public void run()
                {
                   // Only a successful removal changes the row. It gets the image broker and the
                   // removed flag, and then a repaint so the grid shows the new state. This runs
                   // on the Swing event thread.
                   if (success) 
                   {
                       fCriteria.setImageBroker(fImageBroker);
                       fCriteria.setRemoved(true);
                       
                       fTaggedChangesPanel.repaint();
                   }
                    
                }
            });
        }

        
    }

}
