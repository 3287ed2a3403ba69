/*
 * Uses the aging map as a set: each member is a key mapped to the shared value Boolean.TRUE.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;


public class ConcurrentSet extends ConcurrentAgingThreadLocalHashMap<Object, Boolean> implements IAgedSet {

    private static final Boolean kStaticValue = Boolean.TRUE;
    private static final long serialVersionUID = 1L;

    public ConcurrentSet(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, long agingTime, long updateAgingFrequency) {
        super(beat, feedback, useThreadLocal,  agingTime, updateAgingFrequency);
    }

    public ConcurrentSet(IModuleFeedbackChannel feedback, boolean useThreadLocal) {
        super(feedback, useThreadLocal);
    }

    /**
     * Returns true only when putAged hands back null, the usual Map sign that the key was new.
     */
    public boolean addAged(Object value) {
		return (this.putAged(value, kStaticValue) == null);
    }

	public boolean containsAged(Object value) {		
		return this.containsKey(value);
	}
}
