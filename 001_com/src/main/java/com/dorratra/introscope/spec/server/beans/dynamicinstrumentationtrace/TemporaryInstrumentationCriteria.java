/*
 * Carries a single duration value for temporary instrumentation and serializes it as one long
 * through Externalizable.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TemporaryInstrumentationCriteria implements ITemporaryInstrumentationCriteria, Externalizable {

	private static final long serialVersionUID = -3518290156150237028L;

	private long fDuration;
  
  /**
   * Externalizable needs a public no-argument constructor to create the object before readExternal
   * fills it; until then the duration is zero.
   */
  public TemporaryInstrumentationCriteria(){
    super();
  }
  
  public TemporaryInstrumentationCriteria(final long duration) { 
    fDuration = duration;
  }
	
	public long getDuration() {
		return fDuration;
	}
	
	/**
	 * Writes only the duration, and readExternal must read exactly that one long back.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(fDuration);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fDuration = in.readLong();
	}
}
