/*
 * Holds one filter string, which may be null, and serializes it as an object; equality and hash
 * code depend only on that string, so filters with equal strings, or both null, match as map keys.
 */
package com.dorratra.introscope.spec.server.beans.event2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Bean whose intent is to provide a filter string to a event query result filtering algorithm.
 */
public class SimpleStringFilter implements Externalizable {

    private static final long serialVersionUID = -1687942932496786541L;
    private String fFilterString;

    /**
     * No-argument constructor needed for Externalizable deserialization; the string stays null
     * until readExternal fills it.
     */
    @Deprecated
    public SimpleStringFilter() {}

    public SimpleStringFilter(String filterString) {
		super();
		fFilterString = filterString;
    }

    public String getFilterString() {
        return fFilterString;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SimpleStringFilter) {
        	SimpleStringFilter compareTo = (SimpleStringFilter)obj;
        	// Two null strings count as equal, and null against a non-null string is unequal, so
        	// the equals call below never runs on null.
        	if (fFilterString == null) {
        		if (compareTo.fFilterString == null) {
        			return true;
 				} else {
 					return false;
				}
        	} 
        	return fFilterString.equals(compareTo.fFilterString);
        }
        return false;
    }

    public int hashCode() {
        int prime = 17;
        int result = 37;
		// A null string hashes as 0, giving 17*37 = 629, in line with equals treating two nulls as
		// equal.
		result = prime*result + ((fFilterString == null) ? 0 : fFilterString.hashCode());
        return result;
    }

    public String toString() {
    	StringBuilder builder = new StringBuilder();
        builder.append("string filter").append(": ").append(getFilterString());
        return builder.toString();
    }

	// Externalizable implementation;
    // not intended for public use.
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Read as an object rather than with readUTF, so a null string written by writeExternal
		// comes back as null.
		fFilterString = (String)in.readObject();
	}

    // Externalizable implementation;
    // not intended for public use.
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fFilterString);
	}

}
