package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * This implementation of IReferenceKey holds its referent weakly. The hash code is taken when the
 * key is made, so a key whose referent has been collected still finds its own entry.
 */
public class WeakReferenceKey<T> extends WeakReference<T> implements IReferenceKey<T> {

	private final int fHashCode;

	public WeakReferenceKey(T referent) {
		super(referent);
		fHashCode = referent == null ? 0 : referent.hashCode();
	}

	/**
	 * The key is put on queue once its referent has been collected.
	 */
	public WeakReferenceKey(T referent, ReferenceQueue<? super T> queue) {
		super(referent, queue);
		fHashCode = referent == null ? 0 : referent.hashCode();
	}

	/**
	 * A key equals itself; otherwise both referents must be present and equal.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof IReferenceKey))
			return false;
		Object k = ((IReferenceKey<?>) o).get();
		if (k == null)
			return false;
		T ref = get();
		return ref == null ? false : ref.equals(k);
	}

	public int hashCode() {
		return fHashCode;
	}
}
