/*
 * Iterates over outer.this$0.map from index 0, wrapping each element in a new ArrayMapEntry;
 * remove is refused, and calling next past the end fails on the array index.
 */
package org.quadevex.jxutil;

import java.util.Iterator;

class ArrayMapIterator implements Iterator {
    int idx;
    private final ArrayMap$1 outer;
    
    ArrayMapIterator(ArrayMap$1 outer) {
        this.outer = outer;
        idx=0;
    }
    
    public boolean hasNext() {
        return idx<outer.this$0.map.length;
    }
    
    public Object next() {
        return new ArrayMapEntry(outer.this$0.map[idx++]);
    }
    
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove from Array");
    }
}
