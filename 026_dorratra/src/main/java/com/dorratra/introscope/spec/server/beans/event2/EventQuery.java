package com.dorratra.introscope.spec.server.beans.event2;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.event.AHistoricalEventQuery;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Represents a historical query on events.  An event query contains three things:
 * 1) Query expression
 * 2) Historical range
 * 3) Query settings
 * 
 * Post-header filters can additionally be registered per event type.
 */

public class EventQuery extends AHistoricalEventQuery {

    private static final long serialVersionUID = 5807002548371073378L;
    
    // Matches an agent term, with the agent name either quoted or unquoted.
    private final static String kFullAgentFieldRegex = "agent:(\"([^\"]+)\"|([\\S&&[^\"]]+))"; //$NON-NLS-1$

    // Version written during serialization.
    private static final int kClassVersion = 1;
    
    //
    // serializable fields.
    //
    private String fHeaderQueryString;
    private Map fHeaderQueryFilterMap = new HashMap();
    private boolean fReturnFullEvents;
    private AgentName fAgentName;
    private boolean fReturnLeastRecent;
	
    // Required for deserialization; not intended for direct use.
    @Deprecated
    public EventQuery() {
        super();
    }

    /** Constructor that produces an event query in terms of event types and a historical query range. */
    public EventQuery(String[] eventTypes, HistoricalQueryRange hqr, AgentName agent) {
        this(prepareEventTypesQueryString(eventTypes) + " AND " + prepareAgentQueryString(agent), hqr);
        fAgentName = agent;
    }

    /** Constructor that produces an event query in terms of apache lucene query text and a historical query range. */
	public EventQuery(String headerQueryString, HistoricalQueryRange hqrange) {
		super(hqrange, false, Integer.MAX_VALUE);
                
 		if (headerQueryString == null) {
 			throw new NullPointerException(Messages.getString("EventQuery.NullHeaderExpressionError_Log")); //$NON-NLS-1$
		} 

  		fHeaderQueryString = headerQueryString.trim();
 		fAgentName = parseHeaderQueryStringForAgentName(fHeaderQueryString);
	}
	
    
	// Returns a valid query string that will find events with any of the passed-in event types.
	public static String prepareEventTypesQueryString(String[] eventTypes) {
		if (eventTypes == null) {
			throw new NullPointerException(Messages.getString("EventQuery.NullEventTypesArrayError_Log")); //$NON-NLS-1$
		}
		StringBuffer buf = new StringBuffer();
		buf.append(AEvent.kEventTypeField).append(":").append("(");
		for (int i = 0; i < eventTypes.length; i++) {
			buf.append(eventTypes[i]);
			if (i == eventTypes.length - 1) {
				buf.append(")^0"); // Zero boost for the event type clause.
			} else {
				buf.append(" OR ");
			}
		}
		return buf.toString();
	}

  	// Returns a valid query string that will search for events from an agent with the passed-in AgentName.
	public static String prepareAgentQueryString(AgentName agent) {
		if (agent == null) {
			throw new NullPointerException(Messages.getString("EventQuery.NullAgentNameError_Log")); //$NON-NLS-1$
		}
		StringBuffer buf = new StringBuffer();
		buf.append(AEvent.kAgentField).append(":\"").append(agent.getProcessURL()).append("\"");
		return buf.toString();
	}
	  	
    // Returns a copy of this query that targets the given agent instead of the currently-targeted one.
    public EventQuery directQueryToNewAgent(AgentName newAgent) {
        if (newAgent == null) {
        	throw new NullPointerException(Messages.getString("EventQuery.NullNewAgentNameError_Log")); //$NON-NLS-1$
        }
        
        final int indexOffset = "agent".length() + 1;
        
        // See if the agent field is in the query. If it isn't, just append a new agent clause.
        String newHeaderQuery = getHeaderQueryString().trim();
        final int agentQueryIndex = newHeaderQuery.indexOf("agent:");
        if (agentQueryIndex == -1) {
            newHeaderQuery = '(' + newHeaderQuery + ')' + " AND " + prepareAgentQueryString(newAgent);
        } else { 
            // The query already has an agent clause, replace it with the new one.
            if (newHeaderQuery.endsWith("agent:") || newHeaderQuery.charAt(agentQueryIndex + indexOffset) == ' ') {
            	// Replace the agent text (which may be the empty string) with the new formatted agent string.
                newHeaderQuery = newHeaderQuery.replaceAll("agent:", prepareAgentQueryString(newAgent)).trim();
            } else {
                // replace the agent:"xyz" term
                newHeaderQuery = newHeaderQuery.replaceAll(kFullAgentFieldRegex, prepareAgentQueryString(newAgent)).trim();
            }
        }
        EventQuery newQuery = new EventQuery(newHeaderQuery, getHistoricalQueryRange());
        newQuery.setAutoLimit(isAutoLimit());
        newQuery.setLimit(getLimit());
        newQuery.setExpandClusterAgentQueries(isExpandClusterAgentQueries());
        newQuery.setReturnFullEvents(isReturningFullEvents());
        newQuery.setReturnLeastRecentEvents(isReturningLeastRecentEvents());
        newQuery.fHeaderQueryFilterMap.putAll(fHeaderQueryFilterMap);
        assert (newQuery.getAgentName() == newAgent) : Messages.getString("EventQuery.WrongAgentNameError_Log") + newQuery.getAgentName(); //$NON-NLS-1$
        return newQuery;
    }
	
    public void setReturnFullEvents(boolean returnFulLEvents) {
        fReturnFullEvents = returnFulLEvents;
    }

    public boolean isReturningFullEvents() {
        return fReturnFullEvents;
    }
        	
	public String getHeaderQueryString() {
		return fHeaderQueryString;
	}

    public AgentName getAgentName() {
        return fAgentName;
    }


	////////////////////////////////////////////////////////////////////////////
	// Post-header query filtering.
 	
  	public boolean hasPostHeaderQueryFilters() {
        if (fHeaderQueryFilterMap.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public void addPostHeaderQueryFilter(String eventType, Externalizable filter) {
    	if (eventType == null) {
    		throw new NullPointerException(Messages.getString("EventQuery.NullEventTypeError_Log")); //$NON-NLS-1$
    	}
    	if (filter == null) {
    		throw new NullPointerException(Messages.getString("EventQuery.NullQueryFilterError_Log")); //$NON-NLS-1$
    	}
    	fHeaderQueryFilterMap.put(eventType, filter);
    }
    	
    public Externalizable getPostHeaderQueryFilter(String eventType) {
    	return (Externalizable)fHeaderQueryFilterMap.get(eventType);
    }

    public void setReturnLeastRecentEvents(boolean returnLeastRecent) {
    	fReturnLeastRecent = returnLeastRecent;
    }
    
    public boolean isReturningLeastRecentEvents() {
    	return fReturnLeastRecent;
    }
	
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
    
            out.writeInt(kClassVersion);
            out.writeUTF(fHeaderQueryString);
            out.writeObject(fHeaderQueryFilterMap);
            out.writeBoolean(fReturnFullEvents);
            out.writeObject(fAgentName);
            out.writeBoolean(fReturnLeastRecent);
        }
        
	    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            
            // Class version; currently not used.
            in.readInt();

            fHeaderQueryString = in.readUTF();
            fHeaderQueryFilterMap = (Map)in.readObject();
            fReturnFullEvents = in.readBoolean();
            fAgentName = (AgentName)in.readObject();
            fReturnLeastRecent = in.readBoolean();
        }
  	

	////////////////////////////////////////////////////////////////////////////
	// private helper routines
	
  	
	/**
	 * Scrapes the query string for the agent term and uses it to
	 * find the agent name if there is one present.
	 * 
	 *  @param headerQueryString - the query that is searching for meta events.
	 *  @return the parsed Agent Name. Null if there is no agent term, the
	 *  term could not be parsed, or the name is badly formed.
	 * */
  	private AgentName parseHeaderQueryStringForAgentName(String headerQueryString) {
	        AgentName result=null;
		if(headerQueryString.indexOf(AEvent.kAgentField+":") != -1) {
			try {
                            String patternStr = ".*agent:(\"([^\"]+)\"|([\\S&&[^\"]]+)).*";   
                            Pattern pattern = Pattern.compile(patternStr);  
                            Matcher matcher = pattern.matcher(headerQueryString);
                            if(!matcher.matches()) return result;
                            
                            // agentName will be null if the agent name 
                            // was not surrounded by quotes (a single token was specified without spaces).
                            String agentName = matcher.group(2);
                            String agentNameNoQuotes = matcher.group(3);
                            if (agentName != null) {
                                fAgentName = AgentName.getAgentName(agentName);
                                result=this.fAgentName;
                            } else if (agentNameNoQuotes != null) {
                                // There are no quotes around the agent name.
                                fAgentName = AgentName.getAgentName(agentNameNoQuotes);
                                result=this.fAgentName;
                            }
			} catch (BadlyFormedNameException e) {
				// Can't determine anything so ok to go on.
				result = null;
			}
		}
		return result;
	}

}
