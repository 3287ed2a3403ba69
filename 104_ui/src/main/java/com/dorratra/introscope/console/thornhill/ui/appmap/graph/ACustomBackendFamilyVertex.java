package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.impl.Owner;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;

/**
 * <p>
 * Custom backend family class.     
 * </p>
 *
 */
public abstract class ACustomBackendFamilyVertex extends ACustomVertex implements IBackendFamilyVertex {
	/**
	 * Placeholder owner of APPLICATION type, so getLabel and hashCode have a name before setOwner
	 * is called.
	 */
	private IApmOwner fOwner = new Owner("NO INFO OWNER TYPE", OwnerType.APPLICATION);

	/**
	 * Sets this custom backend family class' owner.
	 * 
	 * @param owner The corresponding owner.
	 * @see #getOwner()
	 */
	public void setOwner(IApmOwner owner) {
		// The owner name drives getLabel, hashCode and equals; do not change it while this vertex
		// is a key in a hashed collection.
		fOwner = owner;
	}

	/**
	 * Gets this custom backend class' owner.
	 * 
	 * @return The owner.
	 * @see #setOwner(IApmOwner)
	 */
	public IApmOwner getOwner() {
		return fOwner;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return The non-unique custom backend family vertex label as defined by this custom
	 * backend family vertex' owner's name. This may be overridden if a more
	 * specific label is needed.
	 */
	@Override
	public String getLabel() {
		return fOwner.getName();
	}
	
	
	/**
	 * Gets the family name of this vertex.
	 * 
	 * @return The family name.
	 */
	@Override
	public abstract String getFamilyName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int retValue = 17;
		
		long id = 0L;
		if (fOwner != null) {
			// Only the owner name counts, matching equals. A null owner hashes as an id of 0.
			id = (fOwner.getName().hashCode());
		}
		
		// A name hash of 5 gives 17 * 37 + 5 = 634.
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
		} else if (obj instanceof ACustomBackendFamilyVertex) {
			ACustomBackendFamilyVertex otherObj = (ACustomBackendFamilyVertex) obj;
			
			// Any two family vertices whose owners share a name are equal, whatever their
			// subclasses.
			if ((this.getLabel() != null) && (otherObj.getLabel() != null)) {
				if (this.fOwner.getName().equals(otherObj.fOwner.getName())) {
					retValue = true;
				}
			}
		}
		
		return retValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  ACustomBackendFamilyVertex");

		strBldr.append("\n\tLabel:         [").append(getLabel()).append("]");
		
		return strBldr.toString();
	}
}
