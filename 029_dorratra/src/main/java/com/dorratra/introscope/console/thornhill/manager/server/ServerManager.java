package com.dorratra.introscope.console.thornhill.manager.server;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.IServerAwareEventHandler;
import com.dorratra.util.adt.IntHashtable;

import java.util.Vector;

/**
 * The ServerManager keeps track of the event processing managers
 * registered for server event classes.
 */
public class ServerManager extends AThornhillConsoleManager
{
	private final IntHashtable fEventProcessingManagersByClassID;
	private final Vector fEventProcessingManagers;
	
	/**
	 * Constructor ServerManager.
	 * @param console The console this manager belongs to.
	 */
	public ServerManager(ThornhillConsole console) 
	{
		// Logs the subsystem start before the fields exist; the matching initialized message
		// follows only after both collections are built.
		super(console, "Enterprise_Manager_Subsystem");
		infoSubsystemStarting();
		 
		fEventProcessingManagersByClassID = new IntHashtable();
		fEventProcessingManagers = new Vector();
		
		infoSubsystemInitialized();
	}
	
	/**
	 * Each handler is kept twice: appended to the list, including repeat registrations, and keyed
	 * in the table by the event class ID it serves.
	 */
	public void registerEventProcessingManager(IServerAwareEventHandler inServerAwareEventProcessor, int inTargetEventClassID)
	{
		fEventProcessingManagers.addElement(inServerAwareEventProcessor);
		fEventProcessingManagersByClassID.put(inTargetEventClassID, inServerAwareEventProcessor);
	}
	
}
