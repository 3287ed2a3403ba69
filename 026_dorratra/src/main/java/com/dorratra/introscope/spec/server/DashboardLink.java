/*
 * Identifies a link as a dashboard ID plus an optional process lens. Equality and hashing use both
 * values, and a null lens is its own case. Serialization writes and reads the two objects in one
 * fixed order.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.server.id.ESEDashboardID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DashboardLink implements Externalizable
{
	private static final long serialVersionUID = -8742204085191720107L;
	
	
	
	/** @serial */
	private ESEDashboardID fDashboardID;
	/** @serial */
	private AgentNameSpecifierIgnoringDomain fProcessLens;
	
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof DashboardLink)) {
			return false;
		}
		final DashboardLink castOther = (DashboardLink)other;
		// The dashboard ID is dereferenced without a null check, so it must be non-null on this
		// side. A null lens equals only another null lens.
		if(fDashboardID.equals(castOther.fDashboardID) &&
				(fProcessLens == null ? castOther.fProcessLens == null : fProcessLens.equals(castOther.fProcessLens)))
			return true;
		return false;
	}
	
	
	
	@Override
	public int hashCode() {
		// The lens hash is XORed in only when a lens is present. Links with equal IDs and null
		// lenses therefore hash alike, which matches equals.
		int id = fDashboardID.hashCode();
		if (fProcessLens != null)
			id = id ^ fProcessLens.hashCode();
		return id;
	}
	
	
	public DashboardLink (ESEDashboardID dashboardID, AgentNameSpecifierIgnoringDomain lens)
	{
		fDashboardID = dashboardID;
		fProcessLens = lens;
	}
	
	/** Required for externalizable. DO NOT USE. */
	public DashboardLink()
	{
		
	}
	
	public ESEDashboardID getDashboardID()
	{
		return fDashboardID;
	}
	
	public AgentNameSpecifierIgnoringDomain getProcessLens()
	{
		return fProcessLens;
	}

	/**
	 * @see Externalizable#readExternal(ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The order (ID, then lens) must mirror writeExternal, or the casts fail or the fields
		// swap.
		fDashboardID = (ESEDashboardID)in.readObject();
		fProcessLens = (AgentNameSpecifierIgnoringDomain)in.readObject();
	}

	/**
	 * @see Externalizable#writeExternal(ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fDashboardID);
		out.writeObject(fProcessLens);
	}
}
