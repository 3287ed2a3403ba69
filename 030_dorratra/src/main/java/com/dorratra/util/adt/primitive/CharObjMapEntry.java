package com.dorratra.util.adt.primitive;

/**
 * A key/value node of {@link CharObjHashMap}.
 *
 * @param <V> the type of the value
 */
public class CharObjMapEntry<V> extends PrimitiveKeyEntry<V> {

    CharObjMapEntry(char k, V v, PrimitiveKeyEntry<V> n) {
        super(k, v, n);
    }

    public char getKey() {
        return (char) key;
    }

    @Override
    public String toString() {
        return getKey() + "=" + value;
    }
}
