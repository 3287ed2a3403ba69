package com.dorratra.introscope.util.attributetree;

public class ChunkTree  {
  private IChunk fRoot;

  public ChunkTree() {
  }
  
  public ChunkTree(IChunk root) {
    fRoot = root;
  }

  public void setRoot(IChunk root) {
    fRoot = root;
  }
  
  public IChunk getRoot() {
    return fRoot;
  }
  
  // iteration of a tree means tree traversal.
  // this method returns an iterator of the entire tree, not a subtree
  public ChunkTreeIterator getIterator() {
    // A null root makes the iterator constructor throw NullPointerException.
    return new ChunkTreeIterator(getRoot());
  }
}
