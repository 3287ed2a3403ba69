/*
 * Broadcasts tree-node add, change and remove events to each registered IAppMapTreeDataListener,
 * in the order the listeners were added. Each notify method passes the same node array to every
 * listener.
 */
package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class AppMapTreeDataNotifier implements IAppMapTreeDataNotifier
{
    /**
     * A plain list, so a listener added twice receives every event twice. Nothing in this class
     * removes listeners.
     */
    List<IAppMapTreeDataListener> fAppMapTreeDataListeners = new ArrayList<IAppMapTreeDataListener>();

    /**
     * An empty varargs call still reaches every listener, with a zero-length array.
     */
    public void notifyForAddedNodes(DefaultMutableTreeNode... treeNodes)
    {
        for (IAppMapTreeDataListener appMapTreeDataLister : fAppMapTreeDataListeners)
        {
            appMapTreeDataLister.noticeAddedNodes(treeNodes);
        }
    }

    public void notifyForChangedNodes(DefaultMutableTreeNode... treeNodes)
    {
        for (IAppMapTreeDataListener appMapTreeDataLister : fAppMapTreeDataListeners)
        {
            appMapTreeDataLister.noticeChangedNodes(treeNodes);
        }
    }

    public void notifyForRemovedNodes(DefaultMutableTreeNode... treeNodes)
    {
        for (IAppMapTreeDataListener appMapTreeDataLister : fAppMapTreeDataListeners)
        {
            appMapTreeDataLister.noticeRemovedNodes(treeNodes);
        }
    }

    public void addListener(IAppMapTreeDataListener appMapTreeDataListener)
    {
        fAppMapTreeDataListeners.add(appMapTreeDataListener);
    }
}
