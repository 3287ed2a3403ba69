/*
 * Instrumentation info extended with the calling class and method names, which are appended after
 * the inherited fields when externalized.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ConditionalInstrumentationInfo extends InstrumentationInfo implements Externalizable {

	private String callingClassName;
	private String callingMethodName;

	public void setCallingClassName(String callingClassName) {
		this.callingClassName = callingClassName;
	}

	public String getCallingClassName() {
		return callingClassName;
	}

	public void setCallingMethodName(String callingMethodName) {
		this.callingMethodName = callingMethodName;
	}

	public String getCallingMethodName() {
		return callingMethodName;
	}

    /**
     * Must call super first so that the stream position matches writeExternal, which writes the
     * inherited fields before the two names.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	super.readExternal(in);
    	callingClassName = (String) in.readObject();
    	callingMethodName = (String) in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
    	super.writeExternal(out);
    	out.writeObject(this.callingClassName);
    	out.writeObject(this.callingMethodName);
    }

}
