/*
 * Triage map table panel that lists business processes. It subscribes a TriageMapAlertListener,
 * built on the inherited table model, to the manager's business-process notifications. Teardown
 * unsubscribes that listener before running the base teardown.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DataPickerPanel;
import com.dorratra.ui.IGenericServices;

public class BusinessProcessTablePanel extends ATriageMapEntityTablePanel {

	private static final long serialVersionUID = -7226532663380176646L;

	/**
	 * Field initializers run after the superclass constructor, so fMetricPathTableModel already
	 * holds the base class's model here.
	 */
	private TriageMapAlertListener fBusinessProcessesListener = new TriageMapAlertListener(fMetricPathTableModel);

	public BusinessProcessTablePanel(DataPickerPanel parentPanel, IGenericServices genericServices, ThornhillUserInterface thornhillUI, boolean allowMultipleSelection, boolean showBusinessService, boolean allowSearch)
	{
		super(parentPanel, genericServices, thornhillUI, allowMultipleSelection, showBusinessService, allowSearch);
		// Registration has to follow super(...), which is where the inherited fManager becomes
		// available.
		fManager.addBusinessProcessesListener(fBusinessProcessesListener);
	}

	public void tearDownMetricPathTablePanel() {
		// The listener is removed first, so no business-process notifications reach the model
		// while the base class tears down.
		fManager.removeBusinessProcessesListener(fBusinessProcessesListener);
		super.tearDownMetricPathTablePanel();
	}

}
