package com.dorratra.introscope.spec.server.beans.event2;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BasicEvent extends AEvent {
    private static final long serialVersionUID = 5444323988682877080L;

    public final static HashMap kEmptyMap = new HashMap(1);
    
    private Map fMap;

    // Default constructors required by Externalizable. 
    // Not intended for public use.
    // Use the non-default constructor defined below to instantiate a new BasicEvent instead.
    @Deprecated
    public BasicEvent() {
    }
    
    // Complete constructor for use by subclasses.
    // The agent parameter cannot be null.
    // The field map cannot be null, or contain either null keys or null values.  Otherwise, NullPointerExceptions will be
    // thrown.
    public BasicEvent(AgentName agent, String eventType, String description, long eventTime, Map fieldMap) {
        super(agent, eventType, description, eventTime);
        
        if (fieldMap == null) {
            throw new NullPointerException(Messages.getString("BasicEvent.NullFieldMapError_Log")); //$NON-NLS-1$
        }

        if (fieldMap.containsKey(null)) {
            throw new NullPointerException(Messages.getString("BasicEvent.NullMapKeyError_Log")); //$NON-NLS-1$
        }
        
        if (fieldMap.containsValue(null)) {
        	throw new NullPointerException(Messages.getString("BasicEvent.NullMapValueError_Log")); //$NON-NLS-1$
        }
        
        fMap = fieldMap;
    }
    
    // Constructor for use by subclasses that wish to use the default event type. Calls the full
    // constructor with a null event type.
    public BasicEvent(AgentName agent, String description, long eventTime, Map fieldMap) {
        this(agent, null, description, eventTime, fieldMap);
    }    
	
	public final String[] getFieldNames() {
		return (String[])fMap.keySet().toArray(new String[fMap.size()]);
	}
	
	public final String getFieldValue(String fieldName) {
		return (String)fMap.get(fieldName);
	}

	// BasicEvent class provides default implementation of an optional method from AEvent, but still allows subclasses to override
	// to provide additional correlation keys.
	public CorrelationKey[] getCorrelationKeys() {
		Set keySet = new HashSet();
		String[] fieldNames = getFieldNames();
		for (String name : fieldNames) {
			String value = getFieldValue(name);
			tryAddToCorrelationKeySet(keySet, name, value);
		}
		
		// Add any keys found in the event data by calling the protected method getDeepEventDataCorrelationKeys():
        CorrelationKey[] ckeyarr = getDeepEventDataCorrelationKeys();
		if (ckeyarr != null && ckeyarr.length > 0) {
			keySet.addAll(Arrays.asList(ckeyarr));
		}
		return (CorrelationKey[])keySet.toArray(new CorrelationKey[keySet.size()]);
	}
    
    // Optional method for subclasses to implement that allows the BasicEvent system to facilitate writing
    // correlation keys that are in the "deep" event data.  This implementation returns a value that indicates
    // that the event data has no keys. Subclasses must implement this method if they wish to specifically
    // write their own correlation keys.
    protected CorrelationKey[] getDeepEventDataCorrelationKeys() {
        return kEmptyCorrelationKeysArray;
    }	
	
    // The following two methods delegate any necessary work to the AEvent base class and then write their field
    // map.  Subclasses with event data should override these methods and call super.readExternal/writeExternal().
	public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeInt(fMap.size());
        for (Iterator it = fMap.entrySet().iterator(); it.hasNext();) {
        	Map.Entry entry = (Map.Entry)(it.next());
        	out.writeUTF((String)entry.getKey());
            out.writeUTF((String)entry.getValue());
        }
	}	
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        int size = in.readInt();
        fMap = (size == 0) ? kEmptyMap : new HashMap(size);
        for (int i = 0; i < size; i++) {        	
        	String key = CanonicalObjectPool.getCanonicalString(in.readUTF());
            String value = CanonicalObjectPool.getCanonicalString(in.readUTF());
            fMap.put(key, value);
        }
    }
}
