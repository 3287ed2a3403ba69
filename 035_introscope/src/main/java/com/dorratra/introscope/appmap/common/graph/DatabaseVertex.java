/*
 * Represents a database backend as a blame-point vertex identified only by its label. It starts
 * out orphaned and stops being one when notifyHeadOwnerEdgeAdded reports an edge whose tail
 * belongs to an ApplicationVertex. The label and the orphan flag are externalized, while the
 * database URL is held only in memory.
 */
package com.dorratra.introscope.appmap.common.graph;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *  A DatabaseVertex represents a database backend blame point.
 */
public class DatabaseVertex extends ABlamePointVertex implements IBackendVertex
{
	private String fLabel;
	/**
	 * Set only through setDbUrl; it plays no part in equality, hashCode or the externalized state.
	 */
	private String fDbUrl;
	/**
	 * Starts true and is only ever switched to false in this class.
	 */
	private boolean fOrphan = true;

	/**
	 *  Constructor used for Externalizable interface
	 */
	public DatabaseVertex()
	{
	}

	/**
	 *  Constructor
	 */
	public DatabaseVertex(String label)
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

	public String getDbUrl()
	{
		return fDbUrl;
	}

	//-------------------------------------------------------------------------
	//  Setters
	//-------------------------------------------------------------------------

	public void setDbUrl(String databaseConnection)
	{
		this.fDbUrl = databaseConnection;
	}


	//-------------------------------------------------------------------------
	//  Utility methods
	//-------------------------------------------------------------------------


	protected void notifyHeadOwnerEdgeAdded(LogicalVertex vertex, LogicalEdge edge)
	{
		// The superclass handling runs before the orphan check.
		super.notifyHeadOwnerEdgeAdded(vertex, edge);

		// A database called by an application is no longer an orphan
		ABlamePointVertex tailVertex = edge.getTailVertex().getOwningBlamePointVertex();
		// A tail owned by any other kind of blame point, such as another database, leaves the flag
		// unchanged.
		if (tailVertex instanceof ApplicationVertex)
		{
			fOrphan = false;
		}
	}


    @Override
	public boolean isOrphan()
	{
		return fOrphan;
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

		// The int hash is folded as a long; a null label gives 17 * 37 = 629.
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
		else if (obj instanceof DatabaseVertex)
		{
			DatabaseVertex otherObj = (DatabaseVertex)obj;

			// Only the label is compared, so two databases with different URLs or orphan states
			// are equal if their labels match.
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
		StringBuilder strBldr = new StringBuilder("Class:  DatabaseVertex");
		strBldr.append("\n\tLabel:         [").append(fLabel).append("]")
			;
		return strBldr.toString();
	}

	//-------------------------------------------------------------------------
	//  Implementation of Externalizable interface
	//-------------------------------------------------------------------------

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		super.readExternal(in);
		fLabel = (String)in.readObject();
		// Order matches writeExternal: superclass state, then label, then the flag as a primitive
		// boolean.
		fOrphan = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeObject(fLabel);
		out.writeBoolean(fOrphan);
	}
}
