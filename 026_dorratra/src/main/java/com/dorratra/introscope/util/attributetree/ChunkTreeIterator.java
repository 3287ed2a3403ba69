/*
 * Flattens a chunk subtree into a list by a recursive depth-first walk at construction, then hands
 * out the nodes one at a time by index.
 */
package com.dorratra.introscope.util.attributetree;

import java.util.Iterator;
import java.util.Vector;

// Pre-order snapshot of a chunk subtree, taken at construction time
public class ChunkTreeIterator {
  private final Vector fNodeVector = new Vector();
  private int fCurrentIndex = 0;
  
  public ChunkTreeIterator(IChunk rootNode) {
    addSubTree(rootNode);
  }
  
  private void addSubTree(IChunk currentNode)
  {
    fNodeVector.addElement(currentNode);
    Iterator children = currentNode.IChunk_getChildren();
    while (children.hasNext()) // whether iterator has more elements
    {
        addSubTree((IChunk) children.next());
    }
  }
  
  public boolean hasNext() {
    if (fCurrentIndex <= fNodeVector.size() - 1) {
      return true;
    }
    else return false;
  }
  
  /**
   * Calling next past the end makes elementAt throw; with three nodes, a fourth call asks for
   * index 3.
   */
  public IChunk next() throws ArrayIndexOutOfBoundsException {
    fCurrentIndex++;
    return (IChunk)fNodeVector.elementAt(fCurrentIndex - 1);
  }
}
