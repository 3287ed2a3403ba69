/*
 * A type viewer for WhatsInteresting events. It takes its name from the message bundle, is always
 * enabled, and builds type-view content whose header table allows only one selected row at a time.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.VisualizationWindowContent;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.typeview.AEventTypeViewer;
import com.dorratra.ui.IGenericServices;

import javax.swing.ListSelectionModel;

/**
 * TypeViewer providing the whats interesting events
 */
public class WhatsInterestingTypeViewer extends AEventTypeViewer {

    public WhatsInterestingTypeViewer(ThornhillUserInterface ui, IGenericServices genericServices) {
        super(ui, genericServices);
    }

    /**
     * Returns a fresh one-element array on each call, naming the single event type handled here.
     */
    protected String[] getEventTypes() {
        return new String[] {"WhatsInteresting"};
    }

    public String getName() {
        return Messages.getString("WhatsInterestingTypeViewer.Whats_Interesting_TypeView");
    }

    protected VisualizationWindowContent createContent(ThornhillUserInterface ui, TransactionTraceDataModel dataModel) {
        VisualizationWindowContent content = new WhatsInterestingTypeViewContent(ui, dataModel);
        // Applied after the content is built, so at most one trace header row can be selected at
        // once.
        content.getTraceDataHeaderTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return content;
    }

    public boolean isEnabled() {
        return true;
    }

    public float getTabOrder() {
        return 80.0f;
    }

    protected boolean isExandClusterAgentQueries() {
        return false;
    }

}
