package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendVertex;
import com.dorratra.introscope.appmap.common.graph.LogicalEdge;
import com.dorratra.introscope.appmap.common.graph.LogicalVertex;

/**
 * <p>
 * Custom backend class.     
 * </p>
 *
 */
public abstract class ACustomBackendVertex extends ACustomVertex implements IBackendVertex {
	private String fLabel;
	/**
	 * Starts orphaned. It is cleared once an edge whose tail belongs to an ApplicationVertex is
	 * added, and is never set back.
	 */
	private boolean fOrphan = true;

	/**
	 * Sets this custom backend class' label.
	 * 
	 * @param label The corresponding label.
	 */
	public void setLabel(String label) {
		// The label is the identity used by hashCode and equals; set it before the vertex goes
		// into a hash map.
		fLabel = label;
	}

	/**
	 * Gets this custom backend class' label.
	 * 
	 * @return The label.
	 * @see #setLabel(String)
	 */
	public String getLabel() {
		return fLabel;
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	protected void notifyHeadOwnerEdgeAdded(LogicalVertex vertex, LogicalEdge edge) {
		super.notifyHeadOwnerEdgeAdded(vertex, edge);
		
		// Only the blame point vertex owning the tail matters; tails owned by anything else leave
		// the flag as it is.
		ABlamePointVertex tailVertex = edge.getTailVertex().getOwningBlamePointVertex();
		
		if (tailVertex instanceof ApplicationVertex) {
			fOrphan = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOrphan() {
		return fOrphan;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int retValue = 17;
		
		long id = 0L;
		// A null label hashes as an id of 0. A label hash of 5 gives 17 * 37 + 5 = 634.
		if (fLabel != null) {
			id = (fLabel.hashCode());
		}
		
		retValue = (retValue * 37) + (int) (id ^ (id >>> 32));
		
		return retValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		boolean retValue = false;
		
		if (this == obj) {
			retValue = true;
		} else if (obj instanceof ACustomBackendVertex) {
			// Equal labels make vertices equal, whatever their subclasses.
			ACustomBackendVertex otherObj = (ACustomBackendVertex) obj;
			
			if (this.fLabel.equals(otherObj.fLabel)) {
				retValue = true;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Gets a String with the class name and label of this vertex.
	 * 
	 * @return A String describing the vertex.
	 */
	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  ACustomBackendVertex");

		strBldr.append("\n\tLabel:         [").append(fLabel).append("]");
		
		return strBldr.toString();
	}
}
