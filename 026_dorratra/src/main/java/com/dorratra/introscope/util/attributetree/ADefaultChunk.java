/*
 * Each chunk holds a fixed parent and a list of children, so chunks link into a tree that is
 * walked from the parent down. Adding, removing, iterating and copying children lock on the chunk
 * itself, while the index, count and leaf queries read the list without locking.
 */
package com.dorratra.introscope.util.attributetree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ADefaultChunk implements IChunk {
    private final IChunk fParent;
    private final List fChildren;

    protected ADefaultChunk(IChunk parent, boolean canHaveChildren) {
        fParent = parent;

        if (canHaveChildren) {
            // small initial capacity to keep per-chunk memory low
            fChildren = new ArrayList(2);
        } else {
            // This shared empty list cannot be changed, so IChunk_addChild on a chunk built with
            // canHaveChildren false throws UnsupportedOperationException.
            fChildren = Collections.EMPTY_LIST;
        }
    }

    @Override
    public boolean IChunk_hasParent() {
        if (IChunk_getParent() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IChunk IChunk_getParent() {
        return fParent;
    }

    @Override
    public synchronized void IChunk_addChild(IChunk newChild) {
        // Adding a child already present, by equals, changes nothing.
        if (!fChildren.contains(newChild)) {
            fChildren.add(newChild);
        }
    }

    @Override
    public synchronized void IChunk_removeChild(IChunk oldChild) {
        fChildren.remove(oldChild);
    }

    @Override
    public synchronized Iterator IChunk_getChildren() {
        // The iterator reads the live list after the lock is released; IChunk_getChildrenArray
        // gives a copy taken under the lock.
        return fChildren.iterator();
    }

    @Override
    public synchronized IChunk[] IChunk_getChildrenArray() {
        IChunk[] result = new IChunk[fChildren.size()];
        return (IChunk[]) fChildren.toArray(result);
    }

    @Override
    public boolean IChunk_isLeaf() {
        if (fChildren.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int IChunk_getChildIndex(IChunk childChunk) {
        // Returns -1 when the chunk is not a child.
        return fChildren.indexOf(childChunk);
    }

    @Override
    public int IChunk_getChildCount() {
        return fChildren.size();
    }

    @Override
    public IChunk IChunk_getChild(int index) {
        return (IChunk) fChildren.get(index);
    }
}
