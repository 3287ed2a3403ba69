package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.ITransactionTraceViewerV2;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import javax.swing.JComponent;

/** wraps an ITransactionTraceViewer as an ITransactionTraceViewerV2
 */
class DelegatingTransactionTraceViewer implements ITransactionTraceViewerV2 
{

	/**
	 * Every call goes straight to this viewer, except isEventDataSetSupported and
	 * isTransactionFilterSupported, which answer here.
	 */
	private final ITransactionTraceViewer fViewer;
	private final TransactionTracerUserInterface fTransactionTracerUserInterface;
	
	public DelegatingTransactionTraceViewer(TransactionTracerUserInterface ttUI, ITransactionTraceViewer viewer) 
	{
		fViewer = viewer;
		fTransactionTracerUserInterface = ttUI;
	}	
	public void displayTransactionTraceData(TransactionTraceData[] data) {
		fViewer.displayTransactionTraceData(data);
	}
	public JComponent getComponent() {
		return fViewer.getComponent();
	}
	public String getName() {
		return fViewer.getName();
	}
	public boolean isMultipleTransactionViewingSupported() {
		return fViewer.isMultipleTransactionViewingSupported();
	}
	public void refreshTransactionTraceData() {
		fViewer.refreshTransactionTraceData();
	}
	public void setTransactionTraceViewController(TransactionTraceViewController viewController) {
		fViewer.setTransactionTraceViewController(viewController);
	}
	public void teardown() {
		fViewer.teardown();
	}
	
	/** If any of these are true, then false is returned:
	 * <ul>
	 *  <li>no event data is given.</li>
	 *  <li>the event type of the first entry is "WhatsInteresting".</li>
	 *  <li>the event type of the first entry is a stack trace type.</li>
	 * </ul>
	 * 
	 */
	public boolean isEventDataSetSupported(IEventData[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		// Only the first entry's type is checked; later entries are never examined.
		String type = data[0].getEventType();
		return !"WhatsInteresting".equals(type)  //$NON-NLS-1$
					&& !fTransactionTracerUserInterface.isStackTraceType(type);
	}
	
	public boolean isTransactionFilterSupported() {
		// A wrapped viewer never supports transaction filters through this adapter.
		return false;
	}
	
}
