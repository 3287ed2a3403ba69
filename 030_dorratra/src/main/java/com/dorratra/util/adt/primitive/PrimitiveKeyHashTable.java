package com.dorratra.util.adt.primitive;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash table whose keys are primitives held as ints and whose values are objects, so no key is
 * boxed. The table is an array of buckets whose length is a power of two; each bucket is a chain
 * of entries made by {@link #newEntry}.
 * <p>
 * This implementation is <strong>not synchronized</strong>; see {@link Synchronizer}.
 *
 * @param <V> the type of the values
 * @param <E> the type of the entries the iterator returns
 */
abstract class PrimitiveKeyHashTable<V, E extends PrimitiveKeyEntry<V>> implements Serializable {

	private static final long serialVersionUID = -2379150357102386417L;

	final static int DEFAULT_INITIAL_CAPACITY = 16;
	private final static int MAXIMUM_CAPACITY = 1 << 30;
	final static float DEFAULT_LOAD_FACTOR = 0.75f;

	private transient PrimitiveKeyEntry<V>[] table;
	private transient int size;
	/**
	 * The next size at which the table is doubled (capacity * load factor).
	 */
	private int threshold;
	private final float loadFactor;

	/**
	 * @throws IllegalArgumentException if the initial capacity is negative or the load factor is
	 *         not positive
	 */
	@SuppressWarnings("unchecked")
	PrimitiveKeyHashTable(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		if (initialCapacity > MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;
		if (loadFactor <= 0 || Float.isNaN(loadFactor))
			throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
		int capacity = 1;
		while (capacity < initialCapacity)
			capacity <<= 1;
		this.loadFactor = loadFactor;
		threshold = (int)(capacity * loadFactor);
		table = new PrimitiveKeyEntry[capacity];
	}

	/**
	 * Makes the entry of the subclass's type for a key.
	 */
	abstract E newEntry(int key, V value, PrimitiveKeyEntry<V> next);

	/**
	 * Spreads the high bits of the key into the low bits that pick the bucket.
	 */
	private static int indexFor(int key, int length) {
		return (key ^ (key >>> 16)) & (length - 1);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public boolean containsValue(V value) {
		for (PrimitiveKeyEntry<V> bucket : table) {
			for (PrimitiveKeyEntry<V> e = bucket; e != null; e = e.next) {
				if (value == e.value || (value != null && value.equals(e.value)))
					return true;
			}
		}
		return false;
	}

	public void clear() {
		for (int i = 0; i < table.length; i++)
			table[i] = null;
		size = 0;
	}

	private PrimitiveKeyEntry<V> getEntry(int key) {
		for (PrimitiveKeyEntry<V> e = table[indexFor(key, table.length)]; e != null; e = e.next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	boolean containsKeyInt(int key) {
		return getEntry(key) != null;
	}

	/**
	 * @return the value for key, or null when there is none
	 */
	V getValue(int key) {
		PrimitiveKeyEntry<V> e = getEntry(key);
		return e == null ? null : e.value;
	}

	/**
	 * Adds or replaces the value for key.
	 * @return the previous value, or null when there was none
	 */
	V putValue(int key, V value) {
		PrimitiveKeyEntry<V> e = getEntry(key);
		if (e != null) {
			V oldValue = e.value;
			e.value = value;
			return oldValue;
		}
		int i = indexFor(key, table.length);
		table[i] = newEntry(key, value, table[i]);
		if (size++ >= threshold)
			resize(2 * table.length);
		return null;
	}

	/**
	 * @return the removed value, or null when key had none
	 */
	V removeKey(int key) {
		int i = indexFor(key, table.length);
		PrimitiveKeyEntry<V> prev = null;
		for (PrimitiveKeyEntry<V> e = table[i]; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null)
					table[i] = e.next;
				else
					prev.next = e.next;
				size--;
				return e.value;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void resize(int newCapacity) {
		PrimitiveKeyEntry<V>[] oldTable = table;
		if (oldTable.length == MAXIMUM_CAPACITY) {
			threshold = Integer.MAX_VALUE;
			return;
		}
		PrimitiveKeyEntry<V>[] newTable = new PrimitiveKeyEntry[newCapacity];
		for (int j = 0; j < oldTable.length; j++) {
			PrimitiveKeyEntry<V> e = oldTable[j];
			while (e != null) {
				PrimitiveKeyEntry<V> next = e.next;
				int i = indexFor(e.key, newCapacity);
				e.next = newTable[i];
				newTable[i] = e;
				e = next;
			}
		}
		table = newTable;
		threshold = (int)(newCapacity * loadFactor);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("{");
		for (Iterator<E> i = entryIterator(); i.hasNext();) {
			buf.append(i.next());
			if (i.hasNext())
				buf.append(", ");
		}
		return buf.append('}').toString();
	}

	/**
	 * Writes the bucket count, the size and then each key and value.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		s.writeInt(table.length);
		s.writeInt(size);
		for (PrimitiveKeyEntry<V> bucket : table) {
			for (PrimitiveKeyEntry<V> e = bucket; e != null; e = e.next) {
				s.writeInt(e.key);
				s.writeObject(e.value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		table = new PrimitiveKeyEntry[s.readInt()];
		int count = s.readInt();
		size = 0;
		for (int i = 0; i < count; i++) {
			int key = s.readInt();
			V value = (V) s.readObject();
			int index = indexFor(key, table.length);
			table[index] = newEntry(key, value, table[index]);
			size++;
		}
	}

	/**
	 * Walks the buckets in order; remove() drops the entry last returned by next().
	 */
	Iterator<E> entryIterator() {
		return new Iterator<E>() {
			private int index = 0;
			private PrimitiveKeyEntry<V> next = advance(null);
			private PrimitiveKeyEntry<V> current;

			private PrimitiveKeyEntry<V> advance(PrimitiveKeyEntry<V> from) {
				PrimitiveKeyEntry<V> e = from;
				while (e == null && index < table.length)
					e = table[index++];
				return e;
			}

			public boolean hasNext() {
				return next != null;
			}

			@SuppressWarnings("unchecked")
			public E next() {
				if (next == null)
					throw new NoSuchElementException("No more entries");
				current = next;
				next = advance(next.next);
				return (E) current;
			}

			public void remove() {
				if (current == null)
					throw new IllegalStateException();
				removeKey(current.key);
				current = null;
			}
		};
	}
}
