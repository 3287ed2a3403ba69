/*
 * Tracks one simple alert for a data viewer: it runs the alert's historical data queries
 * asynchronously and keeps the alert's current caution and danger threshold for display.
 * doStartTracking registers a listener on the alert, and its descriptor-change events flow into
 * doHandleDescriptorChange. A frequency change schedules a fresh live query on the event pump; any
 * other change recomputes the threshold and notifies listeners. The threshold field is shared
 * between the event callbacks and IDataProviderTracker_getThresholdValue, so every read and write
 * goes through one private lock. doStopTracking detaches the listener again, and doHandleReset
 * clears the stored threshold.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.client.IConnectionManager;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlertEventAdapter;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricdata.ISimpleAlertDataManager;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricdata.SimpleAlertDataQuery;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.ESESimpleAlertID;
import com.dorratra.introscope.ui.IPreferencesManager;
import com.dorratra.introscope.ui.dataviewer.AAsyncMetricDataDataProviderTracker;
import com.dorratra.introscope.ui.dataviewer.IDataProviderTrackerAdapter;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.util.event.EventPump;
import com.dorratra.wilyassert.AssertionFailureException;

public class AlertDataProviderTracker
    extends AAsyncMetricDataDataProviderTracker
{
    /**
     * Private marker type used only as a monitor object, so no outside code can synchronize on the
     * same lock.
     */
    private static final class Lock extends Object
    {
    }

    private Lock fLock;
    private ThornhillAlert fAlert;
    private ThornhillAlertEventAdapter fThornhillAlertEventAdapter;
    /**
     * Last threshold derived from the alert descriptor; null until a descriptor change sets it,
     * and null again after a reset. Guarded by fLock.
     */
    private ThresholdValue fCurrentThreshold;
    /**
     * Agent name specifier passed into every query built by executeQuery.
     */
    private IAgentNameSpecifierIgnoringDomain fAgentLens;

    public AlertDataProviderTracker(final SessionToken sessionToken, final EventPump eventPump, final IDataProviderTrackerAdapter adapter,
        final ThornhillAlert alert,final AESEAlertID alertID, final IConnectionManager connectionManager, final IPreferencesManager preferencesManager,
        final TopNFilter filter, final IAgentNameSpecifierIgnoringDomain agentLens)
    {
        super(sessionToken, eventPump, adapter, connectionManager, preferencesManager, filter);
        fLock = new Lock();
        fAlert = alert;
        fAgentLens = agentLens;
    }

    @Override
    protected void doStartTracking()
    {
        // The anonymous adapter forwards only descriptor changes, casting both previous and
        // current state to AESEDescriptor; other alert events go to the adapter's inherited
        // methods.
        fThornhillAlertEventAdapter =
            new ThornhillAlertEventAdapter()
            {
                @Override
                public void IGizmoEventListener_gizmoDescriptorChanged(final ThornhillGizmoEvent event)
                {
                    doHandleDescriptorChange((AESEDescriptor)event.getPreviousState(), (AESEDescriptor)event.getCurrentState());
                }
            };

            // The listener is attached before the base class starts tracking, and it is kept in a
            // field so doStopTracking can remove the same instance.
            fAlert.addBroadcastListenerWithRewind(fThornhillAlertEventAdapter);
            super.doStartTracking();
    }

    @Override
    protected void doStopTracking()
    {
        super.doStopTracking();
        // The null check makes a stop without a prior start, or a second stop, leave the alert's
        // listeners untouched.
        if(fThornhillAlertEventAdapter != null)
        {
            fAlert.removeBroadcastListener(fThornhillAlertEventAdapter);
            fThornhillAlertEventAdapter = null;
        }
    }

    protected void executeQuery(final HistoricalQueryRange range)
        throws ConnectionException, MetricQueryException, IllegalSessionException
    {
        try
        {
            // The alert ID is cast to the simple-alert ID type, so this tracker only works with
            // simple alerts; the query combines that ID with the requested range and the agent
            // lens.
            final SimpleAlertDataQuery query = new SimpleAlertDataQuery((ESESimpleAlertID)fAlert.getAlertID(), range, fAgentLens);
            configureDataQuery(query);

            // Results arrive asynchronously into the base class's result set rather than being
            // returned here.
            getSimpleAlertDataManager().executeAsyncQuery(getSessionToken(), query, getAsyncMetricDataResultSet());
        }
        catch (final ConstructNotFoundException e)
        {
            // A missing alert is reported as a MetricQueryException, with the alert ID and cause
            // passed into the localized message, so callers see only the declared exception types.
            throw new MetricQueryException(com.dorratra.introscope.workstation.properties.Messages.getString("AlertDataProviderTracker.MetricQueryException_Log", fAlert.getAlertID(), e)); //$NON-NLS-1$
        }
    }

    private ISimpleAlertDataManager getSimpleAlertDataManager()
        throws ConnectionException
    {
        // Looks up the alert data service on the current post office on each call; a connection
        // problem surfaces as ConnectionException.
        return MessageServiceFactory.getServiceSafe(getPostOffice(), ISimpleAlertDataManager.class);
    }

    private Lock getLock()
    {
        return fLock;
    }

    /**
     * Public accessor for the interface; it delegates to the locked getter so readers on other
     * threads see the latest stored value.
     */
    public ThresholdValue IDataProviderTracker_getThresholdValue()
    {
        return getThresholdValue();
    }

    private ThresholdValue getThresholdValue()
    {
        synchronized(getLock())
        {
            return fCurrentThreshold;
        }
    }

    private void setThresholdValue(final ThresholdValue value)
    {
        synchronized(getLock())
        {
            fCurrentThreshold = value;
        }
    }

    /**
     * Returns null for a null descriptor or an operator cookie outside 1 to 4. With a caution
     * target, both values go into a two-level threshold: caution 80, danger 100 and cookie 2 give
     * ThresholdValue(80, 100, GREATER_THAN). Without one, only the danger value is used: danger 5
     * and cookie 1 give ThresholdValue(5, LESS_THAN).
     */
    private static ThresholdValue getThresholdValueFromDescriptor(final ESESimpleAlertDescriptor descriptor)
    {
        if(descriptor == null)
        {
            return null;
        }

        double cautionValue = 0.0;
        double dangerValue = 0.0;

        if(descriptor.getCautionTargetValue() != null)
        {
            cautionValue = descriptor.getCautionTargetValue().doubleValue();
        }

        // The danger target is read unconditionally, so a non-null descriptor needs one;
        // cautionValue stays 0.0 when no caution target is set, but then it is never used.
        dangerValue = descriptor.getDangerTargetValue().doubleValue();
        ThresholdValue thresholdValue = null;

        // operator cookies: 1 = less, 2 = greater, 3 = equal, 4 = not equal
        if(descriptor.getCautionTargetValue() != null)
        {
            if(descriptor.getComparisonOperatorCookie() == 2)
            {
                    thresholdValue = new ThresholdValue(cautionValue, dangerValue, ThresholdValue.ComparisonType.GREATER_THAN);
            }
            else if (descriptor.getComparisonOperatorCookie() == 1)
            {
                thresholdValue = new ThresholdValue(cautionValue, dangerValue, ThresholdValue.ComparisonType.LESS_THAN);
            }
            else if (descriptor.getComparisonOperatorCookie() == 3)
            {
                thresholdValue = new ThresholdValue(cautionValue, dangerValue, ThresholdValue.ComparisonType.EQUAL);
            }
            else if(descriptor.getComparisonOperatorCookie() == 4)
            {
                thresholdValue = new ThresholdValue(cautionValue, dangerValue, ThresholdValue.ComparisonType.NOT_EQUAL);
            }
        }
        else
        {
            if(descriptor.getComparisonOperatorCookie() == 2)
            {
                    thresholdValue = new ThresholdValue(dangerValue, ThresholdValue.ComparisonType.GREATER_THAN);
            }
            else if (descriptor.getComparisonOperatorCookie() == 1)
            {
                thresholdValue = new ThresholdValue(dangerValue, ThresholdValue.ComparisonType.LESS_THAN);
            }
            else if (descriptor.getComparisonOperatorCookie() == 3)
            {
                thresholdValue = new ThresholdValue(dangerValue, ThresholdValue.ComparisonType.EQUAL);
            }
            else if(descriptor.getComparisonOperatorCookie() == 4)
            {
                thresholdValue = new ThresholdValue(dangerValue, ThresholdValue.ComparisonType.NOT_EQUAL);
            }
        }

        return thresholdValue;
    }

    protected void doHandleDescriptorChange(final AESEDescriptor oldUntyped, final AESEDescriptor newUntyped)
    {

        final ESESimpleAlertDescriptor oldDescriptor = (ESESimpleAlertDescriptor)oldUntyped;
        final ESESimpleAlertDescriptor newDescriptor = (ESESimpleAlertDescriptor)newUntyped;

        // Frequency is compared only when there was a previous descriptor; on the first event the
        // threshold branch runs instead.
        if(oldDescriptor != null && !oldDescriptor.getFrequency().equals(newDescriptor.getFrequency()))
        {
            // After a frequency change the threshold is not recomputed in this call; the method
            // returns as soon as the re-query is scheduled.
            noticeFrequencyChanged(newDescriptor.getFrequency());
            final Runnable runnable = new Runnable() {
                public void run()
                {
                    try
                    {
                        // The re-query runs on the event pump, and only when a monitor is
                        // attached, using the live range and the monitor's notification target.
                        if(hasMonitor())
                        {
                            executeHistoricalQuery(getLiveHistoricalQueryRange(), getMonitor().getMetricDataNotification());
                        }
                    } catch (Exception e)
                    {
                        // Failures are logged rather than rethrown, because the runnable's run
                        // method declares no exceptions.
                        getModuleFeedback().debug(e);
                        getModuleFeedback().error(e.toString());
                    }

                }
            };

            getEventPump().execute(runnable);
            return;
        }


        ThresholdValue oldValue = null;
        ThresholdValue newValue = null;

        try
        {
            oldValue = getThresholdValueFromDescriptor(oldDescriptor);
            newValue = getThresholdValueFromDescriptor(newDescriptor);
        } catch(AssertionFailureException afe)
        {
            // An assertion failure while reading thresholds is swallowed for an alert that is not
            // individually active, leaving any value not yet computed as null; for an active alert
            // it propagates.
            if(newDescriptor.isIndividuallyActive())
            {
                throw afe;
            }
        }

        // With no previous threshold the change is always stored and announced, even if the new
        // value is also null; otherwise only a differing value triggers the update.
        if(oldValue == null || !oldValue.equals(newValue))
        {
            setThresholdValue(newValue);
            notifyListenersOfThresholdChange(oldValue, newValue);
        }
    }


    /**
     * Clears the stored threshold so the getters return null until the next descriptor change sets
     * one.
     */
    protected void doHandleReset()
    {
        setThresholdValue(null);
    }
}
