/*
 * Base for callbacks that receive batches of metric tree items and relay them to a shared set of
 * weakly referenced data source listeners. itemsAdded, itemsChanged and itemsRemoved drop empty
 * batches and pass the rest to abstract Async hooks, which subclasses implement. Subclasses then
 * call the protected notify methods with the objects they built. Each notify method walks the
 * listener set under its lock, calls every live listener and prunes references whose listener has
 * been collected. initialMatchesFinished and noticeException do nothing here.
 */
package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import com.dorratra.introscope.spec.server.beans.metricpath.IMetricTreeNotification;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A base class for converting metric tree notifications into data source elements for the TriageMap Panel.
 *
 * @see ITriageMapDataSourceListener
 */
public abstract class TriageMapDataSourceCallback implements IMetricTreeNotification
{
    /**
     * Shared with the caller by reference. Weak references let a listener be collected without
     * unregistering. Every notify method locks on this set.
     */
    private Set<WeakReference<ITriageMapDataSourceListener>> fListeners;
    /**
     * Protected so subclasses can reach the manager, for example to register further notifications
     * or report remote exceptions.
     */
    protected TriageMapDataSourceManager fManager;

    public TriageMapDataSourceCallback(TriageMapDataSourceManager manager, Set<WeakReference<ITriageMapDataSourceListener>> listeners)
    {
        fManager = manager;
        fListeners = listeners;
    }

    /**
     * No work happens when initial matches finish unless a subclass overrides this method.
     */
    public void initialMatchesFinished() throws ConnectionException
    {
    }

    /**
     * All matches are asynchronously added.
     */
    abstract protected void handleDataSourcesAddedAsync(final IAgentMetricTreeItem[] items);

    /**
     * All matches are asynchronously changed.
     */
    abstract protected void handleDataSourcesChangedAsync(final IAgentMetricTreeItem[] items);

    /**
     * All matches are asynchronously removed.
     */
    abstract protected void handleDataSourcesRemovedAsync(final IAgentMetricTreeItem[] items);

    /**
     * Reported exceptions are ignored unless a subclass overrides this method.
     */
    public void noticeException(Exception e) throws ConnectionException
    {
    }

    /**
     * All matches are asynchronously added.
     */
    public void itemsAdded(IAgentMetricTreeItem[] items) throws ConnectionException
    {
        // An empty batch posts no work. A null array throws NullPointerException here.
        if (items.length > 0)
        {
            handleDataSourcesAddedAsync(items);
        }
    }

    /**
     * All matches are asynchronously changed.
     */
    public void itemsChanged(IAgentMetricTreeItem[] items) throws ConnectionException
    {
        if (items.length > 0)
        {
            handleDataSourcesChangedAsync(items);
        }
    }

    /**
     * All matches are asynchronously removed.
     */
    public void itemsRemoved(IAgentMetricTreeItem[] items) throws ConnectionException
    {
        if (items.length > 0)
        {
            handleDataSourcesRemovedAsync(items);
        }
    }

    /**
     * A raw Collection lets each subclass pass its own element type. Listeners are called while
     * the set's lock is held, so a slow listener delays other threads that lock this set.
     */
    protected void notifyDataSourcesAdded(Collection metricPaths)
    {
        synchronized (fListeners)
        {
            if (fListeners.isEmpty())
            {
                return;
            }
            Iterator<WeakReference<ITriageMapDataSourceListener>> listeners = fListeners.iterator();
            // Created only when a collected reference is found. The collected references are
            // removed after the loop, so the set is not modified while its iterator is open.
            Set<WeakReference<ITriageMapDataSourceListener>> garbageListeners = null;
            while (listeners.hasNext())
            {
                WeakReference<ITriageMapDataSourceListener> listenerReference = listeners.next();
                // get() returns null once the listener has been garbage collected.
                ITriageMapDataSourceListener l = listenerReference.get();
                if (l != null)
                {
                    l.noticeDataSourcesAdded(metricPaths);
                }
                else
                {
                    if (garbageListeners == null)
                    {
                        garbageListeners = new HashSet<WeakReference<ITriageMapDataSourceListener>>();
                    }
                    garbageListeners.add(listenerReference);
                }
            }
            if (garbageListeners != null)
            {
                fListeners.removeAll(garbageListeners);
            }
        }
    }

    /**
     * Same walk and pruning as notifyDataSourcesAdded, but calls noticeDataSourcesChanged.
     */
    protected void notifyDataSourcesChanged(Collection metricPaths)
    {
        synchronized (fListeners)
        {
            if (fListeners.isEmpty())
            {
                return;
            }
            Iterator<WeakReference<ITriageMapDataSourceListener>> listeners = fListeners.iterator();
            Set<WeakReference<ITriageMapDataSourceListener>> garbageListeners = null;
            while (listeners.hasNext())
            {
                WeakReference<ITriageMapDataSourceListener> listenerReference = listeners.next();
                ITriageMapDataSourceListener l = listenerReference.get();
                if (l != null)
                {
                    l.noticeDataSourcesChanged(metricPaths);
                }
                else
                {
                    if (garbageListeners == null)
                    {
                        garbageListeners = new HashSet<WeakReference<ITriageMapDataSourceListener>>();
                    }
                    garbageListeners.add(listenerReference);
                }
            }
            if (garbageListeners != null)
            {
                fListeners.removeAll(garbageListeners);
            }
        }
    }

    /**
     * Same walk and pruning as notifyDataSourcesAdded, but calls noticeDataSourcesRemoved.
     */
    protected void notifyDataSourcesRemoved(Collection metricPaths)
    {
        synchronized (fListeners)
        {
            if (fListeners.isEmpty())
            {
                return;
            }
            Iterator<WeakReference<ITriageMapDataSourceListener>> listeners = fListeners.iterator();
            Set<WeakReference<ITriageMapDataSourceListener>> garbageListeners = null;
            while (listeners.hasNext())
            {
                WeakReference<ITriageMapDataSourceListener> listenerReference = listeners.next();
                ITriageMapDataSourceListener l = listenerReference.get();
                if (l != null)
                {
                    l.noticeDataSourcesRemoved(metricPaths);
                }
                else
                {
                    if (garbageListeners == null)
                    {
                        garbageListeners = new HashSet<WeakReference<ITriageMapDataSourceListener>>();
                    }
                    garbageListeners.add(listenerReference);
                }
            }
            if (garbageListeners != null)
            {
                fListeners.removeAll(garbageListeners);
            }
        }
    }
}
