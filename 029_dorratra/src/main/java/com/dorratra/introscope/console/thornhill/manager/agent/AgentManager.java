/*
 * Tracks the agents that the connected server reports, as a specialization of the base gizmo
 * tracking manager. When a session is created, an asynchronous agent query is opened; its
 * notification adapter turns additions, removals and changes into base tracking calls, and the
 * base calls back into the allocation and track/untrack hooks here. Those hooks keep a lookup map
 * keyed by agent name in step with the tracked set. Feature broadcasts drive two more pieces of
 * shared state: the database-available flag, which is pushed to every tracked agent, and the
 * record type mapper, which gains and loses mappings as mapping features appear and disappear. The
 * remaining methods look agents up by ID, unique name, agent name or specifier, and forward
 * historical listing, mounting and unmounting to the server's agent service, turning
 * ConnectionException and ServiceException into ServerNotAvailableException.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AGizmoTrackingManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.resource.DefaultInterestingMetricMapper;
import com.dorratra.introscope.console.thornhill.manager.agent.subscription.SubscriptionOrganizer;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.feature.FeatureManager;
import com.dorratra.introscope.console.thornhill.manager.feature.FeatureManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.feature.ThornhillFeature;
import com.dorratra.introscope.console.thornhill.manager.feature.ThornhillFeatureEvent;
import com.dorratra.introscope.console.thornhill.manager.feature.ThornhillFeatureEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.manager.server.ThornhillServerConnection;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.AgentCannotBeUnmountedException;
import com.dorratra.introscope.spec.server.AgentStillConnectedException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.HistoricalAgentName;
import com.dorratra.introscope.spec.server.RecordTypeMapper;
import com.dorratra.introscope.spec.server.RecordTypeMapping;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.agentservice.AAgentNotification;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentMountException;
import com.dorratra.introscope.spec.server.beans.agentservice.AgentNotification;
import com.dorratra.introscope.spec.server.beans.agentservice.HistoricalAgentsException;
import com.dorratra.introscope.spec.server.beans.agentservice.IAgentService;
import com.dorratra.introscope.spec.server.beans.agentservice.UnknownAgentException;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEAgentIntrinsics;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.id.ESEAgentID;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelAdapter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AgentManager extends AGizmoTrackingManager {
    private final FeatureManager fFeatureManager;
    private final DomainManager  fDomainManager;
    /**
     * Keyed by agent name and holding exactly the agents passed through doTrackGizmo and not yet
     * through doUntrackGizmo or doResetGizmoTracking. It is a plain HashMap, unlike
     * fDomainVirtualAgentsMap.
     */
    private final Map < AgentName, ThornhillAgent > fAgentLookupMap;

    /**
     * Starts false and changes only when a feature descriptor with the database-available key
     * changes; see figureOutIfDatabaseAvailableFromFeatureEvent.
     */
    private boolean fIsDatabaseAvailable;

    /**
     * Set in the constructor, and replaced by the safe default mapper if the default constructor
     * throws; setInterestingMetricMapper can overwrite it later.
     */
    private DefaultInterestingMetricMapper fInterestingMetricMapper;
    
    /**
     * Non-null only while an agent query is open: startAgentServiceQuery opens at most one, and
     * stopAgentServiceQuery closes it and sets it back to null.
     */
    private AgentNotification fAgentNotification;

    // composite record type mapping lookup object
    private RecordTypeMapper fRecordTypeMapper;

    /**
     * This class never adds entries here; the package-private accessor hands out the modifiable
     * map, the public one a read-only view, and a disconnect empties it.
     */
    private final Map < String, ThornhillAgent > fDomainVirtualAgentsMap;

    /**
     * The setup order matters: the lookup maps and the record type mapper exist before any
     * listener that writes to them is registered. The connection listener is added before the
     * database handler, and the whole setup is bracketed by the starting and initialized log
     * calls.
     */
    public AgentManager ( ThornhillConsole console, EventPumpManager eventPumpManager, FeatureManager featureManager, PreferencesManager prefsManager, DomainManager domainManager ) {
        super ( console,
                "Agent_Subsystem_Name",
                eventPumpManager,
                1010,
                IGizmoManagerEventListener.class,
                new String [] {
        			"Agent_Noun",      //$NON-NLS-1$
        			"Agents_Plural_Noun"  //$NON-NLS-1$
                },
                AgentItemType.kAgentItemType );
        infoSubsystemStarting();
        fFeatureManager = featureManager;
        fDomainManager = domainManager;
        fAgentLookupMap = new HashMap < AgentName, ThornhillAgent > ();

        fIsDatabaseAvailable = false;
        // Wrapped with Collections.synchronizedMap, so single calls are synchronized, but
        // iterating over the map or its views still needs a lock on the map itself.
        fDomainVirtualAgentsMap = Collections.synchronizedMap ( new HashMap < String, ThornhillAgent > () );

        fRecordTypeMapper = new RecordTypeMapper ();
        // The mapper is created on the line above because this listener's callbacks add mappings
        // to it and remove mappings from it.
        featureManager.addBroadcastListenerWithRewind ( new RecordTypeFeatureManagerListener () );
        
        initializeInterestingMetricMapper();

        // we need to manage agent service query clean up
        getNexusManager().addConnectionListener ( new AConnectionListener( 30 ) {
            // Opens the agent query for the new session. Any exception is logged as an error and
            // swallowed, so the connection listener keeps running; fAgentNotification stays null
            // after a failure, so a later session can try again.
            public void sessionCreated ( PostOffice mainPO, SessionToken sessionToken )  {
                try {
					startAgentServiceQuery( mainPO, sessionToken );
				} catch (Exception e) {
					// inform the logger and continue
					getModuleFeedback().error( e.toString() );
				}
            }

            // Closes any open query and empties the domain virtual agents map. When no query is
            // open, it only empties the map.
            public void disconnected () {
                stopAgentServiceQuery();
            }
        } );

        initializeDatabaseAvailabilityHandler();

        infoSubsystemInitialized();
    }

	/**
	 * Resolves the agent service from the main post office on every call. ConnectionException and
	 * ServiceException are thrown on to callers, which translate them.
	 */
	private IAgentService getAgentService() throws ConnectionException, ServiceException {
		return MessageServiceFactory.getService( getMainPO(), IAgentService.class );
	}

	private PostOffice getMainPO() {
		return getNexusManager().getMainPO();
	}

	/**
	 * Does nothing while a query is open, so a second sessionCreated does not start a second
	 * query. The notification object is built before the request so that the asynchronous results
	 * have a target.
	 */
	private void startAgentServiceQuery(PostOffice mainPO, SessionToken sessionToken) throws Exception {
		if( fAgentNotification == null )  {
			fAgentNotification = new AgentNotification( mainPO, new AgentNotificationAdapter() );
			
			try {
				getAgentService().getAgentsAsync( sessionToken, fAgentNotification );
				getModuleFeedback().debug( Messages.getString( "AgentManager.StartedQueryMessage_Log" ) ); //$NON-NLS-1$
			} catch( Exception e ) {
				// Undoes the partial start before rethrowing, so that fAgentNotification is null
				// again and the next session retries from scratch.
				fAgentNotification.close();
				fAgentNotification = null;

				throw e;
			}
		}
	}

	private void stopAgentServiceQuery() {
		if( fAgentNotification != null ) {
			fAgentNotification.close();
			getModuleFeedback().debug( Messages.getString( "AgentManager.StoppedQueryMessage_Log"  ) ); //$NON-NLS-1$
			fAgentNotification = null;
		}

		// The domain virtual agents map is emptied even when no query was open.
		fDomainVirtualAgentsMap.clear();
	}

	Map < String, ThornhillAgent > getDomainVirtualAgentsMapInternal () {
		return fDomainVirtualAgentsMap;
	}

	/**
	 * Returns an unmodifiable view, not a copy, so callers see later changes but cannot write
	 * through it.
	 */
	public Map < String, ThornhillAgent > getDomainVirtualAgentsMap () {
		return Collections.unmodifiableMap ( fDomainVirtualAgentsMap );
	}
	
	/**
	 * If the default mapper's constructor throws any exception, a localized error and the
	 * exception detail are logged, and the manager continues with the mapper from
	 * buildSafeInterestingMetricMapper.
	 */
	private void initializeInterestingMetricMapper ( ) {
    	try {
			fInterestingMetricMapper = new DefaultInterestingMetricMapper();
		} catch ( Exception e ) {
			getModuleFeedback().error( getStringLocalizer().IStringLocalizer_getLocalizedString( "Workstation_Log_Interesting_Metric_Map_Error_Message" ) ); //$NON-NLS-1$
			getModuleFeedback().verbose( e );
			fInterestingMetricMapper = DefaultInterestingMetricMapper.buildSafeInterestingMetricMapper(); // fall back on safe default
		}
	}

	/**
	 * The listener reacts to descriptor changes of all features, and every change is passed to the
	 * filter below, which ignores all keys but the database-available one.
	 */
	private void initializeDatabaseAvailabilityHandler () {
        ThornhillFeatureEventAdapter databaseAvailableFeatureListener = new ThornhillFeatureEventAdapter () {
            public void IGizmoEventListener_gizmoDescriptorChanged ( ThornhillGizmoEvent event ) {
                ThornhillFeatureEvent featureEvent = castThornhillEventToThornhillFeatureEvent ( event );
                figureOutIfDatabaseAvailableFromFeatureEvent ( featureEvent.getThornhillFeature () );
            }
        };

        fFeatureManager.addBroadcastAllGizmosListenerWithRewind ( databaseAvailableFeatureListener );
    }

    /**
     * For example, the database-available feature with the value "TRUE" sets the flag to true,
     * while "yes" sets it to false. The eseType check runs only when Java assertions are enabled.
     * Agents are notified on every matching change, even when the value stays the same.
     */
    private void figureOutIfDatabaseAvailableFromFeatureEvent ( ThornhillFeature feature ) {
        String key = feature.getName ();
        String value = feature.getValue ();
        int eseType = feature.getESEType ();
        if ( key.equals ( "introscope.enterprisemanager.database.available" ) ) {
            assert ( eseType == 6 );

            // new Boolean(String) is true only for "true" in any letter case, so a null or other
            // value gives false.
            fIsDatabaseAvailable = new Boolean ( value ).booleanValue ();
            handleDatabaseAvailableFeatureChanged ();
        }
    }

    /**
     * Pushes the current flag to each agent that getAllThornhillAgents returns at the moment of
     * the change.
     */
    private void handleDatabaseAvailableFeatureChanged () {
        ThornhillAgent [] thornhillAgents = getAllThornhillAgents ();
        for ( int i = 0; i < thornhillAgents.length; i++ ) {
            thornhillAgents[i].noticeDatabaseAvailabilityChanged ( fIsDatabaseAvailable );
        } // for
    }

    public boolean isDatabaseAvailable () {
        return fIsDatabaseAvailable;
    }

    /**
     * Receives the callbacks of the asynchronous agent query and turns each one into a base
     * tracking call; it holds no state of its own.
     */
    private class AgentNotificationAdapter extends AAgentNotification {
		/**
		 * Each added agent is announced with its intrinsics as its initial state, and its rewind
		 * is then marked complete right away, in that order.
		 */
		public void agentsAdded ( ESEAgentIntrinsics [] allMatchingAgents ) {
			for ( int i = 0; i < allMatchingAgents.length; i++ ) {
				getModuleFeedback().verbose ( Messages.getString( "AgentManager.AddedAgentMessage_Log" ) + allMatchingAgents[i].getAgentName().toString() ); //$NON-NLS-1$
				getModuleFeedback().verbose ( allMatchingAgents[i].getAgentID().toString() );
				noticeRemoteGizmoAvailable( allMatchingAgents[i].getAgentID(), allMatchingAgents[i] );
				noticeRemoteGizmoRewindComplete( allMatchingAgents[i].getAgentID() );
			}

		}

		/**
		 * noticeAgentRemoved runs first and looks the agent up by its ID, so the agent must still
		 * be known to the base tracking; only after that is the disappearance reported.
		 */
		public void agentsRemoved ( ESEAgentIntrinsics [] allRemovedAgents ) {
			for ( int i = 0; i < allRemovedAgents.length; i++ ) {
				getModuleFeedback().verbose ( Messages.getString( "AgentManager.RemovedAgentMessage_Log" ) + allRemovedAgents[i].getAgentName().toString() ); //$NON-NLS-1$
				getModuleFeedback().verbose ( allRemovedAgents[i].getAgentID().toString() );
				noticeAgentRemoved ( allRemovedAgents[i] );
				noticeRemoteGizmoDisappearance( allRemovedAgents[i].getAgentID() );
			}
		}

		/**
		 * A change only updates the state of the known agent; tracking and the name map are not
		 * touched.
		 */
		public void agentsChanged ( ESEAgentIntrinsics [] allChangedAgents ) {
			for ( int i = 0; i < allChangedAgents.length; i++ ) {
				getModuleFeedback().verbose ( Messages.getString( "AgentManager.ChangedAgentMessage_Log" ) + allChangedAgents[i].getAgentName().toString() ); //$NON-NLS-1$
				getModuleFeedback().verbose ( allChangedAgents[i].getAgentID().toString() );
				noticeRemoteStateChanged( allChangedAgents[i] );
			}
		}

		/**
		 * Called once the initial batch of matches has been delivered, and marks the whole
		 * container's rewind as complete.
		 */
		public void initialMatchesFinished () {
			noticeContainerRewindComplete();
		}
    }

    /**
     * The lookupAgent overloads for an ID or a unique name delegate to the base lookup and cast
     * the result.
     */
    public ThornhillAgent lookupAgent ( ESEAgentID constructID ) {
        return (ThornhillAgent) lookupThornhillGizmo ( constructID );
    }

    public ThornhillAgent lookupAgent ( String uniqueName ) {
        return (ThornhillAgent) lookupThornhillGizmo ( uniqueName );
    }

    /**
     * The findAgent overloads for an ID or a unique name use the base find, which can throw
     * ConstructNotFoundException where the lookup does not.
     */
    public ThornhillAgent findAgent ( ESEAgentID constructID ) throws ConstructNotFoundException {
        return (ThornhillAgent) findThornhillGizmo ( constructID );
    }

    public ThornhillAgent findAgent ( String uniqueName ) throws ConstructNotFoundException {
        return (ThornhillAgent) findThornhillGizmo ( uniqueName );
    }

    /**
     * A zero-length array only carries the element type for getAllThornhillGizmos, so one instance
     * is shared by all calls.
     */
    private static final ThornhillAgent [] kEmptyThornhillAgentArray = new ThornhillAgent [] {};

    public ThornhillAgent [] getAllThornhillAgents () {
        // only here for casting/specialization protocol
        return (ThornhillAgent []) getAllThornhillGizmos ( kEmptyThornhillAgentArray );
    }

    /**
     *
     * @param processToMatch
     * @return         the ThornhillAgent for the agent name, or null if one could not be found
     */
    public ThornhillAgent lookupAgent ( AgentName processToMatch ) {
        // Reads only fAgentLookupMap, so it sees just the agents registered in doTrackGizmo and
        // depends on how AgentName implements equals and hashCode.
        return fAgentLookupMap.get ( processToMatch );
    }

    /**
     * @return         the ThornhillAgent for the agent name
     * @throws ConstructNotFoundException if the agent could not be found
     */
    public ThornhillAgent findAgent ( AgentName processToMatch ) throws ConstructNotFoundException {
        ThornhillAgent result = lookupAgent ( processToMatch );
        if ( result == null ) {
            // The exception carries the localization key of the singular type noun, not the
            // missing agent's name.
            throw new ConstructNotFoundException ( getPrimaryTypeNameSingularLocalizationKey () );
        }
        return result;
    }
    
    /**
     * Finds the virtual agent of a business application, creating it from the caller's intrinsics
     * if it is not yet tracked. Names that do not start with the localized virtual agent prefix
     * always end in ConstructNotFoundException.
     */
    public ThornhillAgent findBusinessApplicationAgent(ESEAgentIntrinsics agentIntrinsics) throws ConstructNotFoundException
    {
    	ThornhillAgent result = null;
    	// The prefix comes from the string localizer, so which names match depends on the
    	// localized resource text.
    	String businessApplicationAgentName = getStringLocalizer().IStringLocalizer_getLocalizedString ( "Business_Application_Metric_Virtual_Agent_Name" );
    	// Only the agent part of the AgentName is compared against the prefix.
    	if(agentIntrinsics.getAgentName().getAgentName().startsWith(businessApplicationAgentName))
    	{
    		 result = lookupAgent( agentIntrinsics.getAgentName() );
    		 if(result == null)
    		 {
    			 // The agent is announced to the base tracking with its ID and intrinsics, and the
    			 // tracked agent it allocates is returned.
    			 result = (ThornhillAgent) noticeRemoteGizmoAvailable( agentIntrinsics.getAgentID(), agentIntrinsics );
    			 // Marks the rewind complete straight after the announcement, in the same way as
    			 // agentsAdded.
    			 noticeRemoteGizmoRewindComplete( agentIntrinsics.getAgentID() );
    		 }
    	}
    	
    	// Result is null here when the prefix did not match, or when neither the lookup nor the
    	// announcement produced an agent.
    	if(result == null)
    	{
    	  throw new ConstructNotFoundException ( getPrimaryTypeNameSingularLocalizationKey () );
    	}
    	else
    		{
    			return result;
    		}
    	
    }

    /**
     * @return        0 or more agents matching the given specifier. IMPORTANT: Result will be non null!
     */
    public ThornhillAgent [] lookupAgent ( IAgentNameSpecifierIgnoringDomain processSpec ) {
        // Scans a snapshot of all tracked agents one by one and keeps the snapshot's order; no
        // match gives an empty array, never null.
        Vector < ThornhillAgent > resultSet = new Vector < ThornhillAgent > ();
        ThornhillAgent [] allAgents = getAllThornhillAgents ();
        for ( int x = 0; x < allAgents.length; x++ ) {
            ThornhillAgent currentAgent = allAgents[ x ];
            if ( processSpec.matchesAgentName ( currentAgent.getAgentName () ) ) {
                resultSet.addElement ( currentAgent );
            }
        }
        ThornhillAgent [] resultArray = new ThornhillAgent [ resultSet.size () ];
        resultSet.copyInto ( resultArray );
        return resultArray;
    }


    /**
     * @return        0 or more agents matching the given specifier. IMPORTANT: Result will be non null!
     */
    public ThornhillAgent [] lookupAgent ( IAgentNameSpecifier processSpec ) {
        // Same scan as the overload above, but the test goes through the domain-aware specifier
        // interface.
        Vector < ThornhillAgent > resultSet = new Vector < ThornhillAgent > ();
        ThornhillAgent [] allAgents = getAllThornhillAgents ();
        for ( int x = 0; x < allAgents.length; x++ ) {
            ThornhillAgent currentAgent = allAgents[ x ];
            if ( processSpec.matchesAgentName ( currentAgent.getAgentName () ) ) {
                resultSet.addElement ( currentAgent );
            }
        }
        ThornhillAgent [] resultArray = new ThornhillAgent [ resultSet.size () ];
        resultSet.copyInto ( resultArray );
        return resultArray;
    }

    public DefaultInterestingMetricMapper getInterestingMetricMapper() {
		return fInterestingMetricMapper;
	}
    
    /**
     * Replaces the mapper without any check, so a null argument is stored as is.
     */
    public void setInterestingMetricMapper ( DefaultInterestingMetricMapper interestingMetricMapper ) {
    	fInterestingMetricMapper = interestingMetricMapper;
    }

    /**
     * Delegates to the feature manager; createSubscriptionSetMonitor uses this value to size each
     * subscription organizer.
     */
    public int getMasterClockQuantumInSeconds () {
        return fFeatureManager.getMasterClockQuantumInSeconds ();
    }

    public IExtendedAction getDatabaseAvailableEnforcementAction () {
        return fFeatureManager.getDatabaseAvailableEnforcementAction ();
    }

    public DomainManager getDomainManager () {
        return fDomainManager;
    }

    /**
     * Each call wraps the given listener in a new AgentEventHandler.
     */
    public IConstructEventListener createTypedConstructEventListener ( IConstructEventListener wrappedConstructListener ) {
        return new AgentEventHandler ( wrappedConstructListener );
    }

    protected ThornhillGizmoEvent allocateTypedGizmoEvent ( int eventID, AThornhillGizmo localGizmo ) {
        ThornhillAgent localAgent = (ThornhillAgent) localGizmo;
        // The event's state is the agent's current intrinsics at the time the event is built.
        return new ThornhillAgentEvent ( eventID, localAgent, localAgent.getCurrentESEAgentIntrinsics () );
    }

    protected ThornhillGizmoEvent allocateTypedGizmoEvent ( int eventID, AThornhillGizmo localGizmo, Object currentState, Object previousState ) {
        // Both state objects are cast to ESEAgentIntrinsics, so any other type throws
        // ClassCastException.
        return new ThornhillAgentEvent ( eventID, (ThornhillAgent) localGizmo, (ESEAgentIntrinsics) currentState, (ESEAgentIntrinsics) previousState );
    }

    protected ThornhillGizmoEvent allocateTypedManagerEvent ( int eventID ) {
        return new ThornhillAgentEvent ( eventID );
    }

    /**
     * The base tracking calls this factory hook; agentsAdded and findBusinessApplicationAgent
     * supply an ESEAgentID and ESEAgentIntrinsics, which the casts require.
     */
    protected AThornhillGizmo allocateThornhillGizmo ( AESEGizmoID remoteConstruct, Object initialState ) {
        return new ThornhillAgent ( this, getEventPump (), (ESEAgentID) remoteConstruct, (ESEAgentIntrinsics) initialState );
    }

    protected void doTrackGizmo ( AThornhillGizmo gizmo ) {
        // The base tracking is updated first, then the name map, so that both hold the agent once
        // the method returns.
        super.doTrackGizmo ( gizmo );
        ThornhillAgent agent = (ThornhillAgent) gizmo;
        // The check runs only with assertions enabled; without them, a second agent with the same
        // name replaces the first one's map entry.
        assert ( !fAgentLookupMap.containsKey ( agent.getAgentName () ) ); // we shouldn't already know about this agent!
        fAgentLookupMap.put ( agent.getAgentName (), agent );
    }

    protected void doUntrackGizmo ( AThornhillGizmo gizmo ) {
        super.doUntrackGizmo ( gizmo );
        ThornhillAgent agent = (ThornhillAgent) gizmo;
        // With assertions disabled, removing a name that is not in the map leaves the map
        // unchanged.
        assert ( fAgentLookupMap.containsKey ( agent.getAgentName () ) ); // we should know about this agent!
        fAgentLookupMap.remove ( agent.getAgentName () );
    }

    protected void doResetGizmoTracking () {
        // The base reset runs first, then the name map is cleared, and the agents that
        // getAllThornhillAgents returns after the reset are torn down.
        super.doResetGizmoTracking ();
        fAgentLookupMap.clear ();
        ThornhillAgent [] allAgents = getAllThornhillAgents ();
        for ( int x = 0; x < allAgents.length; x++ ) {
            ThornhillAgent currentAgent = allAgents[ x ];
            currentAgent.tearDownThornhillAgent ();
        }
    }

    /**
     * Logs the arrival by agent name and returns the gizmo that the base tracking allocates, which
     * findBusinessApplicationAgent depends on.
     */
    protected AThornhillGizmo noticeRemoteGizmoAvailable ( AESEGizmoID newGizmoID, Object initialState ) {
        ESEAgentIntrinsics intrinsics = (ESEAgentIntrinsics) initialState;
        getModuleFeedback().verbose ( getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString ( "Workstation_Noticed_Agent_Arrival_Message", intrinsics.getAgentName().toString() ) ); //$NON-NLS-1$
        return super.noticeRemoteGizmoAvailable ( newGizmoID, initialState );
    }

    protected void noticeRemoteGizmoDisappearance ( AESEGizmoID disappearedRemoteConstruct ) {
        super.noticeRemoteGizmoDisappearance ( disappearedRemoteConstruct );
    }

    private void noticeAgentRemoved ( ESEAgentIntrinsics intrinsics ) {
        ThornhillAgent agent = lookupAgent ( intrinsics.getAgentID () );
        // the api never notifies us of a disappearance for an agent we don't already know about
        Assertion.wilyAssert ( agent != null );
        // The removal intrinsics become the agent's new state, and its current generic state is
        // passed as the previous one.
        agent.noticeRemoteStateChanged ( intrinsics, agent.getCurrentState () ); // we do this to be consistent with notification semantics
        getModuleFeedback().verbose ( getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString ( "Workstation_Noticed_Agent_Unmounted_Message", agent.getAgentName().toString() ) ); //$NON-NLS-1$
    }

    /**
     * Passes the changed intrinsics on to the already known agent.
     */
    private void noticeRemoteStateChanged ( ESEAgentIntrinsics intrinsics ) {
        ThornhillAgent agent = lookupAgent ( intrinsics.getAgentID () );
        // the api never notifies us of a change for an agent we don't already know about
        Assertion.wilyAssert ( agent != null );
        // The incoming intrinsics become the new state, and the agent's current intrinsics are
        // passed as the previous state for the change event.
        agent.noticeRemoteStateChanged ( intrinsics, agent.getCurrentESEAgentIntrinsics () );
    }

    public ThornhillServerConnection getServerConnection ( ) throws ServerNotAvailableException {
        // Each call goes through the nexus manager's login session and may throw
        // ServerNotAvailableException.
        return getNexusManager ().getLoginSession ().getServerConnection ();
    }

    public HistoricalAgentName [] getAvailableHistoricalProcessesOnServer() throws ServerNotAvailableException, HistoricalAgentsException, IllegalActivityException {
        // Queries the whole time range by using HistoricalQueryRange.getAllTime.
        return getAvailableHistoricalProcessesOnServer( HistoricalQueryRange.getAllTime() );
    }

    public HistoricalAgentName [] getAvailableHistoricalProcessesOnServer( HistoricalQueryRange historicalQueryRange ) throws ServerNotAvailableException, HistoricalAgentsException, IllegalActivityException {
        try {
            // HistoricalAgentsException and IllegalActivityException pass through unchanged; the
            // catches below handle the session and transport failures.
            return getAgentService().getHistoricalAgents ( getNexusManager().getSessionToken(), historicalQueryRange );
        }
        catch ( IllegalSessionException e ) {
            // can't happen
            getModuleFeedback().verbose ( e );
            // UnexpectedExceptionError is an Error, so it is unchecked and not declared by this
            // method.
            throw new UnexpectedExceptionError ( e );
        }
        catch ( ConnectionException e ) {
            getModuleFeedback().verbose ( e );
            throw new ServerNotAvailableException ( e );
        }
        catch ( ServiceException e ) {
            getModuleFeedback().verbose ( e );
            throw new ServerNotAvailableException ( e );
        }
    }

    /**
     * Of the checked exceptions, callers see only ServerNotAvailableException and
     * AgentMountException. Unknown agent, illegal activity and illegal session are logged and
     * rethrown as UnexpectedExceptionError.
     */
    public void mountHistoricalProcessOnServer ( AgentName agent ) throws ServerNotAvailableException, AgentMountException {
        try {
            getAgentService().mountHistoricalAgent ( getNexusManager().getSessionToken(), agent );
        }
        catch ( ConnectionException e ) {
            getModuleFeedback().verbose ( e );
            throw new ServerNotAvailableException ( e );
        }
        catch ( ServiceException e ) {
            getModuleFeedback().verbose ( e );
            throw new ServerNotAvailableException ( e );
        }
        catch ( UnknownAgentException e ) {
            // should never happen
            getModuleFeedback().verbose ( e );
            throw new UnexpectedExceptionError ( e );
        }
        catch ( IllegalActivityException e ) {
            // should never happen
            getModuleFeedback().verbose ( e );
            throw new UnexpectedExceptionError ( e );
        }
        catch ( IllegalSessionException e ) {
            // can't happen
            getModuleFeedback().verbose ( e );
            throw new UnexpectedExceptionError ( e );
        }
    }

    public void unmountProcess ( AgentName process ) throws ServerNotAvailableException, UnknownAgentException, AgentStillConnectedException, AgentCannotBeUnmountedException, IllegalActivityException, IllegalSessionException, ConstructNotFoundException {
        // Throws ConstructNotFoundException when the name is not in fAgentLookupMap; otherwise the
        // agent unmounts itself and its exceptions pass through.
        ThornhillAgent agentToUnmount = findAgent ( process );
        agentToUnmount.unmount ();
    }

    /**
     * The body is empty, so timeslice data delivered to the manager itself is dropped here.
     */
    public void noticeRemoteTimesliceDataArrival ( long quantumIndex, MetricData [] metricData ) {
    }

    /**
     * Passes only when the URL, type cookie and frequency arrays are each non-null with exactly
     * one element and values is non-null. For example, two URLs print FAIL along with all four
     * lengths and then trigger the failing assertion. The results go to System.out, not to module
     * feedback.
     */
    public void debug_checkRecentHistoryEventValid ( String [] fullMetricURLs, int [] typeCookies, Frequency [] frequencies, ATimeslicedValue [] values ) {
        if ( fullMetricURLs == null || fullMetricURLs.length != 1 ||
                typeCookies == null || typeCookies.length != 1 ||
                frequencies == null || frequencies.length != 1 ||
                values == null || values.length < 0 ) {
            System.out.print ( "FAIL! recent history event validity check.\nEvent description: " );
            System.out.println (
                    "metricURLS.length: " + ( fullMetricURLs == null ? "null" : String.valueOf ( fullMetricURLs.length ) ) +
                    "typeCookies.length: " + ( typeCookies == null ? "null" : String.valueOf ( typeCookies.length ) ) +
                    "frequencies.length: " + ( frequencies == null ? "null" : String.valueOf ( frequencies.length ) ) +
                    "values.length: " + ( values == null ? "null" : String.valueOf ( values.length ) ) );
            Assertion.wilyAssert ( false );
        } else {
            System.out.println (
                    "\tPASS recent history event validity check" );
        }
    }

    /**
     * The body is empty, so recent history delivered to the manager itself is dropped here.
     */
    public void noticeRemoteRecentHistoryArrival ( long lastQuantumIndex, MetricData [] data, ATimeslicedValue pendingData ) {
    }

    public ISubscriptionSetMonitor createSubscriptionSetMonitor ( ISubscriptionSetDataModelAdapter adapter ) {
        // Each call builds a new organizer from this manager and the current master clock quantum,
        // so monitors share no organizer.
        SubscriptionOrganizer organizer = new SubscriptionOrganizer ( this, getMasterClockQuantumInSeconds () );
        return organizer.createSubscriptionSetMonitor ( getEventPump (), adapter );
    }

    /**
     * Synchronously looks through all agents and returns all that fall under the specified domain.
     *
     * @param domainSpecifier    the specifier to test agents against
     * @return                   array of 0 or more matching agents
     */
    public final ThornhillAgent [] getMatchingAgents ( IDomainSpecifier domainSpecifier ) {
        List < ThornhillAgent > filteredList = new LinkedList < ThornhillAgent > ();	// no need for a synch list here
        ThornhillAgent [] agents = getAllThornhillAgents ();
        for ( int i = 0; i < agents.length; i++ ) {
            if ( domainSpecifier.matchesAgentName ( agents[ i ].getAgentName () ) ) {
                filteredList.add ( agents[ i ] );
            }
        }

        // The result array is sized exactly, and it keeps the order that getAllThornhillAgents
        // returned.
        return filteredList.toArray ( new ThornhillAgent [ filteredList.size () ] );
    }

    /**
     * Returns the shared mapper itself; the feature listener keeps adding mappings to it and
     * removing mappings from it.
     */
    public RecordTypeMapper getRecordTypeMapper () {
        return fRecordTypeMapper;
    }

    /**
     * Decodes a record type mapping from its string encoding; returns null if decoding fails.
     */
    private RecordTypeMapping decodeMapping ( String encoding ) {
        // Each of the three checked failures is logged at debug level and passed to wilyFail; if
        // that returns, null is returned, and all callers skip null.
        RecordTypeMapping mapping = null;
        try {
            mapping = RecordTypeMapping.createFromStringEncoding ( encoding );
        }
        catch ( ClassNotFoundException cnfe ) {
            getModuleFeedback().debug ( cnfe );
            Assertion.wilyFail ( Messages.getString( "AgentManager.RecordTypeUnexpectedException_Log" ) ); //$NON-NLS-1$
        }
        catch ( BadlyFormedNameException bfne ) {
            getModuleFeedback().debug ( bfne );
            Assertion.wilyFail ( Messages.getString( "AgentManager.RecordTypeUnexpectedException_Log" ) ); //$NON-NLS-1$
        }
        catch ( IOException ioe ) {
            getModuleFeedback().debug ( ioe );
            Assertion.wilyFail ( Messages.getString( "AgentManager.RecordTypeUnexpectedException_Log" ) ); //$NON-NLS-1$
        }
        return mapping;
    }
    /**
     * Adds the mapping carried by the feature if it is a fixed or dynamic
     * record type mapping feature.
     */
    private void checkForNewRecordTypeMapping ( ThornhillFeature feature ) {

        // A feature name with the fixed mapping prefix goes to addFixedMapping, one with the
        // dynamic prefix goes to addRecordTypeMapping, and any other name is ignored.
        if ( feature.getName ().startsWith (
                "introscope.enterprisemanager.recordtype.fixedMapping." ) ) {
            RecordTypeMapping mapping = decodeMapping ( feature.getValue () );
            if ( mapping != null ) {
                getRecordTypeMapper ().addFixedMapping ( mapping );
            }
        }
        else if ( feature.getName ().startsWith (
                "introscope.enterprisemanager.recordtype.dynamicMapping." ) ) {
            RecordTypeMapping mapping = decodeMapping ( feature.getValue () );
            if ( mapping != null ) {
                getRecordTypeMapper ().addRecordTypeMapping ( mapping );
            }
        }
    }

    /**
     * Handles checking whether or not a specified mapping feature has disappeared.
     */
    private void checkForRemovedRecordTypeMapping ( ThornhillFeature feature ) {

        // Only dynamic mappings are removed; a fixed mapping feature that disappears leaves its
        // mapping in the mapper.
        if ( feature.getName ().startsWith ( "introscope.enterprisemanager.recordtype.dynamicMapping." ) ) {
            RecordTypeMapping mapping = decodeMapping ( feature.getValue () );
            if ( mapping != null ) {
                getRecordTypeMapper ().removeRecordTypeMapping ( mapping );
            }
        }
    }

    /**
     * Handles updating record type mapping tables when those features become
     * available or disappear
     */
    private class RecordTypeFeatureManagerListener extends FeatureManagerEventAdapter {
        /**
         * A newly available feature may carry a mapping to add.
         */
        public void IGizmoManagerEventListener_gizmoAvailable ( ThornhillGizmoEvent event ) {
            ThornhillFeatureEvent featureEvent = castThornhillEventToThornhillFeatureEvent ( event );
            ThornhillFeature feature = featureEvent.getThornhillFeature ();
            checkForNewRecordTypeMapping ( feature );
        }

        /**
         * A disappearing feature's value is decoded again so that its mapping can be removed.
         */
        public void IGizmoManagerEventListener_gizmoDisappeared ( ThornhillGizmoEvent event ) {
            ThornhillFeatureEvent featureEvent = castThornhillEventToThornhillFeatureEvent ( event );
            ThornhillFeature feature = featureEvent.getThornhillFeature ();
            checkForRemovedRecordTypeMapping ( feature );
        }
    }

}
