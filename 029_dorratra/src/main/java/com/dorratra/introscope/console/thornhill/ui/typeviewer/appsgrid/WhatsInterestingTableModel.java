/*
 * Supplies the what's-interesting trace table. Column count, classes and header keys come from the
 * constants interface, and each cell is computed from the trace at its row. getValueAt fetches
 * that trace on the event dispatch thread, parses the root component's resource into a path, then
 * picks a field by column. Header names are localized through the generic services' string
 * localizer.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceTableModel;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.StringUtils;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * table model for "what's interesting" transaction trace headers
 */
public class WhatsInterestingTableModel extends TransactionTraceTableModel implements KWhatsInterestingTableColumnConstants {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -1821264825464765191L;

    public WhatsInterestingTableModel(final IGenericServices genericServices, final TransactionTracerUserInterface ttUserInterface, final TransactionTraceDataModel dataModel) {
        super(genericServices, ttUserInterface, dataModel);
    }

    /**
     * @param columnIndex the column being queried
     * @return the class of the values in that column
     */
    public Class getColumnClass(final int columnIndex) {
        // Indexes the constants array directly, so any index outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        return KWhatsInterestingTableColumnConstants.kTableColumnClasses[columnIndex];
    }

    /**
     * Returns the value of a column for the transaction trace at a given row.
     * The trace data is fetched on the event dispatch thread.
     */
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // The one-element holder lets the anonymous Runnable hand the fetched trace back, since
        // the Runnable cannot assign a local variable.
        final TransactionTraceData[] tempData = new TransactionTraceData[1];

        if (SwingUtilities.isEventDispatchThread()) {
            tempData[0] = getTransactionTraceData(rowIndex);
        }
        else {
            try {
                // invokeAndWait blocks this thread until the fetch has run on the event dispatch
                // thread, so tempData[0] is set before it is read below.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        tempData[0] = getTransactionTraceData(rowIndex);
                    }
                });
            }
            catch (InterruptedException e) {
                // On interruption, or on a failure inside the Runnable, the error is reported and
                // tempData[0] stays null, which leads to the null return below.
                getGenericServices().IGenericServices_getModuleFeedback().error(e);
            }
            catch (InvocationTargetException e) {
                getGenericServices().IGenericServices_getModuleFeedback().error(e);
            }
        }

        final TransactionTraceData data = tempData[0];

        Assertion.wilyAssert(data != null);
        if (data == null) {
            return null;
        }

        AgentMetricPrefix path = null;
        final TransactionComponentData rootComponent = data.getRootComponent();

        try {
            // A resource that cannot be parsed leaves path null; only the color column depends on
            // it.
            path = AgentMetricPrefix.getAgentMetricPrefix(rootComponent.getResource());
        }
        catch (BadlyFormedNameException e) {}

        switch (columnIndex) {
            case KWhatsInterestingTableColumnConstants.kAgentColumnIndex:
                return data.getAgent().getProcessURL();
            case KWhatsInterestingTableColumnConstants.kTimestampColumnIndex:
                return new Date(rootComponent.getStartTime());
            case KWhatsInterestingTableColumnConstants.kColorColumnIndex:
                // Returns the first segment of the parsed resource path, or the raw resource
                // string when it could not be parsed.
                if (path != null) {
                    return path.getSegment(0);
                }
                else {
                    return rootComponent.getResource();
                }
            case KWhatsInterestingTableColumnConstants.kApplicationColumnIndex:
                return rootComponent.getParameterValue("Application");
            case KWhatsInterestingTableColumnConstants.kIsolatedToColumnIndex:
                return rootComponent.getParameterValue("Isolated To");
            case KWhatsInterestingTableColumnConstants.kWhatsInterestingMessageColumnIndex: {
                // Uses the same fallback as the snapshot viewer: URL first, then Message, then an
                // empty string.
                String wi = rootComponent.getParameterValue("URL");

                if (StringUtils.isEmpty(wi)) {
                    wi = rootComponent.getParameterValue("Message");
                }

                if (StringUtils.isEmpty(wi)) {
                    wi = "";
                }

                return wi;
            }
            default:
                // Reached only for an index the switch does not name, such as 6 or -1; the
                // assertion reports it and the cell is null.
                Assertion.wilyAssert(false, Messages.getString("WhatsInterestingTableModel.Bad_column_index_msg"));  //$NON-NLS-1$
                return null;
        }
    }

    /**
     * @return number of defined columns
     */
    public int getColumnCount() {
        return KWhatsInterestingTableColumnConstants.kColumnCount;
    }

    /**
     * @param columnIndex the column being queried
     * @return the localized column name
     */
    public String getColumnName(final int columnIndex) {
        // Looks up the header key by index and localizes it; the same 0 to 5 index range applies.
        return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(KWhatsInterestingTableColumnConstants.kTableColumnHeaderKeys[columnIndex]);
    }
}
