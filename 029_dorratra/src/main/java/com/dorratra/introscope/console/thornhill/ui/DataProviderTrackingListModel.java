/*
 * Keeps a Swing list of MetricData entries in step with a subscription set monitor that tracks one
 * data provider. The constructor gives the tracker the default system frequency, starts tracking
 * into the monitor and registers an inner listener on the monitor's data model adapter; teardown
 * undoes this and drops every list data listener. The listener removes entries when a subscription
 * is removed and passes a new entry to addElementAsync on each dataset change.
 * entireSubscriptionSetChanged rebuilds the whole list from the adapter. List changes go to the
 * Swing event thread through invokeLater or the async helpers.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelListener;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.IListeningListModel;
import com.dorratra.ui.swing.SynchronizedListModel;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

/**
 * A subscription data model that is attached to the subscriptions of a data provider.
 */
public class DataProviderTrackingListModel extends SynchronizedListModel implements IListeningListModel
{
    private static final long serialVersionUID = -4017032833974852429L;
    private final MetricDataSource fDataProvider;
    /**
     * Not final because teardown sets it to null once it has been detached from the adapter.
     */
    private ISubscriptionSetDataModelListener fSubscriptionSetDataModelListener;
    private final IDataProviderTracker fDataProviderTracker;
    private final ISubscriptionSetMonitor fMonitor;
    private final IModuleFeedbackChannel fModuleFeedbackChannel;
    /**
     * Fixed at construction; the tracker is told this frequency, and every MetricData made by
     * getDataObject carries it.
     */
    private final Frequency fFrequency;

    public DataProviderTrackingListModel(IGenericServices genericServices, IDataViewerServices dataViewerServices, MetricDataSource dataProvider)
    {
        fDataProvider = dataProvider;
        fModuleFeedbackChannel = genericServices.IGenericServices_getModuleFeedback();
        fDataProviderTracker = dataViewerServices.IDataViewerServices_createDataProviderTracker(fDataProvider);
        fMonitor = dataViewerServices.IDataViewerServices_getLiveDataServices().ILiveDataServices_createSubscriptionSetMonitor();
        fFrequency = Frequency.kDefaultSystemFrequency;
        // The tracker gets the frequency before tracking starts. The listener is registered only
        // after startTracking, so adapter notifications sent before that do not reach this model.
        fDataProviderTracker.noticeFrequencyChanged(fFrequency);
        fDataProviderTracker.IDataProviderTracker_startTracking(fMonitor);

        fSubscriptionSetDataModelListener = new SubscriptionSetDataModelListener();

        fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_addListener(fSubscriptionSetDataModelListener);
    }

    /**
     * The listener is detached before tracking stops, so callbacks raised while stopping do not
     * reach the model. Nothing re-registers it, so a torn-down model gets no further subscription
     * updates.
     */
    public void teardown()
    {
        fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_removeListener(fSubscriptionSetDataModelListener);
        fSubscriptionSetDataModelListener = null;
        fDataProviderTracker.IDataProviderTracker_stopTracking();
        // Loops over the returned array rather than the live listener list, so removing each
        // listener does not disturb the iteration.
        ListDataListener[] listeners = getListDataListeners();
        for (int i = 0; i < listeners.length; i++)
            removeListDataListener(listeners[i]);
    }

    public MetricData getESEFullTimeslicedBinding(int index)
    {
        return (MetricData) get(index);
    }

    public MetricData getESEFullTimeslicedBindingAsync(int index) throws InvocationTargetException, InterruptedException
    {
        return (MetricData) getAsync(index);
    }

    /**
     * The scan runs on the event thread some time after this call returns. It matches entries by
     * Metric.equals.
     */
    public void removeElementsForFullAttribute(final Metric attribute)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                int bindingCount = getSize();
                // Walking from the last index down keeps unvisited indices valid after
                // removeElementAt shifts later entries. For example, with entries [A, B, A] and
                // attribute A: i=2 is removed, i=1 keeps B, i=0 is removed, leaving [B]. A forward
                // loop would skip the entry that follows each removal.
                for (int i = bindingCount - 1; i >= 0; i--)
                {
                    MetricData binding = (MetricData) get(i);
                    if (binding.getMetric().equals(attribute))
                    {
                        removeElementAt(i);
                    }
                }
            }
        });
    }

    public void entireSubscriptionSetChanged()
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // The list is emptied before the adapter is read. A failure part way through
                // therefore leaves only the entries already rebuilt.
                removeAllElements();

                try
                {
                    int subCount = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getSubscriptionCount();

                    // For each subscription, the code reads the latest quantum, the value at that
                    // quantum and the subscription's metric. If an InvalidEventMarkerException
                    // occurs at index 1 of 3, only the entry for index 0 remains, and the
                    // exception is logged at verbose level.
                    for (int i = 0; i < subCount; i++)
                    {
                        long quantum = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getLatestQuantumForSubscription(i);
                        IMetricDataValue metricDataValue = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getQuantumValueForSubscription(i, quantum);
                        Metric attribute = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getMetricForSubscription(i);
                        addElement(getDataObject(attribute, metricDataValue));
                    }
                }
                catch (InvalidEventMarkerException e)
                {
                    fModuleFeedbackChannel.verbose(e);
                }
            }
        });
    }

    /**
     * Pairs the metric and value with the model's fixed frequency, so all entries share one
     * frequency.
     */
    private MetricData getDataObject(Metric attribute, IMetricDataValue metricDataValue)
    {
        return new MetricData(attribute, fFrequency, metricDataValue);
    }

    /**
     * Only subscriptionRemoved, datasetChanged and the two batch callbacks have bodies;
     * entire-set, change, insert, move, quantum and data-model-behind events are ignored here.
     */
    private class SubscriptionSetDataModelListener implements ISubscriptionSetDataModelListener
    {
        public void ISubscriptionSetDataModelListener_entireSetChanged()
        {
        }

        public void ISubscriptionSetDataModelListener_subscriptionChanged(int index)
        {
        }

        public void ISubscriptionSetDataModelListener_subscriptionInserted(int index)
        {
        }

        /**
         * The metric is looked up by index at the moment of the callback. The actual removal of
         * every entry with that metric is queued onto the event thread.
         */
        public void ISubscriptionSetDataModelListener_subscriptionRemoved(int index)
        {
            try
            {
                Metric attribute = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getMetricForSubscription(index);
                removeElementsForFullAttribute(attribute);
            }
            catch (InvalidEventMarkerException e)
            {
                fModuleFeedbackChannel.verbose(e);
            }
        }

        public void ISubscriptionSetDataModelListener_subscriptionMoved(int fromIndex, int toIndex)
        {
        }

        /**
         * Each update adds a new entry built from the subscription's latest quantum; nothing here
         * replaces an earlier entry for the same metric, so repeated updates to one subscription
         * each add one.
         */
        public void ISubscriptionSetDataModelListener_datasetChanged(int index)
        {
            try
            {
                long quantum = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getLatestQuantumForSubscription(index);
                IMetricDataValue metricDataValue = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getQuantumValueForSubscription(index, quantum);
                Metric attribute = fMonitor.ISubscriptionSetMonitor_getDataModelAdapter().ISubscriptionSetDataModel_getMetricForSubscription(index);
                addElementAsync(getDataObject(attribute, metricDataValue));
            }
            catch (InvalidEventMarkerException e)
            {
                fModuleFeedbackChannel.verbose(e);
            }
        }

        public void ISubscriptionSetDataModelListener_quantumChanged(long quantum)
        {
        }

        /**
         * Batches are not grouped; both the start and the finish of a batch only log the same
         * debug text, prefixed with this class's name.
         */
        public void ISubscriptionSetDataModelListener_startBatch()
        {
            fModuleFeedbackChannel.debug(DataProviderTrackingListModel.class.getName() + Messages.getString("DataProviderTrackingListModel.SubscriptionBatchingError_Log")); //$NON-NLS-1$
        }

        public void ISubscriptionSetDataModelListener_finishBatch()
        {
            fModuleFeedbackChannel.debug(DataProviderTrackingListModel.class.getName() + Messages.getString("DataProviderTrackingListModel.SubscriptionBatchingError_Log")); //$NON-NLS-1$
        }

        public void ISubscriptionSetDataModelListener_dataModelBehind()
        {
        }

    }
}
