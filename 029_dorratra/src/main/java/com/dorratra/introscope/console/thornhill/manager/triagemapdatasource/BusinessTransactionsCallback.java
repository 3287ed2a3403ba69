/*
 * Turns metric tree notifications about business transaction resources into
 * ThornhillBusinessTransaction objects, keeps them in a shared map keyed by full name and reports
 * them to data source listeners. Non-empty batches are posted by the Async methods to the Swing
 * thread. There, each non-metric item passes through a Sync handler, and the collected results go
 * to the matching notify method in one call. Added and changed items both go through
 * updateBusinessTransactions. Removed items delete the entry whose key is the full name of a
 * transaction built from the item.
 */
package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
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

public class BusinessTransactionsCallback extends TriageMapDataSourceCallback implements IMetricTreeNotification
{

    private ThornhillAgent fBusinessAgent;
    /**
     * Shared with the caller by reference. Keys are getFullName() of transactions built from
     * items.
     */
    private Map<String, ThornhillBusinessTransaction> fBusinessTransactions;

    public BusinessTransactionsCallback(TriageMapDataSourceManager manager, Map<String, ThornhillBusinessTransaction> businessTransactions, ThornhillAgent businessAgent,
        Set<WeakReference<ITriageMapDataSourceListener>> businessTransactionsListeners)
    {
        super(manager, businessTransactionsListeners);
        fBusinessTransactions = businessTransactions;
        fBusinessAgent = businessAgent;
    }

    /**
     * Builds a fresh transaction from the metric path alone, with no separate name argument.
     * Returns null for metric items.
     */
    private ThornhillBusinessTransaction getBusinessTransactionFromItem(IAgentMetricTreeItem item)
    {
        if (item.isMetric())
        {
            return null;
        }
        ESEResourceIntrinsics resourceIntrinsics = (ESEResourceIntrinsics) item;
        ThornhillMetricPathInternal metricPathInternal = new ThornhillMetricPathInternal(fBusinessAgent, null, resourceIntrinsics.getMetricPrefix(), resourceIntrinsics);
        return new ThornhillBusinessTransaction(metricPathInternal);
    }

    private ThornhillBusinessTransaction handleDataSourceAddedSync(IAgentMetricTreeItem item)
    {
        return updateBusinessTransactions(item);
    }

    /**
     * Executes on the Swing thread. Example: three resource items and one metric give a list of
     * three and a single notifyDataSourcesAdded call. No call is made when only metrics arrive.
     */
    protected void handleDataSourcesAddedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillBusinessTransaction> businessTransactions = new ArrayList<ThornhillBusinessTransaction>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        businessTransactions.add( handleDataSourceAddedSync(items[i]) );
                    }
                }
                if (businessTransactions.size() > 0)
                {
                    notifyDataSourcesAdded(businessTransactions);
                }
            }
        });
    }

    private ThornhillBusinessTransaction handleDataSourceChangedSync(IAgentMetricTreeItem item)
    {
        return updateBusinessTransactions(item);
    }

    protected void handleDataSourcesChangedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillBusinessTransaction> businessTransactions = new ArrayList<ThornhillBusinessTransaction>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        businessTransactions.add(handleDataSourceChangedSync(items[i]));
                    }
                }
                if (businessTransactions.size() > 0)
                {
                    notifyDataSourcesChanged(businessTransactions);
                }
            }
        });
    }

    /**
     * Listeners receive a newly built transaction rather than the stored one. A full name that is
     * not in the map is ignored by remove.
     */
    private ThornhillBusinessTransaction handleDataSourceRemovedSync(IAgentMetricTreeItem item)
    {
        ThornhillBusinessTransaction businessTransaction = getBusinessTransactionFromItem(item);
        if (businessTransaction != null)
        {
            fBusinessTransactions.remove(businessTransaction.getFullName());
        }
        return businessTransaction;
    }

    protected void handleDataSourcesRemovedAsync(final IAgentMetricTreeItem[] items)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                List<ThornhillBusinessTransaction> businessTransactions = new ArrayList<ThornhillBusinessTransaction>();

                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].isMetric())
                    {
                        businessTransactions.add(handleDataSourceRemovedSync(items[i]));
                    }
                }
                if (businessTransactions.size() > 0)
                {
                    notifyDataSourcesRemoved(businessTransactions);
                }
            }
        });
    }

    /**
     * The lookup key comes from a transaction built just for this lookup, computed the same way as
     * the key that put stores below. On a hit, the stored transaction is updated and the built one
     * is dropped. On a miss, another one is built and stored.
     */
    private ThornhillBusinessTransaction updateBusinessTransactions(IAgentMetricTreeItem item)
    {
        ThornhillBusinessTransaction businessTransaction = null;
        synchronized (fBusinessTransactions)
        {
            ESEResourceIntrinsics resourceIntrinsics = (ESEResourceIntrinsics) item;

            businessTransaction = fBusinessTransactions.get(getBusinessTransactionFromItem(item).getFullName());
            if (businessTransaction != null)
            {

                // Only the update branch runs this Swing check.
                SwingAssertion.assertSwingSafe();
                businessTransaction.noticeIntrinsicsChanged(resourceIntrinsics);
            }
            else
            {
                businessTransaction =  getBusinessTransactionFromItem(item);
                fBusinessTransactions.put(businessTransaction.getFullName(), businessTransaction);
            }


        }

        return businessTransaction;
    }

    private String getBusinessTransactionName(ESEResourceIntrinsics intrinsics)
    {
        return intrinsics.getResource().getSegment(1);
    }
}
