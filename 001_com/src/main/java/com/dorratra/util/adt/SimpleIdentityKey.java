package com.dorratra.util.adt;

/**
 * An implementation of IIdentityKey holding a hard reference to its referent.
 */
public class SimpleIdentityKey<T>
  implements IIdentityKey<T>
{
  /**
   * Constructor using referent.
   */
  public SimpleIdentityKey (T referent)
  {
    fReferent = referent;
  }

  /**
   * Get the referent.
   * @return the object held by this key, possibly null.
   */
  public final T get ()
  {
    return fReferent;
  }

  /**
   * Equals operation.
   * Compares the referent of this key with the referent of the other key
   * using identity.
   * @param o Object to check for equality. Only other IIdentityKeys can
   *          return a successful result.
   * @return true if both keys hold the same referent instance.
   */
  public final boolean equals (Object o)
  {
    // Any IIdentityKey implementation can match, not only this class.
    if (o == null || !(o instanceof IIdentityKey))
      return false;
    
    T k = ((IIdentityKey<T>) o).get();
    // Comparison is by reference, so two keys both holding null are equal.
    if(fReferent == k) {
    	return true;
    }
    else {
    	return false;
    }
  }

  /**
   * Get the identity hash code of the referent.
   * @return identity hash code of the referent.
   */
  public final int hashCode ()
  {
    // System.identityHashCode(null) is 0, which keeps null keys consistent with equals.
    return System.identityHashCode(fReferent);
  }
  
  /**
   * Changing the referent changes equals and hashCode, so a key must not be changed while it is
   * stored in a hashed collection.
   */
  public void set(T referent) {
	  this.fReferent = referent;
  }
  
  private volatile T fReferent;
}
