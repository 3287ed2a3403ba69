package com.dorratra.util.adt.primitive;

/**
 * A key/value node of {@link IntObjHashMap}.
 *
 * @param <V> the type of the value
 */
public class IntObjMapEntry<V> extends PrimitiveKeyEntry<V> {

    IntObjMapEntry(int k, V v, PrimitiveKeyEntry<V> n) {
        super(k, v, n);
    }

    public int getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
