package com.dorratra.util.adt;

/**
 * This implementation of IReferenceKey uses a hard reference to the referent
 * passed in the constructor.
 */
public class SimpleReferenceKey<T extends Object> implements IReferenceKey<T> {

	public SimpleReferenceKey(T referent) {
		ref = referent;
	}

	public T get() {
		return ref;
	}

	public boolean equals(Object o) {
		if (!(o instanceof IReferenceKey))
			return false;
		T k = ((IReferenceKey<T>) o).get();
		// A null referent never equals anything, not even itself, although hashCode gives 0 for
		// it.
		if (k == null)
			return false;
		return ref == null ? false : ref.equals(k);
	}

	public int hashCode() {
		return ref == null ? 0 : ref.hashCode();
	}

	private final T ref;
}
