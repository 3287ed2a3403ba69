/*
 * Pairs a value with a millisecond timestamp taken from a Date, a given long or the current clock;
 * setDate replaces the timestamp while the value stays fixed.
 */
package com.dorratra.util.adt;

import java.util.Date;

public class DatedValue<T> implements IAgedValue {
	T fObject;
	long fDate;

	
	public DatedValue(Date d, T referent) {
		this.fObject = referent;
		this.fDate = d.getTime();
	}

	public DatedValue(long d, T referent) {
		this.fObject = referent;
		this.fDate = d;
	}

	public DatedValue(T referent) {
		this.fObject = referent;
		this.fDate = System.currentTimeMillis();
	}
	
    public T get() {
        return fObject;
    }
    
    public void setDate(long newTimeStamp) {
    	fDate = newTimeStamp;
    }
}
