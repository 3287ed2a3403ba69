/*
 * A generic blame-point vertex whose identity is its label alone, used for equality, hashing and
 * printing. Externalization appends the label after the superclass state.
 */
package com.dorratra.introscope.appmap.common.graph;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *  A DefaultBlamePointVertex is a generic blame point identified only by its label.
 */
public class DefaultBlamePointVertex extends ABlamePointVertex
{
	private String fLabel;

	/**
	 *  Constructor used for Externalizable interface
	 */
	public DefaultBlamePointVertex()
	{
	}

	/**
	 *  Constructor
	 */
	public DefaultBlamePointVertex(String label)
	{
		fLabel = label;
	}

	//-------------------------------------------------------------------------
	//  Getters
	//-------------------------------------------------------------------------
	public String getLabel()
	{
		return fLabel;
	}

	//-------------------------------------------------------------------------
	//  Overrides for Object methods
	//-------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		int retValue = 17;
		long id = 0;

		if (fLabel != null)
		{
			id = fLabel.hashCode();
		}

		// The label hash widens to long before folding, so a null label gives 17 * 37 = 629, and a
		// label hashing to 5 gives 629 + 5 = 634.
		retValue = (retValue * 37) + (int)(id ^ (id >>> 32));
		return retValue;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retValue = false;

		if (this == obj)
		{
			retValue = true;
		}
		else if (obj instanceof DefaultBlamePointVertex)
		{
			DefaultBlamePointVertex otherObj = (DefaultBlamePointVertex)obj;

			if (fLabel.equals(otherObj.fLabel))
			{
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder("Class:  DefaultBlamePointVertex");
		strBldr.append("\n\tLabel:         [").append(fLabel).append("]")
			;
		return strBldr.toString();
	}

	//-------------------------------------------------------------------------
	//  Implementation of Externalizable interface
	//-------------------------------------------------------------------------

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		// The label is read after the superclass state, the same order writeExternal uses.
		super.readExternal(in);
		fLabel = (String)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeObject(fLabel);
	}
}
