package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.Glob;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Map;

/**
 * This services detects HTTP errors and uncaught Exceptions in the executing
 * threads. When an error is detected a snapshot of the current and past running
 * stack is assembled up to the thread entry point and is sent to the
 * EM.
 */
public class ErrorReportingService extends ASimpleService {
	
	/**
	 * Read with a default of true, so snapshot collection is on unless this key turns it off.
	 */
	public static final String EnabledKey = "introscope.agent.errorsnapshots.enable";
	public static final String ThrottleKey = "introscope.agent.errorsnapshots.throttle";
	/**
	 * Used by the throttle readers when ThrottleKey is absent.
	 */
	public static final int DefaultThrottle = 10;
	/**
	 * Any property starting with this prefix, such as ignore0 or ignore1, adds one glob pattern.
	 */
	public static final String IgnoreKeyPrefix = "introscope.agent.errorsnapshots.ignore";
    /**
     * The set of Glob objects to search through to identify glob
     * patterns which should be ignored.  Note: This value is set when the attribute
     * "introscope.agent.errorsnapshots.ignore<x>" changes in a config file.
     */
	private static Glob[] IgnoreGlobs = new Glob[0];
	
	private IAgent fAgent;
	private ErrorSnapshotFeatureFactory fErrorSnapshotFeatureFactory;
	private boolean fHasServiceStarted = false;
	private boolean fIsAgentInOldConfig = false;
	/**
	 * Static and public because ErrorSnapshotFeature reads it on every frame pop to decide whether
	 * to send a snapshot.
	 */
	public static boolean fIsSnapshotEnabled = false;

	/**
	 * The String array containing the Strings comprising
	 * properties "introscope.agent.errorsnapshots.ignore<x>".
	 */
	private String[] fIgnoreGlobPatterns = new String[0];
	
	private IConfigurationListener fListener;
	
    public ErrorReportingService(){
        super("Error Reporting");
    }

	protected void doStartService(IAgent agent, Map parameters) throws Exception {
	    // Set first because configureIgnores and updateSnapshotCollectionStatus report through
	    // fAgent.
	    fAgent = agent;
	    
		// Determine the configuration mode. Error Reporting works in both configuration modes.
		ComponentTracer componentTracer = agent.IAgent_getComponentTracer();
		// Read before updateSnapshotCollectionStatus, which registers the snapshot feature factory
		// only in old mode.
		fIsAgentInOldConfig = componentTracer.isAgentOldMode();
		
		configureIgnores(agent.IAgent_getIndexedProperties());

		updateSnapshotCollectionStatus(agent.IAgent_getIndexedProperties());

		agent.IAgent_getModuleFeedback().info("Started Error Reporting service");
		// Set before the listener is registered, and the listener does nothing until this flag is
		// true.
		fHasServiceStarted = true;
				
		
		fListener = new ErrorIgnoresConfigurationListener(this);
		agent.addConfigurationListener(fListener);
	}

	private void updateSnapshotCollectionStatus(IndexedProperties props) {
		boolean newState = props.safeGetBooleanProperty(EnabledKey, true, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());

		// The factory is created and registered at most once; later config changes only toggle the
		// enabled flag.
		if (fIsAgentInOldConfig && fErrorSnapshotFeatureFactory == null) {
			fErrorSnapshotFeatureFactory = new ErrorSnapshotFeatureFactory(fAgent);
			fAgent.getBlameStackFeatureAdministrator().addFeatureFactory(fErrorSnapshotFeatureFactory);
		}
		
		// Logs only on a real change, so repeated config reloads with the same value stay quiet.
		if (fIsSnapshotEnabled != newState) {
			fIsSnapshotEnabled = newState;
			if (!fIsSnapshotEnabled) {
				fAgent.IAgent_getModuleFeedback().info("Error snapshot collection has been disabled");
			} else {
				fAgent.IAgent_getModuleFeedback().info("Error snapshot collection has been enabled");
			}
		}
	}

	/**
	 * This method gets all the attributes for "introscope.agent.errorsnapshots.ignore<x>"
	 * and adds the corresponding Glob objects to the IgnoreGlobs array.  This will ensure
	 * that the throwing of any exception message matching one of these glob patterns does
	 * not result in an error snapshot being generated to be sent to the server.
	 * 
	 * @param props The instance of IndexedProperties.
	 */
	private void configureIgnores(IndexedProperties props) {
		// A missing prefix is treated as an empty list, which clears all ignores.
		String[] globPatterns = props.getAndCondenseAllTrimmedIndexedProperties(IgnoreKeyPrefix);
		if (globPatterns == null) {
			globPatterns = new String[0];
		}
		
        ArrayList globsList = new ArrayList();
        // check if current globs patterns is equal to the glob patterns currently cached
        if ( fIgnoreGlobPatterns.length == globPatterns.length )
        {
        	// Order matters: the same patterns in a different order count as a change and rebuild
        	// the globs.
        	boolean sameLength = true;
	        for ( int i = 0; i < fIgnoreGlobPatterns.length; i++ )
	        {
	        	if (!fIgnoreGlobPatterns[i].equals( globPatterns[i] ))
	        	{
	        		sameLength = false;
	        		break;
	        	}
	        }
	        
        	// if they are equal, do nothing and return from the method
	        if (sameLength) return;
        }
        
        // update cached glob patterns
        fIgnoreGlobPatterns = globPatterns;
        
        // create Glob objects and update IgnoreGlobs
        for ( int i = 0; i < globPatterns.length; i++ ) {
            globsList.add( new Glob( globPatterns[i] ) );
            fAgent.IAgent_getModuleFeedback().info("Configured error reporting to ignore errors matching " + globPatterns[i] );
        }
        if ( globPatterns.length == 0 ) {
            fAgent.IAgent_getModuleFeedback().info("Configured error reporting to not ignore any errors. Ignore list was disabled" );
        }
        
        // Replaced with a new array only after every Glob is built, never filled in place.
        IgnoreGlobs = (Glob[]) globsList.toArray( new Glob[ globsList.size() ] );
	}

	/**
	 * This global checks the passed String parameter against the Glob objects in
	 * <code>IgnoreGlobs</code>.  If any of them matches, then this exception message
	 * should not result in an error snapshot being generated and sent to EM.
	 * 
	 * @param errorMessage The String containing the exception message.
	 * @return true if a match is found among the glob patterns, false otherwise.
	 */
	public static boolean shouldIgnore(String errorMessage) {
        // With no patterns configured this always returns false.
        for (int i = 0; i < IgnoreGlobs.length; i++) {
            if (IgnoreGlobs[i].matches(errorMessage)){
                return true;
            }
        }
        return false;
    }
	
	public static boolean flagErrorInManagedApplication(String errorMessage) {
		return ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
	}

	/**
	 * Static nested class holding an explicit parent, so config changes reach the service's
	 * private methods.
	 */
	private static class ErrorIgnoresConfigurationListener implements IConfigurationListener {
		ErrorReportingService parent;
		public ErrorIgnoresConfigurationListener(ErrorReportingService parent) {
			this.parent = parent;
		}

		public void onChange(IndexedProperties props) {
			if (parent.fHasServiceStarted) {
				// Ignores are updated before the enabled state, so a reload that turns snapshots
				// on already uses the new ignore list.
				parent.configureIgnores(props);
				parent.updateSnapshotCollectionStatus(props);
			}
		}
	}
}
