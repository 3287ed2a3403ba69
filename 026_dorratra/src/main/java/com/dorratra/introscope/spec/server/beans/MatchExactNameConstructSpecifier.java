/*
 * Matches a construct whose name equals the stored name exactly and case-sensitively. The name
 * travels as modified UTF through writeExternal and readExternal.
 */
package com.dorratra.introscope.spec.server.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class matches the construct based on its name.
 *
 */
public class MatchExactNameConstructSpecifier implements IConstructSpecifier, Externalizable
{
	private static final long	serialVersionUID	= 3088204478584273036L;

	private String fName;

	/**
	 * Use should only be by {@link Externalizable}
	 */
	public MatchExactNameConstructSpecifier()
	{
		super();
	}
	
	public MatchExactNameConstructSpecifier(String name)
	{
		super();
		fName = name;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// writeUTF throws NullPointerException for a null name and UTFDataFormatException when the
		// encoded name exceeds 65535 bytes.
		out.writeUTF(fName);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fName = in.readUTF();
	}

	public boolean matchesTrackedConstruct(IConstruct construct)
	{	
		// Plain String.equals, so "Foo" does not match "foo".
		return fName.equals(construct.getName());
	}
}
