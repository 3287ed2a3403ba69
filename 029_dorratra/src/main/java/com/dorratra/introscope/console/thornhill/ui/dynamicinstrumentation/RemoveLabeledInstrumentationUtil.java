/*
 * Removes dynamic instrumentation by label, in two phases that each run on a controller session.
 * Triggering the added action starts a progress monitor and a LabelController session that fetches
 * the agent's labels. When closeProgressMonitor is reached with success, the first criteria's
 * labels are shown in a selection dialog and then a confirmation dialog. Confirmed labels go to a
 * RemoveLabeledInstrumentationController session. Each phase keeps its controller and listener in
 * its own pair of fields, and that pair is detached and nulled when the phase's progress monitor
 * closes.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationException;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.LabelController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.RemoveLabeledInstrumentationController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Utility used to remove dynamic instrumentation by labels.
 */
public class RemoveLabeledInstrumentationUtil extends ADynamicInstrumentationUtil
{
	/**
	 * Controller and listener for the label-fetch phase; both are set in executeQuery and cleared
	 * in closeProgressMonitor.
	 */
	private LabelController                          fLabelController;
	private IDynamicInstrumentationStatusListener    fLabelListener;
	/**
	 * Controller and listener for the remove phase; both are set in removeLabels and cleared in
	 * handleRemoveCloseProgressMonitor.
	 */
	private RemoveLabeledInstrumentationController   fRemoveInstrController;
	private IDynamicInstrumentationStatusListener    fRemoveInstrListener;
	/**
	 * Agent whose labels are fetched and whose labeled instrumentation is removed; it is passed to
	 * both controllers and to the selection dialog.
	 */
	private AgentName                                fAgentName;
	
	/**
     * Constructor.
     */
	public RemoveLabeledInstrumentationUtil(DynamicInstrumentationUserInterface dynamicInstUI,
			Component parentComponent, AgentName agentName) {
        super(Messages.getString("RemoveLabeledInstrumentationUtil.RemoveDynamic"), //$NON-NLS-1$
              dynamicInstUI, parentComponent);

        fAgentName = agentName;
        
        OneWayAction oneWayAction = 
            new OneWayAction();
        // fAction comes from the base class; the one-way action added here is what starts the
        // label fetch when it is triggered.
        fAction.addExtendedAction(oneWayAction);
    }

	/**
	 * @see ADynamicInstrumentationUtil#closeProgressMonitor(boolean, String, List)
	 */
	protected void closeProgressMonitor(boolean taskSucceeded, String taskFeedbackMessage, List<DynamicInstrumentationCriteria> criteriaList) {
		// The base class closes the monitor first; only then is the label session detached and the
		// dialog chosen.
		super.closeProgressMonitor(taskSucceeded, taskFeedbackMessage, criteriaList);
		// cleanup the labels session proxy
		if (fLabelListener != null) {
			if (fLabelController != null) 
        		fLabelController.removeStatusListener(fLabelListener);
			
        	fLabelListener = null;
            fLabelController = null;
        }
		if (taskSucceeded)
		{
			// Only the first criteria entry's labels are used. A null list, an empty list or a
			// first entry with no labels all lead to the not-found message rather than the
			// selection dialog.
			if (criteriaList == null || criteriaList.isEmpty() || criteriaList.get(0).getLabels().isEmpty())
			{
				JOptionPane.showMessageDialog(fParentComponent, Messages.getString("ExportInstrumentationUtil.LabelsNotFoundMsg")); //$NON-NLS-1$
			}
			else
			{
				displayDialog(criteriaList.get(0).getLabels());
			}
		}		
	}
	
	/**
	 * Ends the remove phase. It calls the superclass closeProgressMonitor directly rather than the
	 * override, so a finished removal does not touch the label-phase fields or open the label
	 * selection dialog again.
	 */
	private void handleRemoveCloseProgressMonitor(boolean taskSucceeded, String taskFeedbackMessage, List<DynamicInstrumentationCriteria> criteriaList) {
		super.closeProgressMonitor(taskSucceeded, taskFeedbackMessage, criteriaList);
		// cleanup the remove session proxy
		if (fRemoveInstrListener != null) {
			if (fRemoveInstrController != null) 
        		fRemoveInstrController.removeStatusListener(fRemoveInstrListener);
			
        	fRemoveInstrListener = null;
            fRemoveInstrController = null;
        }
	}

    /**
     * Action that starts the label fetch when it is triggered; it adds nothing beyond delegating
     * to executeQuery.
     */
    private class OneWayAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 1L;

        public OneWayAction() {
            super(Messages.getString("RemoveLabeledInstrumentationUtil.ExportDynamicInstrumentation")); //$NON-NLS-1$
        }

        protected void doTriggerAction(ActionEvent e) throws ExtendedActionException {
        	executeQuery();
        }
    }
    
    /**
     * Must run on the Swing thread. It opens the progress monitor before the session starts, so a
     * failure can close it through closeProgressMonitor with taskSucceeded false and a null list;
     * in that case no dialog is shown and only the label listener is cleaned up.
     */
    private void executeQuery() {

    	SwingAssertion.assertSwingSafe();
    	
    	startProgressMonitor(Messages.getString("RemoveLabeledInstrumentationUtil.FetchingLabelsProgress")); //$NON-NLS-1$
    	
    	try {
        	fLabelController =
        		new LabelController(fDynamicInstUI.getGenericServices(),
						fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName);
        	// The listener is registered before startSession, so no status reported by the session
        	// is missed.
        	fLabelListener = creatNewListener();
    		fLabelController.addStatusListener(fLabelListener);
    		// If creating or starting the session throws, the exception is logged, the progress
    		// monitor is closed and the user is shown the error.
    		fLabelController.startSession();
    	} catch (Exception e) {
    		fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
    		closeProgressMonitor(false, e.getMessage(), null);
        }
	}

    /**
     * The selection dialog and the confirmation dialog are both modal: each show() returns only
     * when that dialog closes, and accepted() is then read. A cancel at either step ends the flow
     * with no removal.
     */
    private void displayDialog(final List<String> labelsList)
    {
    	// display the dialog on the swing event dispatch thread
    	SwingUtilities.invokeLater(new Runnable(){
    		public void run()
    		{
    	    	RemoveLabeledInstrumentationDialog rliDialog = 
    	    		new  RemoveLabeledInstrumentationDialog(fDynamicInstUI, 
    	    				fParentComponent, fAgentName, labelsList);
    	    	
    	    	rliDialog.show();
    	    	
    	    	if (rliDialog.accepted())
    	    	{
    	    		// remove labeled instrumentation with confirmation
    	    		List<String> selectedLabelsList = rliDialog.getProduction();
    	    		if (selectedLabelsList != null && !selectedLabelsList.isEmpty())
    	    		{
    	    			StringBuilder descriptorsBuilder = new StringBuilder();
    	    			for (String label : selectedLabelsList)
    	    			{
    	    				descriptorsBuilder.append(label).append(","); //$NON-NLS-1$
    	    			}
    	    			String descriptors = descriptorsBuilder.toString();
    	    			// Drops the trailing comma. For labels a and b the builder holds "a,b,"
    	    			// and this gives "a,b". The non-empty check above guarantees at least one
    	    			// comma to remove.
    	    			descriptors = descriptors.substring(0, descriptors.length() - 1);
    	    			
    	    			String confirmationMessage = 
    	    				Messages.getString("RemoveLabeledInstrumentationUtil.AreYouSure", descriptors); //$NON-NLS-1$
    	    			GenericConfirmationDialog dialog = 
    	    				new GenericConfirmationDialog(fDynamicInstUI.getGenericServices(), fParentComponent,
    	    						Messages.getString("RemoveLabeledInstrumentationUtil.RemoveLabeled"), confirmationMessage); //$NON-NLS-1$
    	    			dialog.show();
    	    			
    	    			if (dialog.accepted())
    	    			{
    	    				removeLabels(selectedLabelsList);
    	    			}
    	    		}
    	    	}
    		}
    	});
    }
    
    /**
     * Runs inside the Runnable passed to invokeLater. Only DynamicInstrumentationException is
     * caught; it is logged and then routed to the remove-phase close with a null list.
     */
    private void removeLabels(List<String> labels)
    {
		try {
			startProgressMonitor(Messages.getString("RemoveLabeledInstrumentationUtil.RemoveLabeledProgress")); //$NON-NLS-1$
	    	DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
	    	criteria.addLabels(labels);
			fRemoveInstrController = 
				new RemoveLabeledInstrumentationController(fDynamicInstUI.getGenericServices(),
						fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName, criteria);
			fRemoveInstrListener = new RemoveInstrumentationStatusListener();
			fRemoveInstrController.addStatusListener(fRemoveInstrListener);
			fRemoveInstrController.startSession();
		} catch (DynamicInstrumentationException e) {
			e.printStackTrace();
			fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			handleRemoveCloseProgressMonitor(false, e.getMessage(), null);
		}
    }
    
    /**
     * Sends every status update from the remove session to handleRemoveCloseProgressMonitor, which
     * closes the monitor and detaches this listener.
     */
    private class RemoveInstrumentationStatusListener  implements
    							IDynamicInstrumentationStatusListener {
		public void statusUpdate(boolean taskSucceeded,
				String taskFeedbackMessage,
				List<DynamicInstrumentationCriteria> criteriaList) {
			handleRemoveCloseProgressMonitor(taskSucceeded, taskFeedbackMessage, criteriaList);
		}
	}
}
