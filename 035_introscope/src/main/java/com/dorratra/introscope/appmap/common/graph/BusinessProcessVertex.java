/*
 * Represents a business process in the map as an external vertex that keeps the owner it was
 * created with. Equality needs both owners present with equal names, plus superclass equality.
 * hashCode mixes the owner name's hash into the superclass hash, and externalized state adds the
 * owner after the superclass state.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmOwner;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BusinessProcessVertex extends ExternalVertex
{
    private IApmOwner fOwner;

    /**
     *  Constructor used for Externalizable interface
     */
    public BusinessProcessVertex()
    {
    }

    /**
     *  Constructor
     */
    public BusinessProcessVertex(String label, IApmOwner owner)
    {
        super( label );
        fOwner = owner;
    }

    public IApmOwner getOwner()
    {
        return fOwner;
    }

    //-------------------------------------------------------------------------
    //  Overrides for Object methods
    //-------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        int retValue = super.hashCode();
        long ownerId = 0;


        if (fOwner != null)
        {
            // The int hash widens to a long with sign extension, so the fold below returns h for h
            // >= 0 and ~h for a negative h; for example, -1 becomes 0.
            ownerId = fOwner.getName().hashCode();
        }

        // With no owner, ownerId stays 0 and the result is the superclass hash times 37.
        retValue = (retValue * 37) + (int)(ownerId ^ (ownerId >>> 32));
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
        else if (obj instanceof BusinessProcessVertex)
        {
            BusinessProcessVertex otherObj = (BusinessProcessVertex)obj;

            // A vertex with a null owner equals only itself, even if another vertex has the same
            // label and also a null owner.
            if ((fOwner != null) && (otherObj.fOwner != null) && (fOwner.getName().equals(otherObj.fOwner.getName())) && (super.equals(otherObj)) )
            {
                retValue = true;
            }
        }
        return retValue;
    }

    @Override
    public String toString()
    {
        StringBuilder strBldr = new StringBuilder("Class:  BusinessProcessVertex");
        // Only the label is printed; the owner is left out.
        strBldr.append("\n\tLabel:         [").append(getLabel()).append("]")
                ;
        return strBldr.toString();
    }

    //-------------------------------------------------------------------------
    //  Implementation of Externalizable interface
    //-------------------------------------------------------------------------

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The owner must be read after the superclass state to match the order in writeExternal.
        super.readExternal(in);
        fOwner = (IApmOwner)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeObject(fOwner);
    }
}
