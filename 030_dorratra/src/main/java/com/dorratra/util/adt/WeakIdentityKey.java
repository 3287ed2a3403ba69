package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * This implementation of IIdentityKey holds its referent weakly. The identity hash code is taken
 * when the key is made, so a key whose referent has been collected still finds its own entry.
 */
public class WeakIdentityKey<T> extends WeakReference<T> implements IIdentityKey<T> {

	private final int fHashCode;

	public WeakIdentityKey(T referent) {
		super(referent);
		fHashCode = System.identityHashCode(referent);
	}

	/**
	 * The key is put on queue once its referent has been collected.
	 */
	public WeakIdentityKey(T referent, ReferenceQueue<? super T> queue) {
		super(referent, queue);
		fHashCode = System.identityHashCode(referent);
	}

	/**
	 * A key equals itself; otherwise both referents must be present and the same instance.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof IIdentityKey))
			return false;
		T ref = get();
		return ref != null && ref == ((IIdentityKey<?>) o).get();
	}

	public int hashCode() {
		return fHashCode;
	}
}
