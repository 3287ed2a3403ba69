/*
 * Supplies the transaction trace UI with its filter panels. Each call of either method builds one
 * new SoaTransactionTraceComplexFilterPanel and returns it alone in an array.
 */
package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ATransactionTraceFilterPanel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ATransactionTraceFilterPanelFactory;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;

public class SoaTransactionTraceFilterPlugin extends ATransactionTraceFilterPanelFactory {

    protected ATransactionTraceFilterPanel[] getTransactionTraceFilterPanels(TransactionTracerUserInterface ttui_p) {
        return new SoaTransactionTraceComplexFilterPanel[] { new SoaTransactionTraceComplexFilterPanel(ttui_p)};
    }

    /**
     * Same as the overload above, but takes the UI from this factory instead of from a parameter.
     */
    public ATransactionTraceFilterPanel[] getTransactionTraceFilterPanels() {
        return new SoaTransactionTraceComplexFilterPanel[] { new SoaTransactionTraceComplexFilterPanel(getTransactionTracerUI())};
    }
}
