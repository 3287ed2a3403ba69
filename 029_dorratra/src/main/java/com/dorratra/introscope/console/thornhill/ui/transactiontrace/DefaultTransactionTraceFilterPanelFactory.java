/*
 * Builds the filter panels shown in the transaction tracer: threshold and parameter panels on
 * every call, plus an error panel only when the console's feature manager knows the error detector
 * feature.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.ui.IGenericServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultTransactionTraceFilterPanelFactory extends ATransactionTraceFilterPanelFactory {
	
	private final TransactionTracerUserInterface fTransactionTracerUserInterface;
	public DefaultTransactionTraceFilterPanelFactory (IGenericServices genericServices, TransactionTracerUserInterface ttUI) {
		fTransactionTracerUserInterface = ttUI;
	}
	
	public ATransactionTraceFilterPanel[] getTransactionTraceFilterPanels() {

		// The lookup yields null when the feature is absent, so any non-null result counts as
		// installed.
		boolean errorDetectorInstalled = 	
			fTransactionTracerUserInterface.getConsole().getAllManagersHandle().
				getFeatureManager().lookupFeature("introscope.enterprisemanager.errordetector.available") != null;
		
		List filterPanels = new ArrayList();
		filterPanels.addAll(Arrays.asList(new ATransactionTraceFilterPanel[] {
				new ThresholdTransactionFilterPanel(fTransactionTracerUserInterface),
				new ParameterTransactionFilterPanel(fTransactionTracerUserInterface)
			}));
		if (errorDetectorInstalled) {
			filterPanels.add(new ErrorTransactionFilterPanel(fTransactionTracerUserInterface));
		}
		// Order is threshold, parameter, then error: three panels with the detector, two without,
		// all newly built on each call.
		return (ATransactionTraceFilterPanel[]) filterPanels.toArray(new ATransactionTraceFilterPanel[0]);
	}
}
