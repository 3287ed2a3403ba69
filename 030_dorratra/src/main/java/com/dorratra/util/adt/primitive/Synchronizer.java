package com.dorratra.util.adt.primitive;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

/**
 * Synchronized view classes for the primitive collections.
 * Each view wraps a backing collection and synchronizes every access on a mutex,
 * so that it may be used generally by the primitive implementations.
 */
public class Synchronizer {

    /*
     * 
     * CharObjMap Synchronizer
     * 
     */

    /**
     * Returns a synchronized (thread-safe) CharObjMap backed by the specified CharObjMap.
     * In order to guarantee serial access, it is critical that <b>all</b> access to the backing
     * CharObjMap is accomplished through the returned CharObjMap.
     * The iterator of the returned map is not synchronized, so the user has to synchronize
     * manually on the returned CharObjMap when iterating over it.
     *
     * @param m the CharObjMap to be "wrapped" in a synchronized CharObjMap.
     * @return a synchronized view of the specified CharObjMap.
     */
    public static <V> SynchronizedCharObjHashMap<V> synchronizedPrimitiveCharObjMap(PrimitiveCharObjMap<V> m) {
        // Each call builds a new wrapper that locks on itself, so two wrappers made this way over
        // the same map do not exclude each other. Share one wrapper, or use the overload that
        // takes a mutex.
        return new SynchronizedCharObjHashMap<V>(m);
    }

    /**
     * Returns a synchronized (thread-safe) CharObjMap backed by the specified CharObjMap.
     * In order to guarantee serial access, it is critical that <b>all</b> access to the backing
     * CharObjMap is accomplished through the returned CharObjMap.
     * The iterator of the returned map is not synchronized, so the user has to synchronize
     * manually on the mutex when iterating over it.
     *
     * @param m the CharObjMap to be "wrapped" in a synchronized CharObjMap.
     * @param mutex the object on which to synchronize
     * @return a synchronized view of the specified CharObjMap.
     */
    public static <V> SynchronizedCharObjHashMap<V> synchronizedPrimitiveCharObjMap(PrimitiveCharObjMap<V> m, Object mutex) {
        // Giving several wrappers the same mutex makes them all take one lock. The mutex is not
        // checked for null; a null mutex makes every locked method throw NullPointerException.
        return new SynchronizedCharObjHashMap<V>(m, mutex);
    }

    /**
     * @serial include
     */
    private static class SynchronizedCharObjHashMap<V> implements PrimitiveCharObjMap<V>, Serializable {
        /**
         * Keep this value fixed, otherwise streams written earlier fail to deserialize with
         * InvalidClassException.
         */
        private static final long serialVersionUID = 1978198479661022715L;

        private final PrimitiveCharObjMap<V> m;     // Backing Map
        /**
         * Every delegating method holds this lock for the whole backing call. Callers that iterate
         * must hold it too.
         */
        final Object mutex;        // Object on which to synchronize

        SynchronizedCharObjHashMap(PrimitiveCharObjMap<V> m) {
            // Rejected here so that a null map fails when it is wrapped rather than on first use.
            if (m == null)
                throw new NullPointerException();
            this.m = m;
            // With no mutex given, the wrapper locks on itself, which is why callers synchronize
            // on the returned map when iterating.
            mutex = this;
        }

        SynchronizedCharObjHashMap(PrimitiveCharObjMap<V> m, Object mutex) {
            if (m == null)
                throw new NullPointerException();
            this.m = m;
            this.mutex = mutex;
        }

        @Override
        public int size() {
            synchronized (mutex) {
                return m.size();
            }
        }

        @Override
        public boolean isEmpty() {
            synchronized (mutex) {
                return m.isEmpty();
            }
        }

        @Override
        public boolean containsKey(char key) {
            synchronized (mutex) {
                return m.containsKey(key);
            }
        }

        @Override
        public boolean containsValue(V value) {
            synchronized (mutex) {
                return m.containsValue(value);
            }
        }

        @Override
        public V get(char key) {
            synchronized (mutex) {
                return m.get(key);
            }
        }

        @Override
        public V put(char key, V value) {
            synchronized (mutex) {
                return m.put(key, value);
            }
        }

        @Override
        public V remove(char key) {
            synchronized (mutex) {
                return m.remove(key);
            }
        }

        @Override
        public void clear() {
            synchronized (mutex) {
                m.clear();
            }
        }

        @Override
        public boolean equals(Object o) {
            // This identity check runs without the lock, as it reads no state of the backing map.
            if (this == o)
                return true;
            synchronized (mutex) {
                // Equality is that of the backing map, so the result depends on how that map
                // compares itself against o.
                return m.equals(o);
            }
        }

        @Override
        public int hashCode() {
            synchronized (mutex) {
                return m.hashCode();
            }
        }

        @Override
        public String toString() {
            synchronized (mutex) {
                return m.toString();
            }
        }

        /**
         * Holding the mutex while default serialization writes m and mutex keeps calls through the
         * wrapper from changing the map mid-write. Both fields must themselves be serializable.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            synchronized (mutex) {
                s.defaultWriteObject();
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            synchronized (this) {
                s.defaultReadObject();
            }
        }

        /**
         * Returned without locking. The caller must hold mutex for the whole iteration, since
         * calls from other threads can change the map between steps.
         */
        @Override
        public Iterator<CharObjMapEntry<V>> iterator() {
            return m.iterator();
        }
    }

    /*
     * 
     * IntObjMap Synchronizer
     * 
     */

    /**
     * Returns a synchronized (thread-safe) IntObjMap backed by the specified IntObjMap.
     * In order to guarantee serial access, it is critical that <b>all</b> access to the backing
     * IntObjMap is accomplished through the returned IntObjMap.
     * The iterator of the returned map is not synchronized, so the user has to synchronize
     * manually on the returned IntObjMap when iterating over it.
     *
     * @param m the IntObjMap to be "wrapped" in a synchronized IntObjMap.
     * @return a synchronized view of the specified IntObjMap.
     */
    public static <V> SynchronizedIntObjHashMap<V> synchronizedPrimitiveIntObjMap(PrimitiveIntObjMap<V> m) {
        return new SynchronizedIntObjHashMap<V>(m);
    }

    /**
     * Returns a synchronized (thread-safe) IntObjMap backed by the specified IntObjMap.
     * In order to guarantee serial access, it is critical that <b>all</b> access to the backing
     * IntObjMap is accomplished through the returned IntObjMap.
     * The iterator of the returned map is not synchronized, so the user has to synchronize
     * manually on the mutex when iterating over it.
     *
     * @param m the IntObjMap to be "wrapped" in a synchronized IntObjMap.
     * @param mutex the object on which to synchronize
     * @return a synchronized view of the specified IntObjMap.
     */
    public static <V> SynchronizedIntObjHashMap<V> synchronizedPrimitiveIntObjMap(PrimitiveIntObjMap<V> m, Object mutex) {
        return new SynchronizedIntObjHashMap<V>(m, mutex);
    }

    /**
     * @serial include
     */
    private static class SynchronizedIntObjHashMap<V> implements PrimitiveIntObjMap<V>, Serializable {
        /**
         * Keep fixed so that previously serialized instances still read back.
         */
        private static final long serialVersionUID = 1978198479669022715L;

        private final PrimitiveIntObjMap<V> m;     // Backing Map
        final Object mutex;        // Object on which to synchronize

        SynchronizedIntObjHashMap(PrimitiveIntObjMap<V> m) {
            if (m == null)
                throw new NullPointerException();
            this.m = m;
            // The default lock is the wrapper itself, as in the char-keyed wrapper.
            mutex = this;
        }

        SynchronizedIntObjHashMap(PrimitiveIntObjMap<V> m, Object mutex) {
            if (m == null)
                throw new NullPointerException();
            this.m = m;
            // No null check on mutex; a null one shows up as NullPointerException on the first
            // locked call.
            this.mutex = mutex;
        }

        @Override
        public int size() {
            synchronized (mutex) {
                return m.size();
            }
        }

        @Override
        public boolean isEmpty() {
            synchronized (mutex) {
                return m.isEmpty();
            }
        }

        @Override
        public boolean containsKey(int key) {
            synchronized (mutex) {
                return m.containsKey(key);
            }
        }

        @Override
        public boolean containsValue(V value) {
            synchronized (mutex) {
                return m.containsValue(value);
            }
        }

        @Override
        public V get(int key) {
            synchronized (mutex) {
                return m.get(key);
            }
        }

        @Override
        public V put(int key, V value) {
            synchronized (mutex) {
                return m.put(key, value);
            }
        }

        @Override
        public V remove(int key) {
            synchronized (mutex) {
                return m.remove(key);
            }
        }

        @Override
        public void clear() {
            synchronized (mutex) {
                m.clear();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            synchronized (mutex) {
                return m.equals(o);
            }
        }

        @Override
        public int hashCode() {
            synchronized (mutex) {
                return m.hashCode();
            }
        }

        @Override
        public String toString() {
            synchronized (mutex) {
                return m.toString();
            }
        }

        /**
         * Locks while default serialization writes the backing map, so concurrent calls through
         * the wrapper cannot change it mid-write.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            synchronized (mutex) {
                s.defaultWriteObject();
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            synchronized (this) {
                s.defaultReadObject();
            }
        }

        @Override
        public Iterator<IntObjMapEntry<V>> iterator() {
            // Not locked; hold mutex across the whole loop.
            return m.iterator();
        }
    }

    /*
     * 
     * IntSet Synchronizer
     * 
     */

    /**
     * Returns a synchronized (thread-safe) IntSet backed by the specified IntSet.
     * In order to guarantee serial access, it is critical that <b>all</b> access to the backing
     * IntSet is accomplished through the returned IntSet.
     * The iterator of the returned set is not synchronized, so the user has to synchronize
     * manually on the returned IntSet when iterating over it.
     *
     * @param s the PrimitiveIntSet to be "wrapped" in a synchronized IntSet.
     * @return a synchronized view of the specified IntSet.
     */
    public static SynchronizedIntHashSet synchronizedPrimitiveIntSet(PrimitiveIntSet s) {
        return new SynchronizedIntHashSet(s);
    }

    /**
     * Returns a synchronized (thread-safe) IntSet backed by the specified IntSet.
     * In order to guarantee serial access, it is critical that <b>all</b> access to the backing
     * IntSet is accomplished through the returned IntSet.
     * The iterator of the returned set is not synchronized, so the user has to synchronize
     * manually on the mutex when iterating over it.
     *
     * @param s the PrimitiveIntSet to be "wrapped" in a synchronized IntSet.
     * @param mutex the object on which to synchronize
     * @return a synchronized view of the specified IntSet.
     */
    public static SynchronizedIntHashSet synchronizedPrimitiveIntSet(PrimitiveIntSet s, Object mutex) {
        return new SynchronizedIntHashSet(s, mutex);
    }

    /**
     * @serial include
     */
    private static class SynchronizedIntHashSet implements PrimitiveIntSet, Serializable {
        /**
         * Keep fixed for compatibility with sets that were already serialized.
         */
        private static final long serialVersionUID = 1978198472659022715L;

        private final PrimitiveIntSet s;     // Backing PrimitiveIntSet
        final Object mutex;        // Object on which to synchronize

        SynchronizedIntHashSet(PrimitiveIntSet s) {
            if (s == null)
                throw new NullPointerException();
            this.s = s;
            // The default lock is the wrapper itself.
            mutex = this;
        }

        SynchronizedIntHashSet(PrimitiveIntSet s, Object mutex) {
            if (s == null)
                throw new NullPointerException();
            this.s = s;
            // mutex may be shared with other views; it is not checked for null.
            this.mutex = mutex;
        }

        @Override
        public int size() {
            synchronized (mutex) {
                return s.size();
            }
        }

        @Override
        public boolean isEmpty() {
            synchronized (mutex) {
                return s.isEmpty();
            }
        }

        @Override
        public boolean contains(int val) {
            synchronized (mutex) {
                return s.contains(val);
            }
        }

        @Override
        public boolean add(int val) {
            synchronized (mutex) {
                return s.add(val);
            }
        }

        @Override
        public boolean remove(int val) {
            synchronized (mutex) {
                return s.remove(val);
            }
        }

        @Override
        public void clear() {
            synchronized (mutex) {
                s.clear();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            synchronized (mutex) {
                return s.equals(o);
            }
        }

        @Override
        public int hashCode() {
            synchronized (mutex) {
                return s.hashCode();
            }
        }

        @Override
        public String toString() {
            synchronized (mutex) {
                return s.toString();
            }
        }

        /**
         * Here s is the stream parameter, which shadows the backing-set field s. The field is
         * still written by defaultWriteObject.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            synchronized (mutex) {
                s.defaultWriteObject();
            }
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            synchronized (this) {
                s.defaultReadObject();
            }
        }

        @Override
        public Iterator<IntSetEntry> iterator() {
            // The iterator is not locked; callers must hold mutex for the whole traversal.
            return s.iterator();
        }
    }
}
