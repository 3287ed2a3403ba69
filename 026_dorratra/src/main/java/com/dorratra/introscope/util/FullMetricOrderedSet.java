package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.Assertion;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This data type is used to simplify some iterative data stuff
 * for Metric data.  It allows a list of Metrics
 *  to be passed around as a single entity.
 * 
 */
public class FullMetricOrderedSet {
	
	/**
	 * Array of Metrics in Full format
	 */
	private Metric[] fSet;
	
	/**
	 * Hashtable of (Metric,Integer) pairs
	 */
	private Hashtable fHash;
	
	/**
	 * empty if no Metrics passed in
	 * 
	 */
	public FullMetricOrderedSet() {
		// An empty set. getFullMetricAtIndex on it fails its assertion.
		this(new Metric[0]);
	}

	
	/**
	 * Set holding a single Metric.
	 * 
	 * @param fullAttribute the full Metric to hold
	 */
	public FullMetricOrderedSet(Metric fullAttribute) {
		// A null metric makes construction throw, because Hashtable rejects null keys.
		this(new Metric[] {fullAttribute});
	}


	/**
	 * Constructor taking in an array of full Metrics
	 * 
	 * @param fullAttributes the values to hold
	 */
	public FullMetricOrderedSet(Metric[] fullAttributes) {
	    initialize(fullAttributes);
	}	
	
	
	/**
	 * The set will include all elements of copyMetricOrderedSet minus 
	 * the elements in metricsToExclude. 
	 * 
	 */
	public FullMetricOrderedSet(FullMetricOrderedSet copyMetricOrderedSet, Vector metricsToExclude)
	{
		// Membership is tested with equals via Vector.contains, and the original order is kept.
		Vector metricsToInclude = new Vector();
		
		int count = copyMetricOrderedSet.getElementCount();
		for (int i = 0; i < count; i ++)
		{
			Metric attribute = copyMetricOrderedSet.getFullMetricAtIndex(i);
			
			if (!metricsToExclude.contains(attribute))
			{
				metricsToInclude.add(attribute);
			}
		}
		
		Metric[] metricsToIncludeArray = new Metric[metricsToInclude.size()];
		if (metricsToInclude.size() > 0)
		{
			metricsToInclude.copyInto(metricsToIncludeArray);
		}
		
		initialize(metricsToIncludeArray);
	}
	

	/**
     * @param fullAttributes
     */
    private void initialize(Metric[] fullAttributes) {
        // Copies the caller's array, so later changes to it do not affect this set. If a metric
        // appears twice, both positions stay in fSet but fHash keeps only the later index.
        fSet = new Metric[fullAttributes.length];
		fHash = new Hashtable(fullAttributes.length);
		for (int i = 0; i < fullAttributes.length; i++) {
			fSet[i] = fullAttributes[i];
			fHash.put(fullAttributes[i], new Integer(i));
		}
    }

	
    /**
     * assuming correct ordering array, create Hashtable
     *
     */
    private void updateHashValues() {
        // Must run after any reorder of fSet, so that index lookups match positions again.
        fHash = new Hashtable(fSet.length);
        for (int i = 0; i < fSet.length; i++) {
            fHash.put(fSet[i], new Integer(i));
        } // end of for ()
    } // end of updateHashValues()


    /**
	 * 
	 * @return the number of Metrics in this set
	 */
	public int getElementCount() {
		return fSet.length;
	}	

	
	/**
	 * 
	 * @return true if total # of Elements < 1
	 */
	public boolean isEmpty() {
		if (getElementCount() == 0) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Get a Full Metric at intIndex.  Unfortunately, this contains no
	 * binding data.
	 * 
	 * @param intIndex
	 * @return the FullMetric at the index.
	 */
	public Metric getFullMetricAtIndex(int intIndex) {
	    Assertion.wilyAssert(!isEmpty());
	    Assertion.wilyAssert(intIndex < getElementCount()); 
	    Assertion.wilyAssert(intIndex >= 0); 
	    // If execution continues past the assertions, an out-of-range index yields null.
	    if(isEmpty() || intIndex >= getElementCount() || intIndex < 0) {
	        return null;
	    }
		return fSet[intIndex];
	}	
	
	
	/**
	 * Get all FullMetrics.
	 * 
	 * @return an array of all FullMetrics
	 */
	public Metric[] getAllFullMetrics() {
	    if (fSet == null) {
	        return new Metric[0];
	    }
	    // Returns the internal array. Writes to it bypass fHash and leave index lookups stale.
	    return fSet;
	}
	
	
	
	/**
	 * Returns the integer index of the Metric.
	 * 
	 * @param metricToLookFor
	 * @return the index if found
	 * @throws MetricNotFoundException if the Metric is not in the set
	 */
	public int getIndexOfFullMetric(Metric metricToLookFor) throws MetricNotFoundException {
		
		// For a duplicated metric this is the index of its last occurrence.
		Integer index = (Integer) fHash.get(metricToLookFor);

		if (index == null) {
			throw new MetricNotFoundException();
		}
		
		return index.intValue();
	}	

	/**
	 * Get a copy holding the same elements.
	 * 
	 * @return a copy of the MetricOrderedSet
	 */
	public FullMetricOrderedSet copy() {
		return new FullMetricOrderedSet(fSet);
	}


	/**
	 * Brings the Metric at the passed index to the front.
	 * Call getAllFullMetrics() after calling this operation to get
	 * the array of Full Metrics (and Attributes) in the correct order;
	 * 
	 * @param indexToBringToFront
	 */
	public void bringToFront(int indexToBringToFront) {
		ArrayUtilities.moveElementToFront(fSet, indexToBringToFront);
		// Realigns index lookups with the new positions.
		updateHashValues();
	}

	/**
	 * Sends the Metric at the passed index to the back.
	 * Call getAllFullMetrics() after calling this operation to get
	 * the array of Full Metrics (and Attributes) in the correct order;

	 * @param indexToSendToBack
	 */		
	public void sendToBack(int indexToSendToBack) {
		ArrayUtilities.moveElementToBack(fSet, indexToSendToBack);
		updateHashValues();
	}


	/**
	 * @param newMetric
	 * @return a new FullMetricOrderedSet with newMetric added
	 */
    public FullMetricOrderedSet copyWithAdd(Metric newMetric) {
        // Returns a new set; this set is left unchanged. The same holds for copyWithRemove.
        Metric[] newList = (Metric[]) ArrayUtilities.addElementToObjectArray(fSet, newMetric, Metric.class);
        return new FullMetricOrderedSet(newList);
    }



	/**
	 * @param oldMetric
	 * @return a new FullMetricOrderedSet with oldMetric removed
	 */
    public FullMetricOrderedSet copyWithRemove(Metric oldMetric) {
        Metric[] newList = (Metric[]) ArrayUtilities.removeEqualedElementFromObjectArray(fSet, oldMetric, Metric.class);
        return new FullMetricOrderedSet(newList);
    }


	/**
	 * Equality depends on order: the same metrics in a different order are unequal. hashCode folds
	 * the count and then each element in order, so it agrees with this.
	 */
	@Override
	public boolean equals(Object target) {
		if (!( target instanceof FullMetricOrderedSet)) {
			return false;
		}
		
		FullMetricOrderedSet castTarget = (FullMetricOrderedSet) target;

		if (getElementCount() != castTarget.getElementCount()) {
			return false;
		}
		
		int count = getElementCount();
		for (int i = 0; i < count; i++) {
			if (!getFullMetricAtIndex(i).equals(castTarget.getFullMetricAtIndex(i))) {
				return false;
			}
		}

		return true;
	}	
	
	
	@Override
	public int hashCode() {
		int hash = 17;
		int count = getElementCount();
		hash = HashCodeUtils.accumulateHashCode(hash, count);
		
		for (int i = 0; i < count; i++) {
			hash = HashCodeUtils.accumulateHashCode(hash,getFullMetricAtIndex(i).hashCode()); 
		}
		
		return hash;
	}		

	
    /**
     * Confirms that the contained elements are all the same "type".  If they
     * are, return their common type.
     *  
     * @return common type
     * @throws IncompatibleTypesException 
     */    
    public int confirmAndGetSingleType() throws IncompatibleTypesException {
        
        // An empty set has no type to report, so it raises InternalException rather than
        // IncompatibleTypesException.
        if (isEmpty()) {
            throw new InternalException();
        }
        
        int typeCookie = getFullMetricAtIndex(0).getAgentMetric().getAttributeType();
        
        int count = getElementCount();
       
        for (int x = 0; x < count; x++) {
            if (getFullMetricAtIndex(x).getAgentMetric().getAttributeType() != typeCookie) {
                throw new IncompatibleTypesException(com.dorratra.introscope.em.client.properties.Messages.getString("FullMetricOrderedSet.DataElementsIncompatibleTypeError_Log")); //$NON-NLS-1$
            }
        }
        
        return typeCookie;
        
    }// end of confirmAndGetSingleType()
    

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("FullMetricOrderedSet of size: ");
        result.append(fSet.length);
        result.append(", with hashCode: ");
        result.append(hashCode());
        result.append("\n");
        for (Metric element : fSet) {
            result.append("\t");
            result.append(element.toString());
            result.append("\n");
        } 
        
        return result.toString();
    }
    

	
	
	
} // end of class FullMetricOrderedSet
