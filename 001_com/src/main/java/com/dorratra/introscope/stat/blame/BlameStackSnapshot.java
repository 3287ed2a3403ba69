/*
 * Models a blame stack as an immutable chain of snapshots, each holding its parent and one last
 * component; the shared root kEmptyBlameStackSnapshot has a null parent and a count of 0. The
 * component count and hash are cached in transient fields when a snapshot is constructed and
 * recomputed after deserialization. Equality and component lookup walk the parent chain toward the
 * root.
 */
package com.dorratra.introscope.stat.blame;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Currently immutable.
 */
public final class BlameStackSnapshot implements Externalizable {

    private static final long serialVersionUID = 963713399615289694l;

    /**
     * Root of every chain; its empty component is never reported, since its count is 0 and
     * toString and equals ignore a node with a null parent.
     */
    public static final BlameStackSnapshot kEmptyBlameStackSnapshot = new BlameStackSnapshot(null, "");

    private BlameStackSnapshot fParent;
    private String             fComponent;

    private transient int fComponentCount;
    private transient int fHashCode;

    /**
     * Assertions require a non-null parent and component; e.g. getBlameStackSnapshot("A") has
     * count 1, and a child "B" of it has count 2.
     */
    public static BlameStackSnapshot getBlameStackSnapshot(BlameStackSnapshot parent, String component) {
        Assertion.wilyAssert(parent != null);
        Assertion.wilyAssert(component != null);
        return new BlameStackSnapshot(parent, component);
    }

    public static BlameStackSnapshot getBlameStackSnapshot(String component) {
        return getBlameStackSnapshot(kEmptyBlameStackSnapshot, component);
    }

    /**
     * Public no-argument constructor required by Externalizable; the fields are filled by
     * readExternal.
     */
    public BlameStackSnapshot() {
    }

    private BlameStackSnapshot(BlameStackSnapshot parent, String component) {
        fParent = parent;
        fComponent = component;
        fComponentCount = calculateComponentCount();
        fHashCode = calculateHashCode();
    }

    /**
     * Depth below the root: the root is 0 and each child is its parent's count plus one.
     */
    private int calculateComponentCount() {
        return fParent == null ? 0 : fParent.getComponentCount() + 1;
    }

    public BlameStackSnapshot getParent() {
        return fParent;
    }

    public String getLastComponent() {
        return fComponent;
    }

    public int getComponentCount() {
        return fComponentCount;
    }

    public String getComponent(int index) {
        if (index < 0 || index >= fComponentCount) {
            throw new IndexOutOfBoundsException("Index " + index + " is outside the range [0," + fComponentCount + ")");
        } else {
            return internalGetComponent(index);
        }
    }

    /**
     * Index 0 is the oldest component, just below the root, and index count-1 is this node's; for
     * [A|B|C], getComponent(0) recurses from C to B to A and returns "A".
     */
    private String internalGetComponent(int index) {
        if (index == fComponentCount - 1) {
            return fComponent;
        } else {
            return fParent.internalGetComponent(index);
        }
    }

    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != BlameStackSnapshot.class) {
            return false;
        } else {
            return equals((BlameStackSnapshot) obj);
        }
    }

    /**
     * A root equals any snapshot whose parent is null, whatever the component; otherwise
     * components are compared and the parents are compared recursively until a root is reached.
     */
    public boolean equals(BlameStackSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        } else if (fParent == null) {
            return (snapshot.fParent == null) ? true : false;
        } else {
            // Note that we rely on the parent pointers to make the recursion stop.
            return fComponent.equals(snapshot.fComponent) && fParent.equals(snapshot.fParent);
        }
    }

    /**
     * Uses the parent's cached hash, so each node costs a constant amount of work rather than a
     * walk of the whole chain.
     */
    private int calculateHashCode() {
        int hash = 17;
        hash = HashCodeUtils.accumulateHashCode(hash, (fComponent == null) ? 0 : fComponent.hashCode());
        hash = HashCodeUtils.accumulateHashCode(hash, (fParent == null) ? 0 : fParent.hashCode());
        return hash;
    }

    public int hashCode() {
        return fHashCode;
    }

    /**
     * The root adds nothing; every other node appends its parent's components first, so the output
     * runs from oldest to newest with "|" between them, e.g. [A|B].
     */
    private void addComponents(StringBuffer buffer, boolean addTrailingSeparator) {
        if (fParent != null) {
            fParent.addComponents(buffer, true);
            buffer.append(fComponent);
            if (addTrailingSeparator) {
                buffer.append("|");
            }
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        addComponents(buffer, false);
        buffer.append("]");
        return buffer.toString();
    }

    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fParent);
        out.writeObject(fComponent);
    }

    /**
     * The parent is read first, so its count and hash are already computed when this node's
     * transient fields are derived.
     */
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fParent = (BlameStackSnapshot) in.readObject();
        fComponent = (String) in.readObject();
        fComponentCount = calculateComponentCount();
        fHashCode = calculateHashCode();
    }
}
