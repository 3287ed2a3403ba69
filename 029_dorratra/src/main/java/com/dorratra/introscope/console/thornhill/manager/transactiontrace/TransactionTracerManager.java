/*
 * Console subsystem that maps event type IDs to display descriptions, and gives trace code access
 * to the event limit, agent manager, post office and session token. The constructor logs the
 * subsystem start, registers the built-in descriptions, creates the fallback description, and then
 * logs that initialization finished. Description lookups never return null: a null or unregistered
 * ID gets the fallback.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.HashMap;
import java.util.Map;

public class TransactionTracerManager extends AThornhillConsoleManager implements ITransactionTracerManager {
	
	/**
	 * Keyed by getEventTypeID; adding a description with an ID already present replaces the
	 * earlier entry.
	 */
	private final Map			fEventDescriptions;
	private final EventDescription 		kUnknownEventDescription;
	
	
	public TransactionTracerManager( ThornhillConsole console ) {
		super( console, "TrasactionTrace_Subsystem" );
		
		infoSubsystemStarting();
		
		fEventDescriptions = new HashMap();
		
		populateDefaultEventDescriptions();
		
		// The fallback is never put in the map and is returned only by getEventDescription when no
		// entry matches.
		kUnknownEventDescription = new EventDescription( null, "?", Messages.getString("TransactionTracerManager.UnknownEvent") );	
		
		infoSubsystemInitialized();
	}

	
	private void populateDefaultEventDescriptions() {
		
		addEventDescription( new EventDescription(
				"Normal",
				"T",
				Messages.getString("TransactionTracerManager.TransactionTraceEvent") ) );
		
		addEventDescription( new EventDescription( 
				"Sampled",
				"R", 
				Messages.getString("TransactionTracerManager.SampledTransactionTraceEvent") ) );
		
		addEventDescription( new EventDescription( 
				"LeakHunterStackSnapshot",
				"LS", 
				Messages.getString("TransactionTracerManager.LeakhunterStackEvent") ) );
		
		addEventDescription( new EventDescription( 
				"LeakHunterSnapshot",
				"L", 
				Messages.getString("TransactionTracerManager.LeakhunterEvent") ) );
		
		addEventDescription( new EventDescription( 
				"ErrorSnapshot",
				"E", 
				Messages.getString("TransactionTracerManager.ErrorSnapshotEvent") ) );
		
		addEventDescription( new EventDescription( 
				"Stall",
				"S", 
				Messages.getString("TransactionTracerManager.StalledTransactionSnapshotEvent") ) );
		
		addEventDescription( new EventDescription( 
				"WhatsInteresting",
				"WI", 
				Messages.getString("TransactionTracerManager.WhatsInterestingEvent") ) );
		
	}
	
	public int getTransactionTraceLimit() {
		// Reads the server property for the viewer's event limit, passing 500 as the default
		// value.
		return getConsole().getPreferences().getServerPropertyAsSafeInt( "introscope.enterprisemanager.workstation.viewerEventLimit", 500 );
	}
	
	public AgentManager getAgentManager() {
		return getConsole().getAllManagersHandle().getAgentManager();
	}

	public PostOffice getPostOffice() {
		return getNexusManager().getMainPO();
	}

	public SessionToken getSessionToken() {
		return getNexusManager().getSessionToken();
	}

	public void addEventDescription( EventDescription eventDescription ) {
		// Public, so descriptions beyond the built-in defaults can be registered, or the defaults
		// replaced, after construction.
		fEventDescriptions.put( eventDescription.getEventTypeID(), eventDescription );
	}
	

	public EventDescription getEventDescription( String eventTypeID ) {

		// A null ID is answered with the fallback before the map is consulted.
		if ( eventTypeID == null) {
			return kUnknownEventDescription;
		}
		
		EventDescription description = (EventDescription) fEventDescriptions.get( eventTypeID );
		
		return (description == null) ? kUnknownEventDescription : description;
	}



}
