package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;

import java.awt.event.ActionEvent;

/**
 * An abstract compound action used for custom report template settings.<br>
 * It performs its own custom action and then triggers an optional parent action.
 */
abstract public class CustomReportTemplateAction extends CompoundExtendedAction {

	private static final long serialVersionUID = 7838004802129160076L;

	protected SmartReportGUI fReportHandler = null;
	
	protected CompoundExtendedAction fParentAction = null;
	
	/**
	 * Constructor
	 */
	public CustomReportTemplateAction() {
		
	}
	
	/**
	 * Constructor
	 */
	public CustomReportTemplateAction(String name,SmartReportGUI rHandler,CompoundExtendedAction pAction) {
		super(name);
		fParentAction = pAction;
		fReportHandler = rHandler;
		// Without a report handler, the parent joins the compound at construction, as well as
		// after each trigger.
		if(rHandler==null)
			this.addExtendedAction(fParentAction);
	}
	
	/**
	 * Executes the custom action, then triggers the parent action
	 * and adds it to this compound action.<br>
	 */
	public void doTriggerAction(ActionEvent actionEvent)
			throws ExtendedActionException {
		
		// The custom step always runs first; if it throws, the parent is not triggered.
		this.doCustomAction(actionEvent);
		
		if(fParentAction!=null) {
			try {
				fParentAction.doTriggerAction(actionEvent);
			} finally {
				// In finally, so the parent is added to this compound even when its trigger
				// throws; the exception still propagates.
				this.addExtendedAction(fParentAction);
			}
		}
	
	}
	
    /**
     * Undo action - does nothing by default
     */

    public void doUndoAction() throws ExtendedActionException {
        
    }
	
    protected abstract void doCustomAction(ActionEvent actionEvent);

	/**
	 * Method getReportHandler.
	 * @return SmartReportGUI
	 */
	public SmartReportGUI getReportHandler() {
		return fReportHandler;
	}

	/**
	 * Method setReportHandler.
	 * @param reportHandler SmartReportGUI
	 */
	public void setReportHandler(SmartReportGUI reportHandler) {
		fReportHandler = reportHandler;
	}

}
