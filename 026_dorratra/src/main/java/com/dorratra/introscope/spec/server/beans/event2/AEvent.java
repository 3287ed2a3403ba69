package com.dorratra.introscope.spec.server.beans.event2;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.clock.MasterClock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AEvent implements Externalizable {
	// The id field contains the unique event id.
	// The type field contains a server-interpreted type.
	// The agent field contains the agent that recorded the event.
	// The time field contains the event recording time.
	public final static String kEventIDField = "eventId";
    public final static String kEventTypeField = "type";
    public final static String kAgentField = "agent";
    public final static String kEventTimeField = "time";
	
	// The set of event field names that are internal to the event server and cannot be specified by an event producer.
	public final static Set kReservedFieldNames;
	
	static {
		Set<String> reservedNames = new HashSet<String>();
        reservedNames.add(kEventIDField);
		reservedNames.add(kEventTypeField);
		reservedNames.add(kAgentField);
		reservedNames.add(kEventTimeField);
		kReservedFieldNames = Collections.unmodifiableSet(reservedNames);
	}
	
	// Empty field names and correlation keys arrays available to AEvent descendants.
	private static String[] kEmptyFieldNameArray = new String[0];
	protected static CorrelationKey[] kEmptyCorrelationKeysArray = new CorrelationKey[0];
	
    private String fEventId;
    private long fEventTime;
    private String fEventType;
    private AgentName fAgent;
    private String fDescription;
    private Object fEventData;
    private boolean fIsHeaderOnly;
    
    // Returns the current time as reported by the master clock.
	public static long currentEMSynchedTime() {
		return MasterClock.currentTimeMillis();
	}
	
	// Default constructors required by Externalizable. 
    // Not intended for public use.
    // Use the non-default constructor defined below to instantiate a new AEvent instead.
	@Deprecated
	public AEvent() {
        // Do nothing.
	}
	
	// Constructor for use by subclasses.
	// The agent parameter cannot be null.
	// If the eventType is null when the AEvent is instantiated, the system will use the default java class name for the AEvent.
	public AEvent(AgentName agent, String eventType, String description, long eventTime) {
        if (agent == null) {
        	throw new NullPointerException(Messages.getString("AEvent.NullAgentNameError_Log")); //$NON-NLS-1$
        } else {
            fAgent = agent;
        }
        if (eventType == null) {
        	fEventType = getClass().getName();
        } else {
        	fEventType = eventType;
        }
        
        fDescription = description;
		
		fEventTime = eventTime;
        
        fIsHeaderOnly = true;
	}
	
    // Constructor for use by subclasses that wish to use the default event type. Calls the full
    // constructor with a null event type.
	public AEvent(AgentName agent, String description, long eventTime) {
        this(agent, null, description, eventTime);
	}
	
	public final String getEventID() {
		return fEventId;
	}

    // Sets the event id.
	public final void setEventID(String id) {
		fEventId = id;
	}
	
	public final String getEventType() {
		return fEventType;
	}
	
	public final String getDescription() {
		return fDescription;
	}
	
	public final long getEventTime() {
		return fEventTime;
	}
	
	// Replaces the agent that recorded the event. The agent cannot be null.
	public final void setAgent(AgentName agent) {
        if (agent == null) {
        	throw new NullPointerException(Messages.getString("AEvent.NullAgentNameError_Log")); //$NON-NLS-1$
        } else {
            fAgent = agent;
        }		
	}

	public final AgentName getAgent() {
		return fAgent;
	}
			
    // AEvents are required to report all of their field names and values through the following two methods.
    // The default implementations of these methods return empty lists (so subclasses with no field data can ignore them).
	public String[] getFieldNames() {
		return kEmptyFieldNameArray;
	}
	
	public String getFieldValue(String field) {
		return null;
	}
	
	// Optional method that subclasses may override to report their correlation keys.
	public CorrelationKey[] getCorrelationKeys() {
		return kEmptyCorrelationKeysArray;
	}
	
	// Helper for subclasses: adds a key to the set if the field qualifies as a correlation key.
	protected final void tryAddToCorrelationKeySet(Set keySet, String name, String value) {
		if (CorrelationKey.isCorrelationKey(name, value)) {
			keySet.add(new CorrelationKey(name, value));
		}
	}
	
	public final boolean isHeaderOnly() {
		return fIsHeaderOnly;
	}
	
	// The event data contains an opaque external-izable object that was placed there by a subclass implementor. 
    // It cannot be inspected via field names.
	public final Object getEventData() {
		return fEventData;
	}
	
	public final void setEventData(Externalizable eventDataBlob) {
		fEventData = eventDataBlob;
		fIsHeaderOnly = false;
	}
	
	// AEvents all have a formatted toString() method for pretty-printing.
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getEventType()).
				append(", ").append("id").
				append("=").append(getEventID());
		return builder.toString();
	}
	
	// The following methods handle the Externalizable implementation of AEvents.
    // Subclasses re-define them to add their own data.
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fEventId = in.readUTF();
        fEventTime = in.readLong();
        fEventType = CanonicalObjectPool.getCanonicalString((String)in.readObject());
        String description = (String)in.readObject();
        if (description != null) {
        	description = CanonicalObjectPool.getCanonicalString(description);
        }
        fDescription = description;
        fAgent = (AgentName)in.readObject();
        fEventData = in.readObject();
        fIsHeaderOnly = in.readBoolean();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fEventId);
		out.writeLong(fEventTime);
		out.writeObject(fEventType);
		out.writeObject(fDescription);
		out.writeObject(fAgent);
		out.writeObject(fEventData);
        out.writeBoolean(fIsHeaderOnly);
	}	
}
