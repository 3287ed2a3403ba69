package com.dorratra.introscope.util;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ISorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The constructor calls the abstract methods, so overrides run before subclass instance fields are
 * set. They must rely only on their argument and on static values.
 */
public abstract class TreeDataModel<T> 
{
  private Node<T>                  fRoot;
  private HashMap<String, Node<T>> fNodeIdToNodeMap = new HashMap<String, Node<T>>();
  private ArrayList<Node<T>>       fDuplicateNodes  = new ArrayList<Node<T>>();
  
  public TreeDataModel (T[] underlyingDataElements)
  {
   populateNodeIdToNodeMap(underlyingDataElements);
  }
  
  /**
   * Key: the node ID of the node.
   * Value: the Node object.
   * @return
   */
  public HashMap<String, Node<T>> getNodeIdToNodeMap()
  {
    return fNodeIdToNodeMap;
  }
  
  /**
   * All the duplicate nodes we have come across.
   * @return
   */
  public ArrayList<Node<T>> getDuplicates()
  {
    return fDuplicateNodes;
  }
  
  /**
   * The constructor never sets the root; it stays null until this is called.
   */
  public void setRootNode (Node<T> root)
  {
    this.fRoot = root;
  }
  
  public Node<T> getRootNode ()
  {
    return fRoot;
  }
  
  public boolean order (ISorter<T> sorter)
  {
    return sorter.sort(this);
  }
  
  /**
   * The first element with a given ID goes into the map. Later elements with the same ID, and any
   * with a null ID, go to the duplicates list. The parent ID is only stored here, not resolved.
   */
  public void populateNodeIdToNodeMap (T[] underlyingTreeElements)
  {
    for (T underlyingTreeData : underlyingTreeElements)
    {
      Node<T> treeNode = new Node<T>(underlyingTreeData);
      
      String nodeId = createNodeId (underlyingTreeData);
      String parentNodeId = createParentNodeId(underlyingTreeData);
      String[] sortingValues = getNodeSortingValues(underlyingTreeData);
      
      treeNode.setNodeId(nodeId);
      treeNode.setParentNodeId(parentNodeId);
      treeNode.setSortingValues(sortingValues);
      
      if (nodeId == null || getNodeIdToNodeMap().get(nodeId) != null)
      {
        fDuplicateNodes.add(treeNode);
      }
      else
      {
        getNodeIdToNodeMap().put(nodeId, treeNode);  
      }
    }
  }
  
  /**
   * Get the unique identifier of a tree data element (e.g., transaction trace data item).
   * This could e.g., the transaction trace ID. This ID will be used as key value in
   * the node-ID-to-node hashmap. So you better make sure all the
   * IDs of the tree data elements supplied are unique, and that this method
   * returns identical values for the same transaction trace.
   * @param underlyingData
   * @return
   */
  public abstract String createNodeId (T underlyingData);
  
  /**
   * Get the parent ID of a tree data element (e.g., transaction trace data item).
   * This could e.g., the caller transaction trace ID which is associated as an 
   * extra field with the transaction trace data item.
   * @param underlyingData
   * @return
   */
  public abstract String createParentNodeId (T underlyingData);
  
  /**
   * This method gives back an array of strings for sorting the nodes.
   * They are compared in the order of the items in the array.
   * @param underlyingData
   * @return
   */
  public abstract String[] getNodeSortingValues (T underlyingData);
  
  /**
   * ArrayList implementation of the Composite Pattern. Supports manual construction of trees from the bottom up.
   */
  public static class Node<T>
  {
    private T fUnderlyingData;
    private String fNodeId;
    private String fParentNodeId;
    private String[] fSortingValues;
    private boolean fOrphan; // Whether this is a detached node
    
    private List<Node<T>> fChildren;
    
    public Node (T underlyingData)
    {
      this.fUnderlyingData = underlyingData;
      fChildren = new ArrayList<Node<T>>();
    }
    
    /**
     * Adds every descendant depth-first, parent before its children, but not this node. A cycle of
     * nodes would recurse without end.
     */
    public void getAllChildren(Collection<Node<T>> c)
    {
      for (Node<T> child : getChildren())
      {
        c.add(child);
        if (child.getCountChildren() < 1)
        {
          continue;
        }
        child.getAllChildren(c);
      }
    }
    
    /**
     * Counts all descendants, not this node. Example: two children, one of which has three
     * children, gives 5.
     */
    public int countAllChildren()
    {
      int i = 0;
      for (Node<T> child : getChildren())
      {
        i++;
        if (child.getCountChildren() < 1)
        {
          continue;
        }
        i = i + child.countAllChildren();
      }
      return i;
    }
    
    public void setSortingValues(String[] sortingValues)
    {
      this.fSortingValues = sortingValues;
    }
    
    public String[] getSortingValues()
    {
      return fSortingValues;
    }
    
    /**
     * Lists with fewer than two children are left as they are.
     */
    public void sortChildren()
    {
      if (fChildren.size() > 1)
      {
        Collections.sort(fChildren, new NodeComparator());
      }
      
    }
    
    public void sortChildren(Comparator<Node<T>> comp)
    {
      Collections.sort(fChildren, comp);
    }
    
    public void setNodeId(String nodeId)
    {
      this.fNodeId = nodeId;
    }
    
    public String getNodeId()
    {
      return fNodeId;
    }
    
    public void setParentNodeId(String parentNodeId)
    {
      this.fParentNodeId = parentNodeId;
    }
    
    public String getParentNodeId()
    {
      return fParentNodeId;
    }
        
    /**
     * Ignores the node itself and any child already present; Node does not override equals, so the
     * check is by identity.
     */
    public void addChild(Node<T> child)
    {

      if (child != this)
      {
        if (!fChildren.contains (child))
        {
          fChildren.add(child);          
        }
      }
    }
    
    public void removeChild(Node<T> child)
    {
      fChildren.remove(child);
    }
    
    /**
     * Unlike addChild, this does no self or duplicate check.
     */
    public void addChildren(Collection<Node<T>> children)
    {
      fChildren.addAll(children);
    }
    
    public void removeAllChildren()
    {
      fChildren.clear();
    }
    
    public List<Node<T>> getChildren()
    {
      return fChildren;
    }
    
    public int getCountChildren()
    {
      return fChildren.size();
    }
    
    public T getUnderlyingData()
    {
      return fUnderlyingData;
    }
    
    public boolean isOrphan()
    {
      return fOrphan;
    }
    
    public void setOrphan(boolean orphan)
    {
      this.fOrphan = orphan;
    }
  }
    
  public static class NodeComparator <T> implements Comparator<Node<T>>
  {
    /**
     * Null nodes and nodes without sorting values sort first. Values are compared in array order
     * up to the first array's length. A null value, or a shorter second array, throws.
     */
    public int compare(Node<T> node1, Node<T> node2)
    {
      if (node1 == null)
      {
        return -1;
      }
      
      if (node2 == null)
      {
        return 1;
      }
      
      String[] sortingValues1 = node1.getSortingValues();
      String[] sortingValues2 = node2.getSortingValues();
      
      if (sortingValues1 == null)
      {
        return -1;
      }
      
      if (sortingValues2 == null)
      {
        return 1;
      }
      
      int result = 0;
      
      for (int i = 0; i < sortingValues1.length; i++)
      {
        String first  = sortingValues1[i];
        String second = sortingValues2[i];
        
        result = first.compareTo(second);
        
        if (result != 0)
        {
          return result;  
        }
      }
      
      return result; // should be 0
    }
  }
}
