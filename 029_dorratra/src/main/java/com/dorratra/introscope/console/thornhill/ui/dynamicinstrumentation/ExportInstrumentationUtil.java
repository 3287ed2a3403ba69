/*
 * Runs a two-step export of an agent's instrumentation in response to an action. Triggering the
 * action starts a progress monitor and a LabelController session to fetch the agent's labels. On
 * success, closeProgressMonitor detaches that listener and shows ExportInstrumentationDialog with
 * the labels from the first returned criteria. If the dialog is accepted, a second session runs on
 * an ExportInstrumentationController with its own ExportStatusListener. That listener leads to
 * handleExportCloseProgressMonitor, which opens a save dialog and writes each label's lines under
 * a banner. The controller and listener fields hold the active session and are cleared when it
 * finishes.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationException;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.ExportInstrumentationController;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.LabelController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExportInstrumentationUtil extends ADynamicInstrumentationUtil {
	
	private AgentName fAgentName;
	private LabelController fLabelController;
	private IDynamicInstrumentationStatusListener fLabelListener;

	private ExportInstrumentationController fExportInstrController;
	private IDynamicInstrumentationStatusListener fExportInstrListener;
	
	public ExportInstrumentationUtil(DynamicInstrumentationUserInterface dynamicInstUI, Component parentComponent, AgentName agentName) {
		// The empty name goes to the base class; the visible title comes from OneWayAction.
		super("", dynamicInstUI, parentComponent); //$NON-NLS-1$
		
		fAgentName = agentName;
		
		OneWayAction oneWayAction = new OneWayAction();
		fAction.addExtendedAction(oneWayAction);	
	}
	

	/**
	 * Removes the label listener first so later status from the same session cannot reopen the
	 * dialog. The fields are cleared even when the controller is already null.
	 */
	protected void closeProgressMonitor(boolean success, String message, List<DynamicInstrumentationCriteria> criterias) {
		super.closeProgressMonitor(success, message, criterias);
		if (fLabelListener != null) {
			if (fLabelController != null) {
				fLabelController.removeStatusListener(fLabelListener);
			}
			fLabelListener = null;
			fLabelController = null;
		}
		
		if (success) {
			if (criterias != null) {
				List<String> labels = new ArrayList<String>();				
				// Only the first criteria's labels are used; if it has none, the dialog gets an
				// empty list and tagged mode is disabled.
				if (!criterias.isEmpty() && !criterias.get(0).getLabels().isEmpty()) {
					labels = criterias.get(0).getLabels();
				}
			    displayDialog(labels);
			}
			else {
				  JOptionPane.showMessageDialog(fParentComponent, Messages.getString("ExportInstrumentationUtil.LabelsNotFoundMsg")); //$NON-NLS-1$
			}
		}
	}


	private void handleExportCloseProgressMonitor(boolean success, String message, List<DynamicInstrumentationCriteria> criterias) {
		// Calls the base version directly rather than the override, so finishing an export neither
		// touches the label session nor opens the label dialog again.
		super.closeProgressMonitor(success, message, criterias);
		if (fExportInstrListener != null) {
			if (fExportInstrController != null) {
				fExportInstrController.removeStatusListener(fExportInstrListener);
			}
			fExportInstrListener = null;
			fExportInstrController = null;
		}
		
		if (success) {
			// A successful export with null or empty criteria ends without a save dialog.
			if (criterias != null && !criterias.isEmpty()) {
			    displayFileChooser(criterias);
			}
		}
	}

	
	private void executeQuery() {
		// Must run on the Swing event thread, because it starts UI progress feedback.
		SwingAssertion.assertSwingSafe();
		
		startProgressMonitor(Messages.getString("ExportInstrumentationUtil.LabelsRetrievalProgressMsg")); //$NON-NLS-1$

		try {
			fLabelController = new LabelController(fDynamicInstUI.getGenericServices(), fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName);
			fLabelListener = creatNewListener();
			fLabelController.addStatusListener(fLabelListener);
			
			fLabelController.startSession();
		}
		catch (Exception e) {
			fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
		}
	}
	
	
	private void displayDialog(final List<String> labels) {
		// Deferred to the event queue; show blocks until the modal dialog closes, after which
		// accepted and getProduction can be read.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ExportInstrumentationDialog dialog = new ExportInstrumentationDialog(fDynamicInstUI, fParentComponent, fAgentName, labels);
				dialog.show();
				if(dialog.accepted()) {
					try {
						startProgressMonitor(Messages.getString("ExportInstrumentationUtil.ExportInstrProgressMsg")); //$NON-NLS-1$
						List<String> selectedLabels = dialog.getProduction();
						// Defaults to ALL; tagged mode switches to LABEL. For example, choosing
						// tagged with labels "a" and "b" exports LABEL with ["a", "b"].
						ExportInstrumentationController.ExportType exportType = ExportInstrumentationController.ExportType.ALL;
						if(dialog.isAllInstrumentationSelected() == false) {
							exportType = ExportInstrumentationController.ExportType.LABEL;
						}
						fExportInstrController = new ExportInstrumentationController(fDynamicInstUI.getGenericServices(), fDynamicInstUI.getDynamicInstrumentationManager(), fAgentName, selectedLabels, exportType);
						//	creating a dedicated listener (is needed to close only export operation progress)
						fExportInstrListener = new ExportStatusListener();
						fExportInstrController.addStatusListener(fExportInstrListener);
						fExportInstrController.startSession();
					}	catch (DynamicInstrumentationException e) {
						e.printStackTrace();
						fDynamicInstUI.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
					}	
				}
			}
		});
	}

    private void displayFileChooser(final List<DynamicInstrumentationCriteria> criterias) {
       SwingUtilities.invokeLater(new Runnable() {
           public void run() {
               JFileChooser chooser = new JFileChooser();
               chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
               // The chooser is parented to the top-level window when there is one, and to the
               // component itself otherwise.
               Component parent = SwingUtilities.getRoot(fParentComponent);
               if (parent == null) {
                   parent = fParentComponent;
               }

               int returnVal = chooser.showSaveDialog(parent);
               if(returnVal == JFileChooser.APPROVE_OPTION) {
                   File file = chooser.getSelectedFile();
                   try{
                       // FileWriter replaces any existing content of the chosen file.
                       BufferedWriter bufWriter = new BufferedWriter(new FileWriter(file));
                       for (DynamicInstrumentationCriteria criteria: criterias) {
                           // Each criteria maps a label to its lines; labels are written in the
                           // map's key iteration order.
                           Map<String, List<String>> labelToPbdLinesMap = criteria.getPbdLines();
                           for (String label: labelToPbdLinesMap.keySet()) {
                               // Each label block is a blank line, a row of '#', "# label",
                               // another row of '#', and then that label's lines, one per line.
                               bufWriter.newLine();
                               bufWriter.write("#############################################################"); //$NON-NLS-1$
                               bufWriter.newLine();
                               bufWriter.write("# " + label); //$NON-NLS-1$
                               bufWriter.newLine();
                               bufWriter.write("#############################################################"); //$NON-NLS-1$
                               bufWriter.newLine();
                               List<String> pbdLines = labelToPbdLinesMap.get(label);
                               for (String line: pbdLines) {
                                   bufWriter.write(line);
                                   bufWriter.newLine();
                               }
                           }
                       }
                       bufWriter.close();
                   }
                   catch(IOException e){
                       JOptionPane.showMessageDialog(fParentComponent, e.getMessage(),
                               Messages.getString("ExportInstrumentationUtil.ExportErrorMsg"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                   }
               }
           }
       });
   }

	/**
	 * The one-way action behind this helper; triggering it only starts the label query.
	 */
	private class OneWayAction extends AOneWayExtendedAction {
		private static final long serialVersionUID = 1L;

		public OneWayAction() {
			super(Messages.getString("ExportInstrumentationUtil.ExportActionTitle"));
		}

		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
			executeQuery();
		}

	}
	/**
	 * A dedicated listener so that export completion goes to the export handler rather than the
	 * label path in closeProgressMonitor.
	 */
	private class ExportStatusListener implements IDynamicInstrumentationStatusListener {
		public void statusUpdate(boolean success, String message, List<DynamicInstrumentationCriteria> criterias) {
			handleExportCloseProgressMonitor(success, message, criterias);
		}	
	}	
	
}
