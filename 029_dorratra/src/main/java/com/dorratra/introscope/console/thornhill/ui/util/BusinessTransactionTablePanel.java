/*
 * Triage map table panel that lists business transactions. It registers a TriageMapAlertListener,
 * built on the inherited table model, with the manager's business-transaction notifications. On
 * teardown it unregisters that listener and then runs the base teardown.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DataPickerPanel;
import com.dorratra.ui.IGenericServices;

public class BusinessTransactionTablePanel extends ATriageMapEntityTablePanel {

	private static final long serialVersionUID = -189915946148337855L;

	/**
	 * Built after the superclass constructor has run, so it wraps the base class's
	 * fMetricPathTableModel.
	 */
	private TriageMapAlertListener fBusinessTransactionsListener = new TriageMapAlertListener(fMetricPathTableModel);

	public BusinessTransactionTablePanel(DataPickerPanel parentPanel, IGenericServices genericServices, ThornhillUserInterface thornhillUI, boolean allowMultipleSelection, boolean showBusinessService, boolean allowSearch)
	{
		super(parentPanel, genericServices, thornhillUI, allowMultipleSelection, showBusinessService, allowSearch);
		// Subscribes only after super(...) has set up the inherited fManager.
		fManager.addBusinessTransactionsListener(fBusinessTransactionsListener);
	}

	public void tearDownMetricPathTablePanel() {
		// Unsubscribes before the base teardown, so no business-transaction updates reach the
		// table model during or after it.
		fManager.removeBusinessTransactionsListener(fBusinessTransactionsListener);
		super.tearDownMetricPathTablePanel();
	}

}
