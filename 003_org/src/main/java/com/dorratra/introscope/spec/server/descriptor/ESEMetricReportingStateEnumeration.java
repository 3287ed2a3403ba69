/*
 * Defines five metric reporting states as shared singleton constants, each built from an integer
 * ID through the superclass constructor. toString turns the ID back into a display name.
 * readResolve makes deserialization yield the same constants, so callers can compare states with
 * == instead of equals. Instances can only carry one of the five IDs, except ones made by the
 * public no-argument constructor, which is meant only for externalization.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.wilyassert.Assertion;

import java.io.ObjectStreamException;

/**
 * MetricReportingState is the reporting state of a metric
 * 
 */
public final class ESEMetricReportingStateEnumeration extends
		AESEReportingStateEnumeration implements IIsengardReadResolve
{
	private static final long serialVersionUID = -35718648639904282L;

	/**
	 * These IDs are the keys that both toString and getInstanceFromID switch on. They lie in the
	 * range 10 to 14, apart from the resource states' 20 and 21, so an ID alone tells the two
	 * enumerations apart.
	 */
	private static final int kDoesNotExistStateID = 10;
	private static final int kHasExistedStateID = 11;
	private static final int kCurrentlyExistsStateID = 12;
	private static final int kHasDataStateID = 13;
	private static final int kGoingAwayStateID = 14;
	
	private static final String kDoesNotExistStateName = "DoesNotExist";
	private static final String kHasExistedStateName = "HasExisted";
	private static final String kCurrentlyExistsStateName = "CurrentlyExists";
	private static final String kHasDataStateName = "HasData";
	private static final String kGoingAwayStateName = "GoingAway";

	/**
	 * Each constant is the single instance for its ID; readResolve maps incoming objects back onto
	 * these fields.
	 */
	public static final ESEMetricReportingStateEnumeration kDoesNotExistState =
		new ESEMetricReportingStateEnumeration(kDoesNotExistStateID);
	public static final ESEMetricReportingStateEnumeration kHasExistedState =
		new ESEMetricReportingStateEnumeration(kHasExistedStateID);
	public static final ESEMetricReportingStateEnumeration kCurrentlyExistsState =
		new ESEMetricReportingStateEnumeration(kCurrentlyExistsStateID);
	public static final ESEMetricReportingStateEnumeration kHasDataState =
		new ESEMetricReportingStateEnumeration(kHasDataStateID);
	public static final ESEMetricReportingStateEnumeration kGoingAwayState =
		new ESEMetricReportingStateEnumeration(kGoingAwayStateID);

	/**
	 * Private, so no code outside this class can make a new state with a real ID.
	 */
	private ESEMetricReportingStateEnumeration(int ID)
	{
		super(ID);
	}

	public ESEMetricReportingStateEnumeration()
	{
		// only used for externalization, doesn't do anything
	}

	public String toString()
	{
		// For example, ID 12 gives "CurrentlyExists". Any ID outside 10 to 14 falls to the default
		// case and gives null.
		switch (getID())
		{
			case kDoesNotExistStateID :
				return kDoesNotExistStateName;
			case kHasExistedStateID :
				return kHasExistedStateName;
			case kCurrentlyExistsStateID :
				return kCurrentlyExistsStateName;
			case kHasDataStateID :
				return kHasDataStateName;
			case kGoingAwayStateID :
				return kGoingAwayStateName;
			default :
				return null;
		}
	}

	private static ESEMetricReportingStateEnumeration getInstanceFromID(int ID)
	{
		switch (ID)
		{
			case kDoesNotExistStateID :
				return kDoesNotExistState;
			case kHasExistedStateID :
				return kHasExistedState;
			case kCurrentlyExistsStateID :
				return kCurrentlyExistsState;
			case kHasDataStateID :
				return kHasDataState;
			case kGoingAwayStateID :
				return kGoingAwayState;
			// An unknown ID fails the assertion, then returns null, so readResolve would hand back
			// null in place of the object.
			default :
				Assertion.wilyAssert(false);
				return null;
		}
	}

	/**
	 * Called after readExternal restores the ID, this replaces the new copy with the matching
	 * constant.
	 */
	public Object readResolve() throws ObjectStreamException
	{
		return getInstanceFromID(getID());
	}
}
