/*
 * Abstract base for thread dump objects that carry an error flag and serialize themselves through
 * Externalizable; subclasses must read their fields in the same order they write them.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class IWilyThreadDump implements Externalizable {
	
	/**
     * Returns the errorFlag.
     * 
     * @return errorFlag
     */
	public abstract boolean getErrorFlag();
	public abstract String toString();
	
	public abstract void readExternal(ObjectInput in) throws IOException, ClassNotFoundException;
	public abstract void writeExternal(ObjectOutput out) throws IOException;
}
