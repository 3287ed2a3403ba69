/*
 * Registers a listener on the manager's applications when built and removes it at teardown, so the
 * inherited table model receives application updates only while the panel is in use.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DataPickerPanel;
import com.dorratra.ui.IGenericServices;

/** Triage map entity table panel that follows the applications of the manager. */
public class ApplicationTablePanel extends ATriageMapEntityTablePanel
{
   private static final long serialVersionUID = -4650365794764692203L;

   /**
    * Field initializers run after the superclass constructor returns, so this listener gets
    * whatever table model the superclass has set up by then.
    */
   private TriageMapAlertListener fApplicationsListener = new TriageMapAlertListener(fMetricPathTableModel);
   
   public ApplicationTablePanel(DataPickerPanel parentPanel, IGenericServices genericServices, ThornhillUserInterface thornhillUI, boolean allowMultipleSelection, boolean showBusinessService, boolean allowSearch)
   {
      super(parentPanel, genericServices, thornhillUI, allowMultipleSelection, showBusinessService, allowSearch);
      fManager.addApplicationsListener(fApplicationsListener);
   }

   public void tearDownMetricPathTablePanel()
   {
       // Matches the registration in the constructor; without it, the manager would keep notifying
       // this panel's table model after teardown.
       fManager.removeApplicationsListener(fApplicationsListener);
       super.tearDownMetricPathTablePanel();
   }

}
