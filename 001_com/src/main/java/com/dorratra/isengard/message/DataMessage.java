/*
 * Wraps one arbitrary object as a message payload and writes it with writeObject after the
 * AMessage header, so the payload must be serializable by the stream. Equality uses the payload's
 * own equals, and two null payloads count as equal.
 */
package com.dorratra.isengard.message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Delivers an arbitrary piece of Java data... */
public class DataMessage
    extends AMessage
{
	private static final long serialVersionUID = 734193391583330195L;
	private Object fData;

    public DataMessage() {}

    public DataMessage(Object data) {
        fData = data;
    }

    public Object getData() {
        return fData;
    }
    
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof DataMessage)) return false;

        DataMessage dm = (DataMessage)obj;
        if (dm.getData() == null)
        {
            if (getData() == null) return true;
            return false;
        }
        return dm.getData().equals(getData());
    }

    public int hashCode()
    {
        int result = 17;
        // The hash mixes in only the payload's hash, which matches equals: header fields such as
        // the source address and flags are ignored by both.
        result = 37*result + (getData() == null ? 0 : getData().hashCode());
        return result;
    }
    
    public String toString() {
        return super.toString() + " DataMessage: {"+fData+"}";
    }
    
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fData);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		fData = in.readObject();
	}

}
