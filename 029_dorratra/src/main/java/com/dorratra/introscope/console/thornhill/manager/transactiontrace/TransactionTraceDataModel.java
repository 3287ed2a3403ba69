/*
 * Holds the transaction traces shown by the console and tells registered listeners which index
 * ranges were inserted or removed. Traces arrive one at a time or in batches, and batches from
 * server notifications are first moved onto the Swing thread. Each trace is filtered by trace type
 * and event type, then appended to two lists in step: one of raw data and one of per-trace
 * helpers. Many methods assert that they run on the Swing thread. A stopped session ignores new
 * traces until it is started again, and a clamping notification only flags the model and informs
 * listeners.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.server.beans.transactiontrace.ATransactionTraceNotification;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.wilyassert.SwingAssertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class TransactionTraceDataModel extends ATransactionTraceNotification {
    /**
     * Each add appends to both this list and the helper list below, in the same order, so that an
     * index from one is used against the other.
     */
    private final Vector<TransactionTraceData> fTransactionDataList;
    private final Vector<TransactionTraceDataHelper> fTransactionTraceDataHelperList;

    private Collection<ITransactionTraceDataModelListener> fListeners;

    private String fTraceType;
    private boolean fIsStopped = false;
    private boolean fIsLoadedFromFile = false;

    /**
     * Set when clamping is reported and never reset by this class.
     */
    private boolean fIsClamped = false;

    private IModuleFeedbackChannel fModuleFeedback;

    /**
     * Shared units object; noticeDurationUnitsChange updates its units in place rather than
     * replacing it, so anyone holding the reference from getTimeUnitsHelper sees the change.
     */
    private TimeUnitsHelper fTimeUnits = null;


    public TransactionTraceDataModel() {
        // A null trace type means traces of every type are accepted; feedback goes to a newly
        // created application feedback channel.
        this(null, new ApplicationFeedback(Messages.getString("TransactionTraceDataModel.ApplicationName"), false));
    }

    public TransactionTraceDataModel(String traceType, IModuleFeedbackChannel channel) {
        fTransactionDataList = new Vector<TransactionTraceData>();
        fTransactionTraceDataHelperList = new Vector<TransactionTraceDataHelper>();

        fListeners = new ArrayList<ITransactionTraceDataModelListener>();
        fTraceType = traceType;
        fModuleFeedback = channel;

        fTimeUnits = new TimeUnitsHelper();
    }

    public void noticeDurationUnitsChange(TimeUnitsHelper units) {
    	if ( fTimeUnits == null ) {
    		fTimeUnits = units;
    	} else {
    		fTimeUnits.setTimeUnits( units.getTimeUnits() );
    	}
    }

    public TimeUnitsHelper getTimeUnitsHelper() {
        return fTimeUnits;
    }

    public long getDuration( TransactionComponentData tcData ) {
        return fTimeUnits.getDuration(tcData);
    }

    public void stopSession() {
        fIsStopped = true;
    }

    public void startSession() {
        fIsStopped = false;
    }

    public void addTransactionTraceData(TransactionTraceData data) {
        SwingAssertion.assertSwingSafe();

        // With a trace type set, a trace whose root component's "Trace Type" parameter differs is
        // dropped; with a null trace type the check is skipped.
        if (fTraceType != null
                && !fTraceType.equals(data.getRootComponent().getParameterValue("Trace Type"))) {
            return;
        }

        if (data.getEventID() == null
                || "CL".equals(data.getEventType())) {
            return;
        }

        if (fIsStopped) {
            return;
        }

        fTransactionDataList.add(data);
        fTransactionTraceDataHelperList.add(new TransactionTraceDataHelper(data));
        // The new trace is the last element, so listeners get a one-element range; for example,
        // with 4 traces already stored the range is 4..4.
        int index = fTransactionDataList.size() - 1;
        notifyListenersOfNewDataBetweenIndices(index, index);
    }

    public void addTransactionTraceDataSet(TransactionTraceData[] data) {
        SwingAssertion.assertSwingSafe();

        // Unlike the single add, one mismatching trace makes the whole batch be ignored, not just
        // that trace.
        if (fTraceType != null) {
            for (int i = 0; i < data.length; i++) {
                if (!fTraceType.equals(data[i].getRootComponent().getParameterValue(
                        "Trace Type"))) {
                    return;
                }
            }
        }

        if (fIsStopped) {
            return;
        }

        // Only "CL" events are dropped in this step; the event ID check of the single add is not
        // repeated here.
        ArrayList<TransactionTraceData> filteredData = new ArrayList<TransactionTraceData>();
        for (int i = 0; i < data.length; i++) {
            if (!"CL".equals(data[i].getEventType())) {
                filteredData.add(data[i]);
            }
        }

        int startIndex = fTransactionDataList.size();
        for (TransactionTraceData ttData : filteredData) {
            fTransactionTraceDataHelperList.add(new TransactionTraceDataHelper(ttData));
            fTransactionDataList.add(ttData);
        }

        // If every trace is filtered out, endIndex ends one below startIndex (10 stored and 0 kept
        // gives 10..9), and listeners are still called with that range.
        int endIndex = startIndex + filteredData.size() - 1;
        notifyListenersOfNewDataBetweenIndices(startIndex, endIndex);
    }

    public void clampTransactionTraceData(int clampingThreshold) {
        // Only records that the limit was reached and informs listeners; no stored trace is
        // removed.
        fIsClamped = true;
        notifyListenersOfDataClampingThresholdExceeded(clampingThreshold);
    }

    public void removeTransactionDataAt(int index) {
        // The helper list decides which entry goes; the matching data is then removed from the raw
        // list by equality, and listeners get the single removed index.
        TransactionTraceDataHelper dataHelper = fTransactionTraceDataHelperList.remove(index);
        fTransactionDataList.remove(dataHelper.getData());
        notifyListenersOfDataRemovalAtIndex(index, index);
    }

    public void clearTransactionTraceData() {
        SwingAssertion.assertSwingSafe();
        // The count is taken before clearing so that listeners can be told the removed range; for
        // example, 5 traces report 0..4.
        int count = fTransactionTraceDataHelperList.size();
        fTransactionDataList.clear();
        fTransactionTraceDataHelperList.clear();

        // don't notify if nothing to notify
        if (count != 0) {
            notifyListenersOfDataRemovalAtIndex(0, Math.max(0, count - 1));
        }
        // Clearing always resets the loaded-from-file flag to false.
        setLoadedFromFile(false);
    }

    public void addTransactionTraceDataModelListener(ITransactionTraceDataModelListener l) {
        SwingAssertion.assertSwingSafe();
        fListeners.add(l);
    }

    public void removeTransactionTraceDataModelListener(ITransactionTraceDataModelListener l) {
        SwingAssertion.assertSwingSafe();
        fListeners.remove(l);
    }

    private ITransactionTraceDataModelListener[] getListeners() {
        // Returns a fresh array of the listeners for the notify methods to loop over.
        return fListeners.toArray(new ITransactionTraceDataModelListener[fListeners.size()]);
    }

    private void notifyListenersOfDataClampingThresholdExceeded(int clampingThreshold) {
        ITransactionTraceDataModelListener[] listeners = getListeners();
        for (int i = 0; i < fListeners.size(); i++) {
            listeners[i].ITransactionTraceDataListener_clampingThresholdExceeded(this, clampingThreshold);
        }
    }

    private void notifyListenersOfNewDataBetweenIndices(int startIndex, int endIndex) {
        ITransactionTraceDataModelListener[] listeners = getListeners();
        for (int i = 0; i < fListeners.size(); i++) {
            listeners[i].ITransactionTraceDataListener_newDataInserted(this, startIndex, endIndex);
        }
    }

    private void notifyListenersOfDataRemovalAtIndex(int startIndex, int endIndex) {
        ITransactionTraceDataModelListener[] listeners = getListeners();
        for (int i = 0; i < fListeners.size(); i++) {
            listeners[i].ITransactionTraceDataListener_dataRemoved(this, startIndex, endIndex);
        }
    }

    public int getTransactionTraceDataCount() {
        SwingAssertion.assertSwingSafe();
        return fTransactionTraceDataHelperList.size();
    }

    public TransactionTraceData getTransactionTraceData(int index) {
        SwingAssertion.assertSwingSafe();
        // A negative index, or one at or beyond the count, returns null instead of throwing.
        if (index >= getTransactionTraceDataCount() || index < 0) {
            return null;
        }
        return fTransactionTraceDataHelperList.get(index).getData();
    }

    public TransactionTraceDataHelper getTransactionTraceDataHelper(int index) {
        SwingAssertion.assertSwingSafe();
        if (index >= getTransactionTraceDataCount() || index < 0) {
            return null;
        }
        return fTransactionTraceDataHelperList.get(index);
    }

    /**
     * Removes traces that started strictly before startTime: startTime 1000 removes a trace
     * starting at 999 but keeps one starting at 1000. The loop walks a snapshot array because each
     * removal shrinks both lists, and it looks up each trace's current index again just before
     * removing it.
     */
    public void removeTransactionTraceDataBeforeTimestamp(long startTime) {
        SwingAssertion.assertSwingSafe();
        TransactionTraceData[] traces = new TransactionTraceData[fTransactionDataList.size()];
        fTransactionDataList.toArray(traces);
        for (int i = 0; i < traces.length; i++) {
            if (startTime > traces[i].getStartTime()) {
                int index = fTransactionDataList.indexOf(traces[i]);
                removeTransactionDataAt(index);
            }
        }
    }

    public List<TransactionTraceData> getTransactionTraceData() {
        SwingAssertion.assertSwingSafe();
        // The view is read-only but live, so it reflects later adds and removals.
        return Collections.unmodifiableList(fTransactionDataList);
    }

    public boolean isLoadedFromFile() {
        return fIsLoadedFromFile;
    }

    public void setLoadedFromFile(boolean isLoadedFromFile) {
        fIsLoadedFromFile = isLoadedFromFile;
    }

    public boolean contains(TransactionTraceData data) {
        SwingAssertion.assertSwingSafe();
        return fTransactionDataList.contains(data);
    }

    public int getIndexOf(TransactionTraceData data) {
        // Returns -1 when the data is absent, as List.indexOf does.
        return fTransactionDataList.indexOf(data);
    }

    void removeListeners() {
        fListeners.clear();
    }

    public boolean isClamped() {
        return fIsClamped;
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        return fModuleFeedback;
    }

    /**
     * Transactions have been added to the trace; they are added to the model on the Swing thread.
     */
    public void transactionsAdded(final TransactionTraceData[] data) throws ConnectionException {
        // The batch is queued onto the Swing event thread because addTransactionTraceDataSet
        // asserts that it runs there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                addTransactionTraceDataSet(data);
            }
        });
    }

    public void noticeException(Exception e) throws ConnectionException {

    }

    public void closing() throws ConnectionException {

    }

    public void clamped(final int limit, ILocalizableMessage message) throws ConnectionException {

        // The limit is applied on the Swing thread; the message argument is not used.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                clampTransactionTraceData(limit);
            }

        });
    }
}
