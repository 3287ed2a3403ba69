/*
 * Window content for what's-interesting traces, built either from explicit services and session
 * actions or, through the protected constructor, from a ThornhillUserInterface. The protected path
 * also installs a state cell renderer on column 1. configureHeaderTableSizings narrows all header
 * columns except the last two and widens the last one. makeTableModel supplies the full six-column
 * model unless a subclass overrides it.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceSessionActions;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.VisualizationWindowContent;
import com.dorratra.ui.IGenericServices;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Visualization window content for what's interesting events.
 */
public class WhatsInterestingVisualizationWindowContent extends VisualizationWindowContent {

    private static final long serialVersionUID = -6537758092736045833L;

    public WhatsInterestingVisualizationWindowContent(IGenericServices genericServices, TransactionTracerUserInterface ttUI, TransactionTraceSessionActions sessionActions, TransactionTraceDataModel dataModel) {
        super(genericServices, ttUI, sessionActions, dataModel, "WhatsInteresting");
    }
    
    protected WhatsInterestingVisualizationWindowContent(ThornhillUserInterface ui, TransactionTraceDataModel dataModel) {
        super(ui, dataModel, "WhatsInteresting");
        
        // When the model is TypeViewWhatsInterestingTableModel, view index 1 maps to parent column
        // 2, which is the color column.
        TableColumn stateColumn = fTraceDataTable.getColumnModel().getColumn(1);
        stateColumn.setCellRenderer(new AppOverviewStateCellRenderer(getFont().getSize()));
    }

    protected void configureHeaderTableSizings() {
        int columnCount = getTraceDataHeaderTable().getColumnCount();
        // Halves every column except the last two. With five columns, indices 0 to 2 are halved,
        // index 3 keeps its width, and index 4 (the message column) is widened five times.
        for(int i=0; i<columnCount-2;++i) {
            TableColumn column = getTraceDataHeaderTable().getColumnModel().getColumn(i);
            column.setPreferredWidth(column.getPreferredWidth() / 2);
        }

        TableColumn errorColumn = getTraceDataHeaderTable().getColumnModel().getColumn(columnCount-1);
        errorColumn.setPreferredWidth(errorColumn.getPreferredWidth() * 5);
    }

    protected AbstractTableModel makeTableModel(IGenericServices genericServices, TransactionTraceDataModel ttDataModel) {
        return new WhatsInterestingTableModel(genericServices, getTransactionTracerUserInterface(), ttDataModel);
    }


}
