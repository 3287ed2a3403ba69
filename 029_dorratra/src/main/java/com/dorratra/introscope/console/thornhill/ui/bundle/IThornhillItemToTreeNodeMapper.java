/*
 * Looks up the tree node that currently displays a given item.
 */
package com.dorratra.introscope.console.thornhill.ui.bundle;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;

import javax.swing.tree.DefaultMutableTreeNode;

public interface IThornhillItemToTreeNodeMapper {
	DefaultMutableTreeNode getTreeNode(IThornhillItem item);
}
