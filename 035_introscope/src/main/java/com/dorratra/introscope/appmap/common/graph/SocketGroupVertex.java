package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.appmap.impl.AMetricPath;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Set;

/**
 * Vertex for a Socket Group node.
 */
public class SocketGroupVertex extends ABlamePointVertex implements IBlamePointVertexGroup {

	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// START Member Variables
	// ---------------------------------------------------------

	/**
	 * Blame Point Vertex label.
	 */
	private String fLabel;
	
	
	/**
	 * Orphan status of a vertex.
	 */
	private boolean fOrphan;

	/** Aggregated metric path most recently built by setAggregatedMetricPath. */
	private IMetricPath fAggregatedMetricPath;

	/**
	 * hashmap to store key as the frontend and their corresponding metricPath.
	 **/
	private HashMap <String,IMetricPath> fPath = new HashMap<String,IMetricPath> ();

    // ---------------------------------------------------------
    // END Member Variables
    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	// default constructor
    public SocketGroupVertex () {
		super ();
		fOrphan = true;
	}

    // Constructor
	public SocketGroupVertex (final String label) {
		super ();
		fLabel = label;
		fOrphan = true;
	}

	/**
	 * Returns the path of the first stored application name that occurs anywhere in path, or null
	 * if none does. HashMap order is unspecified, so if both "App" and "App2" occur, the result
	 * depends on iteration order.
	 */
	public IMetricPath getAggregatedMetricPath(String path)
	{
		Set<String> keys = fPath.keySet();

	    // Using for each loop
	    for(String key : keys)
	    {
	        if(path.contains(key))
	        {
	             return fPath.get(key);
	         }

	     }

		return null;
	}
	
	/**
	 * For application "Shop" and label "G1" the spec is "By Frontend\\|Shop\\|Backend
	 * Calls\\|Socket Groups\\|G1(.*)". Both values are inserted without regex conversion. Calling
	 * again for the same application replaces its entry.
	 */
	public void setAggregatedMetricPath (String application) {

        String aggregatedMetricPathSpec = new StringBuilder("By Frontend\\|")
                                              .append(application)
                                              .append("\\|Backend Calls\\|")
                                              .append("Socket Groups")
                                              .append("\\|").append(fLabel).append ("(.*)").toString();
        fAggregatedMetricPath = new AMetricPath (aggregatedMetricPathSpec);
		fPath.put(application,fAggregatedMetricPath);
	}

    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // START ABlamePointVertex Implementation
    // ---------------------------------------------------------

    /**
     * (non-Javadoc)
     * <p>
     * Implement the required method of <code>ABlamePointVertex</code>.
     *
     * @see com.dorratra.introscope.appmap.common.graph.ABlamePointVertex#getLabel()
     */
    @Override
	public String getLabel () {
        return fLabel;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.appmap.common.graph.ABlamePointVertex#notifyHeadOwnerEdgeAdded(LogicalVertex, LogicalEdge)
     */
    @Override
	protected void notifyHeadOwnerEdgeAdded(final LogicalVertex vertex, final LogicalEdge edge) {
        super.notifyHeadOwnerEdgeAdded (vertex, edge);
        final ABlamePointVertex tailVertex = edge.getTailVertex().getOwningBlamePointVertex();
        // This is the only place fOrphan is cleared. Nothing here sets it back to true.
        if (tailVertex instanceof ApplicationVertex) {
            // A tail owned by an application means this vertex is not an orphan.
            fOrphan = false;
        }
    }

	public boolean isOrphan() {
		return fOrphan;
	}

    // ---------------------------------------------------------
    // END ABlamePointVertex Implementation
    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * (non-Javadoc)
     * <p>
     * {@inheritDoc}.
     *
     * @see java.lang.Object#hashCode
     */
    @Override
	public int hashCode () {
        int retValue = 17; // Prime
        long id = 0;
		if (null != fLabel) {
			id = fLabel.hashCode();
		}
        retValue = ((retValue * 37) + (int)(id^(id >>> 32)));
        return retValue;
    }

    /**
     * (non-Javadoc)
     * <p>
     * {@inheritDoc}.
     *
     * @see java.lang.Object#equals
     */
    @Override
	public boolean equals (final Object obj) {
        boolean retValue = false;
        if (this == obj) {
            retValue = true;
        } else if (obj instanceof SocketGroupVertex) {
            final SocketGroupVertex otherObj = (SocketGroupVertex) obj;
            // Equality depends on the label only, matching hashCode.
            if (fLabel.equals (otherObj.fLabel)) {
                retValue = true;
            }
        }
        return retValue;
    }

    /**
     * (non-Javadoc)
     * <p>
     * {@inheritDoc}.
     *
     * @see java.lang.Object#toString
     */
    @Override
	public String toString () {
        final StringBuilder strBldr = new StringBuilder ("Class:  SocketGroupVertex");
        strBldr.append ("\n\tLabel:         [").append (fLabel).append ("]");
        return strBldr.toString ();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.appmap.common.graph.ABlamePointVertex#readExternal(java.io.ObjectInput)
     */
    @Override
	public void readExternal (final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal (in);
        // Only the label and the orphan flag are serialized. After readExternal, fPath is empty
        // and fAggregatedMetricPath is null until setAggregatedMetricPath runs again.
        fLabel = (String) in.readObject();
        fOrphan = in.readBoolean ();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.appmap.common.graph.ABlamePointVertex#writeExternal(java.io.ObjectOutput)
     */
    @Override
	public void writeExternal (final ObjectOutput out) throws IOException {
        super.writeExternal (out);
        out.writeObject (fLabel);
        out.writeBoolean (fOrphan);
    }
}
