/*
 * Turns metric tree notifications about application resources into ThornhillApplication objects,
 * keeps them in a shared name-keyed map and reports them to data source listeners. The base class
 * hands each non-empty batch to an Async method, which posts a task to the Swing event thread.
 * There, each non-metric item goes through a Sync handler, and the results go as one list to the
 * matching notify method. Added and changed items both go through updateApplications, which
 * updates an existing entry or creates and stores a new one. Removed items drop the entry with the
 * same name.
 */
package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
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

public class ApplicationsCallback extends TriageMapDataSourceCallback implements IMetricTreeNotification
{


    /**
     * Held by reference, not copied, so entries put or removed here are visible to whoever passed
     * the map in. Keys are the last segment of each item's resource.
     */
    private Map<String, ThornhillApplication> fApplications;
    /**
     * Agent attached to every ThornhillMetricPathInternal built in this class.
     */
    private ThornhillAgent fBusinessAgent;

    public ApplicationsCallback(TriageMapDataSourceManager manager, Map<String, ThornhillApplication> applications, ThornhillAgent businessAgent,
        Set<WeakReference<ITriageMapDataSourceListener>> listeners)
    {
        super(manager, listeners);
        fApplications = applications;
        fBusinessAgent = businessAgent;

    }

    /**
     * Builds a fresh application named by the item's last resource segment. Returns null for
     * metric items, which the Async loops already skip.
     */
    private ThornhillApplication getApplicationFromItem(IAgentMetricTreeItem item)
    {
        if (item.isMetric())
        {
            return null;
        }
        ESEResourceIntrinsics resourceIntrinsics = (ESEResourceIntrinsics) item;
        ThornhillMetricPathInternal metricPathInternal = new ThornhillMetricPathInternal(fBusinessAgent, null, resourceIntrinsics.getMetricPrefix(), resourceIntrinsics);
        return new ThornhillApplication(metricPathInternal, getApplicationName(resourceIntrinsics));
    }

    private ThornhillApplication handleDataSourceAddedSync(IAgentMetricTreeItem item)
    {
        return updateApplications(item);
    }

    /**
     * The work runs later on the Swing thread, not on the notifying thread. Example: a batch of
     * resource A, one metric and resource B yields a list of two applications and one
     * notifyDataSourcesAdded call. A batch of only metrics notifies nobody.
     */
    protected void handleDataSourcesAddedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillApplication> applications = new ArrayList<ThornhillApplication>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        applications.add( handleDataSourceAddedSync(items[i]) );
                    }
                }
                if (applications.size() > 0)
                {
                    notifyDataSourcesAdded(applications);
                }
            }
        });
    }

    private ThornhillApplication handleDataSourceChangedSync(IAgentMetricTreeItem item)
    {
        return updateApplications(item);
    }

    protected void handleDataSourcesChangedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillApplication> applications = new ArrayList<ThornhillApplication>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        applications.add( handleDataSourceChangedSync(items[i]) );
                    }
                }
                if (applications.size() > 0)
                {
                    notifyDataSourcesChanged(applications);
                }
            }
        });
    }

    /**
     * Returns a newly built application rather than the instance stored in the map, so listeners
     * receive an object with the same name. A name that is not in the map is simply ignored by
     * remove.
     */
    private ThornhillApplication handleDataSourceRemovedSync(IAgentMetricTreeItem item)
    {
        ThornhillApplication application = getApplicationFromItem(item);
        if (application != null)
        {
            fApplications.remove(application.getApplicationName());
        }
        return application;
    }

    protected void handleDataSourcesRemovedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillApplication> applications = new ArrayList<ThornhillApplication>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        applications.add(handleDataSourceRemovedSync(items[i]));
                    }
                }
                if (applications.size() > 0)
                {
                    notifyDataSourcesRemoved(applications);
                }
            }
        });
    }

    /**
     * Looks up the item by its last resource segment while holding the map's lock. If two items in
     * one batch share that name, the first creates the entry and the second updates it, so the
     * result list holds the same object twice.
     */
    private ThornhillApplication updateApplications(IAgentMetricTreeItem item)
    {
        ThornhillApplication application = null;
        synchronized (fApplications)
        {
            ESEResourceIntrinsics resourceIntrinsics = (ESEResourceIntrinsics) item;

            application = fApplications.get(getApplicationName(resourceIntrinsics));
            if (application != null)
            {
                // Only the update branch runs this Swing check; new entries are created without
                // it.
                SwingAssertion.assertSwingSafe();
                application.noticeIntrinsicsChanged(resourceIntrinsics);
            }
            else
            {
                application = getApplicationFromItem(item);
                fApplications.put(application.getApplicationName(), application);
            }


        }

        return application;
    }

    private String getApplicationName(ESEResourceIntrinsics intrinsics)
    {
        return intrinsics.getResource().getLastSegment();
    }
}
