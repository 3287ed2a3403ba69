package com.dorratra.util.adt.primitive;

/**
 * A node of {@link PrimitiveKeyHashTable}: a primitive key held as an int, an object value and the
 * reference to the next node of the same bucket.
 *
 * @param <V> the type of the value
 */
abstract class PrimitiveKeyEntry<V> {
    final int key;
    V value;
    PrimitiveKeyEntry<V> next;

    PrimitiveKeyEntry(int k, V v, PrimitiveKeyEntry<V> n) {
        key = k;
        value = v;
        next = n;
    }

    public V getValue() {
        return value;
    }

    /**
     * Returns the previous value. The map holds this same node, so the change is visible through
     * the map.
     */
    public V setValue(V newValue) {
        V oldValue = value;
        value = newValue;
        return oldValue;
    }

    /**
     * Entries are equal when they are of the same class and have equal keys and values.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        PrimitiveKeyEntry<?> e = (PrimitiveKeyEntry<?>)o;
        return key == e.key && (value == e.value || (value != null && value.equals(e.value)));
    }

    @Override
    public int hashCode() {
        return key ^ (value == null ? 0 : value.hashCode());
    }
}
