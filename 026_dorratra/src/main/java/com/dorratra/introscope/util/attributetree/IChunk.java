/*
 * Defines the generic tree-node contract: parent access, adding and removing children, and reading
 * children by iterator, array, index or count.
 */
package com.dorratra.introscope.util.attributetree;

import java.util.Iterator;

public interface IChunk {
  public boolean IChunk_hasParent();
  public IChunk IChunk_getParent();
  public void IChunk_addChild(IChunk child);
  public void IChunk_removeChild(IChunk child);

  public Iterator IChunk_getChildren();
  public IChunk[] IChunk_getChildrenArray();
  public boolean IChunk_isLeaf();
  public int IChunk_getChildIndex(IChunk child);
  public int IChunk_getChildCount();
  public IChunk IChunk_getChild(int index);

}
