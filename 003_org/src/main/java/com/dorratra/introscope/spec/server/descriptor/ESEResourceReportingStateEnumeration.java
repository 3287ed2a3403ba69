/*
 * Defines the two resource reporting states, DoesNotExist and Exists, as singleton constants keyed
 * by IDs 20 and 21. toString turns the ID into a name. readResolve replaces a deserialized
 * instance with the matching constant, which keeps == comparisons against kDoesNotExistState
 * valid.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.wilyassert.Assertion;

import java.io.ObjectStreamException;

/**
 * ResourceReportingState is the reporting state of a resource supplied by an agent
 * 
 * 
 */
public class ESEResourceReportingStateEnumeration
	extends AESEReportingStateEnumeration implements IIsengardReadResolve
{
	private static final long serialVersionUID = 2639501589457162000L;

	/**
	 * Set at 20 and 21, apart from the metric states' 10 to 14, so IDs from the two enumerations
	 * never clash.
	 */
	private static final int kDoesNotExistStateID = 20;
	private static final int kExistsStateID = 21;

	private static final String kDoesNotExistStateName = "DoesNotExist";
	private static final String kExistsStateName = "Exists";

	public static final ESEResourceReportingStateEnumeration kDoesNotExistState = new ESEResourceReportingStateEnumeration(kDoesNotExistStateID);
	public static final ESEResourceReportingStateEnumeration kExistsState = new ESEResourceReportingStateEnumeration(kExistsStateID);

	private ESEResourceReportingStateEnumeration(int ID)
	{
		super(ID);
	}

	public ESEResourceReportingStateEnumeration()
	{
		// only used for externalization, doesn't do anything
	}

	public String toString()
	{
		switch (this.getID())
		{
			case kDoesNotExistStateID:
				return kDoesNotExistStateName;
			case kExistsStateID:
				return kExistsStateName;
			default:
				return null;
		}
	}

	/**
	 * Any ID other than 20 or 21 fails the assertion and returns null.
	 */
	private static ESEResourceReportingStateEnumeration getInstanceFromID(int ID)
	{
		switch (ID)
		{
			case kDoesNotExistStateID:
				return kDoesNotExistState;
			case kExistsStateID:
				return kExistsState;
			default:
				Assertion.wilyAssert(false);
				return null;
		}
	}

	/**
	 * Runs after the ID is read back, so the result is one of the two shared constants, or null
	 * for an unknown ID.
	 */
	public Object readResolve() throws ObjectStreamException
	{
		return getInstanceFromID(this.getID());
	}
}
