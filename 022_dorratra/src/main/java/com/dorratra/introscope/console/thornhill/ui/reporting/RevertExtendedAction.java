/*
 * A custom report template action that, when performed, disposes of its report handler if one is
 * set, leaving construction to the superclass.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.ui.action.CompoundExtendedAction;

import java.awt.event.ActionEvent;

public class RevertExtendedAction extends CustomReportTemplateAction {

   private static final long serialVersionUID = -723465646502036243L;

 
   public RevertExtendedAction(){}

   public RevertExtendedAction(String name, 
                               SmartReportGUI rHandler, 
                               CompoundExtendedAction pAction) {
      super(name, rHandler, pAction);
   }

   protected void doCustomAction(ActionEvent actionEvent) {
      if(fReportHandler != null)
         fReportHandler.dispose();
   }
}
