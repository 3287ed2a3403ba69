package com.dorratra.introscope.console.thornhill.manager.triagemapdatasource;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Listens for updates to the Application Map tree data.
 */
public interface IAppMapTreeDataListener
{
    /**
     * Each call may carry zero or more nodes, since the parameters are varargs.
     */
    void noticeAddedNodes(DefaultMutableTreeNode... treeNodes);

    void noticeChangedNodes(DefaultMutableTreeNode... treeNodes);

    void noticeRemovedNodes(DefaultMutableTreeNode... treeNodes);
}
