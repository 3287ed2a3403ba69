package com.dorratra.introscope.versionable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This instruments any serializable object by adding a version ID to it.  The
 * VersionableObject also provides convenience methods for comparison and bumping
 * of the version number.
 */
public class VersionableObject implements Externalizable, Cloneable
{
	//	 -----------------------------------------------------------------------
	//	 Instance Data Members
	//	 -----------------------------------------------------------------------
	
	volatile int	fVersion		= 0;

	//	 -----------------------------------------------------------------------
	//	 Constructors
	//	 -----------------------------------------------------------------------
	
	/**
	 * Constructor for VersionableObject.
	 */
	public VersionableObject()
	{
		super();
	}

	/**
	 * Copy constructor
	 */
	public VersionableObject (VersionableObject v)
	{
		super ();
		// Only the version is copied.
		fVersion = v.fVersion;
	}

	//	 ---------------------------------------------------------------------
	//	 Serializable Support
	//	 ---------------------------------------------------------------------

	/**
	 * Support for Externalizable.readExternal
	 */
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// Reads exactly one int, mirroring writeExternal. Subclasses that add fields must write
		// and read them in the same order, after the version.
		fVersion = in.readInt();
	}

	/**
	 * Support for Externalizable.writeExternal
	 */
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeInt(fVersion);
	}
	/** Returns the major version of the object.
	 * @return the major version of the object.
	 */
	public int getVersion()
	{
		return fVersion;
	}

	/** Increment the (major) revision number of this object.
	 */
	public void incrVersion()
	{
		fVersion++;
	}

	/** Sets the revision version to the given value.
	 * This should only be done with one of the pre-defined version values in order to
	 * maintain backward compatibility.
	 * @param v the new version number.
	 */
	public void setVersion(int v)
	{
		// No range check is made, so any int is accepted, including negatives.
		fVersion = v;
	}

	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object o)
	{
		// Check that this is a VersionableObject.
		if (o == null)
		{
			return false;
		}
		if (! (o instanceof VersionableObject))
		{
			return false;
		}
		VersionableObject v = (VersionableObject) o;
		// Equality depends only on the version. Any two VersionableObjects with the same version
		// are equal, even across different subclasses.
		if (v.fVersion == fVersion)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks for equality with another VersionableObject, but does not check any
	 * of the extended metadata.
	 */
	public boolean versionsEqual(VersionableObject v)
	{
		// Unlike equals, this requires v to be non-null; a null argument throws
		// NullPointerException.
		if (v.fVersion == fVersion)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
