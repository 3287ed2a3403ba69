/*
 * Turns metric tree notifications about business process resources into ThornhillBusinessProcess
 * objects, keeps them in a shared name-keyed map and reports them to data source listeners. Each
 * non-empty batch is posted by an Async method to the Swing thread. There, each non-metric item is
 * handled by a Sync method, and the results are passed as one list to a notify method. Added and
 * changed items are updated or created through updateBusinessProcesses. Each added process is also
 * registered with the manager for business transaction notifications. Removed items drop the map
 * entry with the same name.
 */
package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.wilyassert.SwingAssertion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

public class BusinessProcessesCallback extends TriageMapDataSourceCallback implements IMetricTreeNotification
{

    private ThornhillAgent fBusinessAgent;
    /**
     * Held by reference from the constructor, so changes here are shared with the caller. Keys are
     * the resource segment at index 1.
     */
    private Map<String, ThornhillBusinessProcess> fBusinessProcesses;

    public BusinessProcessesCallback(TriageMapDataSourceManager manager, Map<String, ThornhillBusinessProcess> businessProcesses, ThornhillAgent businessAgent,
        Set<WeakReference<ITriageMapDataSourceListener>> businessProcessesListeners)
    {
        super(manager, businessProcessesListeners);
        fBusinessProcesses = businessProcesses;
        fBusinessAgent = businessAgent;
    }

    /**
     * Builds a fresh process from the item's metric prefix and its segment-1 name. Returns null
     * for metric items.
     */
    private ThornhillBusinessProcess getBusinessProcessFromItem(IAgentMetricTreeItem item)
    {
        if (item.isMetric())
        {
            return null;
        }
        ESEResourceIntrinsics resourceIntrinsics = (ESEResourceIntrinsics) item;
        ThornhillMetricPathInternal metricPathInternal = new ThornhillMetricPathInternal(fBusinessAgent, null, resourceIntrinsics.getMetricPrefix(), resourceIntrinsics);
        return new ThornhillBusinessProcess(metricPathInternal, getBusinessProcessName(resourceIntrinsics));
    }

    /**
     * Stores or updates the process first, then registers for its business transactions. Any
     * exception from that registration goes to the manager's handleRemoteException, and the
     * process is still returned, so it still appears in the added list.
     */
    private ThornhillBusinessProcess handleDataSourceAddedSync(IAgentMetricTreeItem item)
    {
        ThornhillBusinessProcess businessProcess = updateBusinessProcesses(item);
        try
        {
            fManager.registerBusinessTransactionsNotification(businessProcess);
        }
        catch (Exception e)
        {
            fManager.handleRemoteException(e);
        }
        return businessProcess;
    }

    /**
     * Runs on the Swing thread later. Example: items [process X, metric, process Y] produce two
     * entries and one notifyDataSourcesAdded call. A metric-only batch produces no call.
     */
    protected void handleDataSourcesAddedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillBusinessProcess> businessProcesses = new ArrayList<ThornhillBusinessProcess>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        businessProcesses.add( handleDataSourceAddedSync(items[i]) );
                    }
                }
                if (businessProcesses.size() > 0)
                {
                    notifyDataSourcesAdded(businessProcesses);
                }
            }
        });
    }

    /**
     * Changed items only refresh the map entry and do not register for business transactions
     * again.
     */
    private ThornhillBusinessProcess handleDataSourceChangedSync(IAgentMetricTreeItem item)
    {
        return updateBusinessProcesses(item);
    }

    protected void handleDataSourcesChangedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillBusinessProcess> businessProcesses = new ArrayList<ThornhillBusinessProcess>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        businessProcesses.add(handleDataSourceChangedSync(items[i]));
                    }
                }
                if (businessProcesses.size() > 0)
                {
                    notifyDataSourcesChanged(businessProcesses);
                }
            }
        });
    }

    /**
     * Hands listeners a newly built process that carries the removed name, not the stored
     * instance. A name that is not in the map leaves the map unchanged.
     */
    private ThornhillBusinessProcess handleDataSourceRemovedSync(IAgentMetricTreeItem item)
    {
        ThornhillBusinessProcess businessProcess = getBusinessProcessFromItem(item);
        if (businessProcess != null)
        {
            fBusinessProcesses.remove(businessProcess.getName());
        }
        return businessProcess;
    }

    protected void handleDataSourcesRemovedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillBusinessProcess> businessProcesses = new ArrayList<ThornhillBusinessProcess>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        businessProcesses.add(handleDataSourceRemovedSync(items[i]));
                    }
                }
                if (businessProcesses.size() > 0)
                {
                    notifyDataSourcesRemoved(businessProcesses);
                }
            }
        });
    }

    /**
     * Holds the map's lock for the lookup and the insert. Two items in one batch with the same
     * segment-1 name create the entry once and then update it, so the result list repeats that
     * object.
     */
    private ThornhillBusinessProcess updateBusinessProcesses(IAgentMetricTreeItem item)
    {
        ThornhillBusinessProcess businessProcess = null;
        synchronized (fBusinessProcesses)
        {
            ESEResourceIntrinsics resourceIntrinsics = (ESEResourceIntrinsics) item;

            businessProcess = fBusinessProcesses.get(getBusinessProcessName(resourceIntrinsics));
            if (businessProcess != null)
            {
                // Only the update branch runs this Swing check.
                SwingAssertion.assertSwingSafe();
                businessProcess.noticeIntrinsicsChanged(resourceIntrinsics);
            }
            else
            {
                businessProcess = getBusinessProcessFromItem(item);
                fBusinessProcesses.put(businessProcess.getName(), businessProcess);
            }


        }

        return businessProcess;
    }

    private String getBusinessProcessName(ESEResourceIntrinsics intrinsics)
    {
        // Keys on the segment at index 1, not the last one, so resources that differ only in later
        // segments share one process entry.
        return intrinsics.getResource().getSegment(1);
    }
}
