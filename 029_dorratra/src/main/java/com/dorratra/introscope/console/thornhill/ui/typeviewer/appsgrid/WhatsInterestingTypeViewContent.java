/*
 * Adapts the what's-interesting window content to the type view by calling the protected parent
 * constructor and supplying a table model without the agent column. makeTableModel is the only
 * method overridden.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;

import javax.swing.table.AbstractTableModel;

/**
 * What's interesting content for the type view, without the agent column.
 */
public class WhatsInterestingTypeViewContent extends WhatsInterestingVisualizationWindowContent {

    private static final long serialVersionUID = 241852757673724007L;

    public WhatsInterestingTypeViewContent(ThornhillUserInterface ui, TransactionTraceDataModel dataModel) {
        super(ui, dataModel);
    }
    
    /**
     * Passes the inherited transaction tracer interface, so the shifted model is built from the
     * same inputs as the parent's model.
     */
    protected AbstractTableModel makeTableModel(IGenericServices genericServices, TransactionTraceDataModel ttDataModel) {
        return new TypeViewWhatsInterestingTableModel(genericServices, getTransactionTracerUserInterface(), ttDataModel);
    }
    
}
