/*
 * Shows the first trace of each display call in a WhatsInterestingSnapshotViewer placed in the
 * centre of the tab. Every display call and teardown removes the previous content first, so an
 * empty array leaves the tab blank. Refresh does nothing, and supportsEventType limits this viewer
 * to "WhatsInteresting" events.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid.WhatsInterestingSnapshotViewer;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.awt.BorderLayout;

public class WhatsInterestingTransactionTraceViewer extends ATransactionTraceViewer {

    private static final long serialVersionUID = 8912179184909373890L;
    
    @Override
    protected void noticeInitialized() {
        setName(Messages.getString("WhatsInterestingTransactionTraceViewer.TabDisplayName")); //$NON-NLS-1$
        setLayout(new BorderLayout());
    }

    public void displayTransactionTraceData(TransactionTraceData[] data) {
        removeAll();
        // Only data[0] is shown, even when several traces are passed.
        if (data.length > 0) {
            WhatsInterestingSnapshotViewer viewer = new WhatsInterestingSnapshotViewer(data[0], fGenericServices.IGenericServices_getStringLocalizer());
            add(viewer, BorderLayout.CENTER);
        }
    }

    public void refreshTransactionTraceData()  {
    }
    
    public void teardown() {
        removeAll();
    }

    /**
     * Only the exact string "WhatsInteresting" is accepted; a null type returns false.
     */
    protected boolean supportsEventType(String type) {
        return "WhatsInteresting".equals(type); //$NON-NLS-1$
    }

}
