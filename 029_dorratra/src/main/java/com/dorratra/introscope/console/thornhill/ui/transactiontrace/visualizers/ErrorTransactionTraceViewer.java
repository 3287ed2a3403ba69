/*
 * Shows the error snapshot of the first transaction trace, and applies only to event types the
 * tracer interface classes as stack traces. Each display call clears the panel and, for non-empty
 * data, adds a fresh ErrorSnapshotViewer; refresh does nothing and teardown only empties the
 * panel.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ErrorSnapshotViewer;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.awt.BorderLayout;

public class ErrorTransactionTraceViewer extends ATransactionTraceViewer {
	
	private static final long serialVersionUID = 6152563751027393021L;

	protected void noticeInitialized() {
		setName(Messages.getString("ErrorTransactionTraceViewer.TabDisplayName")); //$NON-NLS-1$
		setLayout(new BorderLayout());
	}

	public void displayTransactionTraceData(TransactionTraceData[] data) {
		// Clearing first means an empty array leaves the tab blank instead of showing the previous
		// snapshot.
		removeAll();
		if (data.length > 0) {
			ErrorSnapshotViewer viewer = new ErrorSnapshotViewer(data[0], fGenericServices.IGenericServices_getStringLocalizer());
			add(viewer, BorderLayout.CENTER);
		}
	}

	public void refreshTransactionTraceData() {
	}

	public void teardown() {
		removeAll();
	}
	
	protected boolean supportsEventType(String type) {
		return getTransactionTracerUserInterface().isStackTraceType(type);
	}
}
