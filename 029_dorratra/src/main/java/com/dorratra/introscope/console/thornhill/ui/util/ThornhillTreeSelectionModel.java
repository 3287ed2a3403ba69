package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** 
 * This class extends the tree selection model to keep it from selecting nodes whose
 * user object is not an IThornhillItem.
 */
public class ThornhillTreeSelectionModel extends DefaultTreeSelectionModel {
    
    private static final long serialVersionUID = 4446060389758565819L;
    /** Creates a new instance of ThornhillTreeSelectionModel */
    public ThornhillTreeSelectionModel() {
        super();
        // Lets several unrelated nodes be selected at once.
        setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    /**
     * Selects only those of the given paths that may be selected
     * @param paths TreePath array 
     */
    public void setSelectionPaths(TreePath[] paths)
    {
        // Passing null to the superclass, which happens when no path qualifies, clears the
        // selection.
        TreePath[] filteredPaths = getFilteredList(paths);
        super.setSelectionPaths(filteredPaths);
    }
    
    /**
     * Adds only those of the given paths that may be selected
     * @param paths TreePath array 
     */
    public void addSelectionPaths(TreePath[] paths) 
    {
        // If no path qualifies, null is passed and the current selection is left as it was.
        TreePath[] filteredPaths = getFilteredList(paths);
        super.addSelectionPaths(filteredPaths);
    }
    
    
    /**
     * Returns the input array itself when every path qualifies. Returns a new shorter array when
     * some do, e.g. 3 paths with 2 items give a 2-element array. Returns null when none qualify or
     * the input is null.
     */
    private TreePath[] getFilteredList(TreePath[] originalList)
    {
        if (originalList != null) 
        {
            int goodElementCount;
            Vector bag = new Vector();
            for(int x = 0; x < originalList.length; x++) {
                Object node = originalList[x].getLastPathComponent();
                if (allowSelection(node)) { 
                    bag.addElement(originalList[x]);
                }
            }

            goodElementCount = bag.size();
            if (goodElementCount > 0) {
                if (goodElementCount == originalList.length) {
                    return originalList;
                }
                else {
                    TreePath[] result = new TreePath[goodElementCount];
                    bag.copyInto(result);
                    return result;
                }
            }
            return null;
        }
        return originalList;
    }
    
    /**
     * Tests whether the passed in node is based on a IThornhillItem object
     * @param node An object which is assumed to be based on a DefaultMutableTreeNode
     * @return true if the passed in node is based on a IThornhillItem object
     */
    private boolean allowSelection(Object node) 
    {
        // Nodes of any other class are rejected, even if they hold an IThornhillItem.
        if(node instanceof DefaultMutableTreeNode)
        {
           DefaultMutableTreeNode castNode = (DefaultMutableTreeNode)node;
           Object userObject = castNode.getUserObject();
           if(userObject instanceof IThornhillItem)
           {
                    return true;
           }
        }
        
        return false;
    }

}
