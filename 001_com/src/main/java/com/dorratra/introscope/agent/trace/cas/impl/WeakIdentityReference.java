/*
 * Wraps an object weakly and hashes it by identity, so it can key identity-based maps.
 */
package com.dorratra.introscope.agent.trace.cas.impl;

import java.lang.ref.WeakReference;

public class WeakIdentityReference extends WeakReference
{
private int fHash = 0;
   
	public WeakIdentityReference(Object referent)
	{
		super(referent);
		fHash = System.identityHashCode(referent);
	}

	public boolean equals(Object o)
	{
		if(!(o instanceof WeakReference)) return false;
		Object k =((WeakReference) o).get();
		// Once the other referent is cleared, only the stored identity hash can still match.
		if ( k==null)
		{
			if (o.hashCode() == fHash)
				return true;
			return false;
		}   
		if (get() == k ) 
			return true;
		return false;
	}
	
	public int hashCode()
	{
		return fHash;
	}
}
