package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.ui.action.CompoundExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action that saves the pending changes of its report handler and then
 * disposes the handler during the doCustomAction() method.
 */
public class ApplyExtendedAction extends CustomReportTemplateAction {
    private static final long serialVersionUID = 4566605610614993381L;

    public ApplyExtendedAction() {
        super();
    }

    public ApplyExtendedAction(String name, SmartReportGUI rHandler, CompoundExtendedAction pAction) {
        super(name, rHandler, pAction);
    }

    /**
     * Saves before disposing so pending edits are kept; with no handler, as after the no-argument
     * constructor, nothing happens.
     */
    @Override protected void doCustomAction(ActionEvent actionEvent) {
    	if ( fReportHandler != null ) {
    		fReportHandler.saveChanges();
    		fReportHandler.dispose();
    	}
    }
}
