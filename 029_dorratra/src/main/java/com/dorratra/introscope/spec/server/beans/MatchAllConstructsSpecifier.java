package com.dorratra.introscope.spec.server.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches every construct the server tracks. It has no state, so any two instances are
 * interchangeable.
 */
public class MatchAllConstructsSpecifier implements IConstructSpecifier, Externalizable
{
	private static final long serialVersionUID = 1L;

	public MatchAllConstructsSpecifier()
	{
	}

	public boolean matchesTrackedConstruct(IConstruct construct)
	{
		return true;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
	}

	public boolean equals(Object obj)
	{
		return obj != null && getClass() == obj.getClass();
	}

	public int hashCode()
	{
		return getClass().getName().hashCode();
	}
}
