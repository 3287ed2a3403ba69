package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ITransactionTraceViewer;
import com.dorratra.introscope.spec.server.beans.event.IEventData;

/**
 * ITransactionTraceViewerV2. Extension of the ITransactionTraceViewer interface.
 */
public interface ITransactionTraceViewerV2 extends
		ITransactionTraceViewer {

    /**
     * Determine whether the IEventData[] set is supported.
     * @param dataSet the event data set to check
     * @return <B>true</B> if it is supported, <B>false</B> if it is not supported
     */
    public boolean isEventDataSetSupported(IEventData [] dataSet);
    
    /**
     * Determine whether transaction filtering is supported.
     * @return <B>true</B> if it is supported, <B>false</B> if it is not supported
     */
    public boolean isTransactionFilterSupported();

}
