/*
 * Represents one business transaction, identified by a "process|transaction" path and the owner it
 * was created with. The constructor derives two metric-path specs from the path, one under "By
 * Business Service" and one under "Business Segment", each written as a pattern. Equality and
 * hashCode combine owner name, path and superclass state, and externalization writes the path,
 * both metric paths and the owner after the superclass state.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.appmap.impl.AMetricPath;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *  A BusinessTransactionVertex represents information mapping to a business transaction metric path in the Application Visual Topography Map.
 */
public class BusinessTransactionVertex extends ExternalVertex
{
    private String fPath;
    private IMetricPath fAggregatedMetricPath;
    private IMetricPath fMetricPath;
    private IApmOwner fOwner;

    /**
     *  Constructor used for Externalizable interface
     */
    public BusinessTransactionVertex()
    {
    }

    /**
     *  Constructor
     */
    public BusinessTransactionVertex(String label, String path, IApmOwner owner)
    {
        super( label );
        fPath = path;
        fOwner = owner;

        // Each pipe becomes an escaped pipe so it matches literally, so path "A|B" gives specs "By
        // Business Service\|A\|B(.*)" and "Business Segment\|A\|B(.*)", whose trailing group
        // matches any remainder; path must be non-null or replaceAll throws.
        String regexPath = path.replaceAll("\\|", "\\\\|");
        String aggregatedMetricPathSpec = "By Business Service\\|" + regexPath + "(.*)";
        fAggregatedMetricPath = new AMetricPath( aggregatedMetricPathSpec );
        String metricPathSpec = "Business Segment\\|" + regexPath + "(.*)";
        fMetricPath = new AMetricPath(metricPathSpec);
    }

    public String getPath()
    {
        return fPath;
    }

    public IApmOwner getOwner()
    {
        return fOwner;
    }

    public IMetricPath getAggregatedMetricPath()
    {
        return fAggregatedMetricPath;
    }

    public IMetricPath getMetricPath()
    {
        return fMetricPath;
    }

    //-------------------------------------------------------------------------
    //  Overrides for Object methods
    //-------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        int retValue = super.hashCode();
        long ownerId = 0;
        long pathId = 0;

        if (fOwner != null)
        {
            ownerId = fOwner.getName().hashCode();
        }

        if (fPath != null)
        {
            pathId = fPath.hashCode();
        }

        // Owner and path hashes are folded the same way and added, so a null owner or a null path
        // each adds 0.
        retValue = (retValue * 37) + (int)(ownerId ^ (ownerId >>> 32)) + (int)(pathId ^ (pathId >>> 32));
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
        else if (obj instanceof BusinessTransactionVertex)
        {
            BusinessTransactionVertex otherObj = (BusinessTransactionVertex)obj;

            // Owner and path must both be non-null and equal on both sides, so two vertices
            // missing either field are equal only when they are the same instance.
            if ((fOwner != null) && (otherObj.fOwner != null) && (fOwner.getName().equals(otherObj.fOwner.getName()))
                    && (fPath != null) && (otherObj.fPath != null) && (fPath.equals(otherObj.fPath))
                    && (super.equals(otherObj))   )
            {
                retValue = true;
            }
        }
        return retValue;
    }

    @Override
    public String toString()
    {
        StringBuilder strBldr = new StringBuilder("Class:  BusinessTransactionVertex");
        strBldr.append("\n\tLabel:         [").append(getLabel()).append("]")
                ;
        return strBldr.toString();
    }

    //-------------------------------------------------------------------------
    //  Implementation of Externalizable interface
    //-------------------------------------------------------------------------

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        // The metric paths are restored from the stream rather than rebuilt from fPath, so they
        // come back as written.
        fPath = (String)in.readObject();
        fAggregatedMetricPath = (IMetricPath)in.readObject();
        fMetricPath = (IMetricPath)in.readObject();
        fOwner = (IApmOwner)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeObject(fPath);
        out.writeObject(fAggregatedMetricPath);
        out.writeObject(fMetricPath);
        out.writeObject(fOwner);
    }

}
