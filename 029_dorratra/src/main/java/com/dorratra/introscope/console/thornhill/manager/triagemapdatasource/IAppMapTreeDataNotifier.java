/*
 * Contract for broadcasting add, change and remove events on tree nodes to listeners registered
 * through addListener.
 */
package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import javax.swing.tree.DefaultMutableTreeNode;

public interface IAppMapTreeDataNotifier
{
    void notifyForAddedNodes(DefaultMutableTreeNode... treeNodes);

    void notifyForChangedNodes(DefaultMutableTreeNode... treeNodes);

    void notifyForRemovedNodes(DefaultMutableTreeNode... treeNodes);

    void addListener(IAppMapTreeDataListener appMapTreeDataListener);
}
