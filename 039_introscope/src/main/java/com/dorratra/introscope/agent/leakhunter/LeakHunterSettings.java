/*
 * Reads the LeakHunter configuration once from an IndexedProperties set, checks it, reports each
 * chosen value through the feedback channel as localized messages, and exposes the results through
 * getters. The enable flag is read first. When it is off, every other setting takes its built-in
 * default without being read or logged. The ignore filter is built either way. Only allocation
 * stack-trace collection can change later: a listener registered with the agent rereads that
 * setting whenever the agent's configuration changes.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;

public final class LeakHunterSettings {
	
	/**
	 * All keys share this prefix, and log-file keys nest one level deeper, e.g. the location key
	 * is introscope.agent.leakhunter.logfile.location.
	 */
	private static final String kLeakHunterPropertyPrefix				  	= "introscope.agent.leakhunter.";
	private static final String kLeakHunterLogFilePropertyPrefix		  	= kLeakHunterPropertyPrefix+"logfile."; //$NON-NLS-1$
	
	private static final String kEnablePropertyKey                        	= kLeakHunterPropertyPrefix+"enable"; //$NON-NLS-1$
	private static final String kLogFileAppendPropertyKey                 	= kLeakHunterLogFilePropertyPrefix+"append"; //$NON-NLS-1$
	private static final String kLogFileLocationPropertyKey               	= kLeakHunterLogFilePropertyPrefix+"location"; //$NON-NLS-1$
	private static final String kLeakSensitivityPropertyKey               	= kLeakHunterPropertyPrefix+"leakSensitivity"; //$NON-NLS-1$
	private static final String kTimeoutInMinutesPropertyKey              	= kLeakHunterPropertyPrefix+"timeoutInMinutes"; //$NON-NLS-1$
	private static final String kPotentialLeakLimitPropertyKey            	= kLeakHunterPropertyPrefix+"potentialLeakLimit"; //$NON-NLS-1$
	private static final String kTrackedReferenceLimitPropertyKey           = kLeakHunterPropertyPrefix+"trackedReferenceLimit"; //$NON-NLS-1$
	public  static final String kPollPeriodInSecondsPropertyKey        		= kLeakHunterPropertyPrefix+"pollPeriodInSeconds"; //$NON-NLS-1$
	private static final String kCollectAllocationStackTracesPropertyKey    = kLeakHunterPropertyPrefix+"collectAllocationStackTraces"; //$NON-NLS-1$
	/**
	 * Used as a prefix rather than a full key; the constructor hands it to the properties helper
	 * to gather the ignore entries for BadCollectionFilter.
	 */
	public  static final String kBadCollectionGlobListKeyPrefix          	= kLeakHunterPropertyPrefix+"ignore"; //$NON-NLS-1$

	private static final boolean kEnableDefaultValue 						= false;
	private static final boolean kLogFileAppendDefaultValue 				= false;
	/**
	 * Null is the "no log file" value; loadLogFileLocation also turns an empty configured value
	 * into it.
	 */
	private static final String kLogFileLocationDefaultValue 				= null;
	/**
	 * Valid sensitivities run from 1 to 10; NNewHighsPotentialLeakDetector subtracts one and uses
	 * the result as an index into its two ten-entry tables.
	 */
	private static final int kLeakSensitivityDefaultValue 					= 5;
	/**
	 * Zero means no timeout, which is what hasTimeout reports.
	 */
	public  static final int kTimeoutInMinutesDefaultValue 					= 120;
	private static final int kPotentialLeakLimitDefaultValue 				= 1000;	
	private static final int kTrackedReferenceLimitDefaultValue 			= 100000;
	public  static final int kPollPeriodInSecondsDefaultValue  				= 15;
	private static final boolean kCollectAllocationStackTracesDefaultValue  = false;

	
	private final boolean                   fEnabled;
	private final boolean              		fLogFileAppend;
  private final String                  fLogFileLocation;
	private final int                  fLeakSensitivity;
	/**
	 * Held as a long for the getter but loaded from an int, so it never exceeds Integer.MAX_VALUE.
	 */
	private final long                  fTimeoutInMinutes;
	private final int                  fPotentialLeakLimit;
	private final int                 fTrackedReferenceLimit;
	private final int                  fPollPeriodInSeconds;
	/**
	 * Not final because the configuration listener may replace it after construction, so repeated
	 * reads can return different values.
	 */
	private       boolean      fCollectAllocationStackTraces;

	private final IModuleFeedbackChannel           fFeedback;
	private final IStringLocalizer               fLocalizer;
	private final IResource                         fResource;
	private BadCollectionFilter               fBadCollectionFilter;
	/**
	 * Stays null when no agent is available, and so does fListener.
	 */
	private IAgent                                    fAgent;
	private IConfigurationListener                 fListener;
	
	/**
	 * Order matters: the feedback channel, localizer and resource are stored before any load call
	 * because the loaders log through them and loadLogFileLocation reads fResource, and fEnabled
	 * is loaded before the rest because it decides between reading and defaulting.
	 */
	LeakHunterSettings(IndexedProperties aIndexedProperties, IModuleFeedbackChannel aFeedback, IStringLocalizer aLocalizer, IResource aResource) {		
		fFeedback = aFeedback;
		fLocalizer = aLocalizer;
		fResource = aResource;
				
		fEnabled = loadEnabled(aIndexedProperties);
		
		fLogFileAppend = fEnabled ? loadLogFileAppend(aIndexedProperties) : kLogFileAppendDefaultValue;
		fLogFileLocation = fEnabled ? loadLogFileLocation(aIndexedProperties) : kLogFileLocationDefaultValue;
		fLeakSensitivity = fEnabled ? loadLeakSensitivity(aIndexedProperties) : kLeakSensitivityDefaultValue;
		fTimeoutInMinutes = fEnabled ? loadTimeoutInMinutes(aIndexedProperties) : kTimeoutInMinutesDefaultValue;
		fPotentialLeakLimit = fEnabled ? loadPotentialLeakLimit(aIndexedProperties) : kPotentialLeakLimitDefaultValue;
		fTrackedReferenceLimit = fEnabled ? loadTrackedReferenceLimit(aIndexedProperties) : kTrackedReferenceLimitDefaultValue;
		fPollPeriodInSeconds = fEnabled ? loadPollPeriodInSeconds(aIndexedProperties) : kPollPeriodInSecondsDefaultValue;
		fCollectAllocationStackTraces = fEnabled ? loadCollectAllocationStackTraces(aIndexedProperties) : kCollectAllocationStackTracesDefaultValue;

		// Built regardless of fEnabled, so the ignore list is present even when LeakHunter is off.
		fBadCollectionFilter = new BadCollectionFilter(aIndexedProperties.getAndCondenseAllTrimmedIndexedProperties(kBadCollectionGlobListKeyPrefix));
		
	    // If no agent exists, the exception is swallowed: the settings stay usable, but
	    // fCollectAllocationStackTraces keeps its constructor value because no listener gets
	    // registered.
	    try {
	      fAgent = AgentShim.getAgent();
	      fListener = new IConfigurationListener() {
	        
	        public void onChange(IndexedProperties aNewSettings) {
	          // Reread on every configuration change whatever fEnabled is; only a value that
	          // differs from the current one is applied and logged, so repeated notifications with
	          // the same value stay silent.
	          boolean newCollectAllocationStackTraces = aNewSettings.safeGetBooleanProperty(kCollectAllocationStackTracesPropertyKey, kCollectAllocationStackTracesDefaultValue, getModuleFeedback(), getStringLocalizer());
	          if (fCollectAllocationStackTraces != newCollectAllocationStackTraces) {
	            fCollectAllocationStackTraces = newCollectAllocationStackTraces;
	            // Logged as a plain, unlocalized message through the agent's own feedback channel
	            // rather than fFeedback.
	            fAgent.IAgent_getModuleFeedback().info("Leakhunter CollectAllocationStackTraces property has been updated to " + fCollectAllocationStackTraces);
	          }
	        }
	      };
	      
	      fAgent.addConfigurationListener(fListener);
	   } catch (AgentNotAvailableException anae) {}	  
	}
	
  public IModuleFeedbackChannel getModuleFeedback() {
		return fFeedback;
	}
	
	public IStringLocalizer getStringLocalizer() {
		return fLocalizer;
	}

	
	/**
	 * Logs one localized enabled or disabled message either way, so the startup log always records
	 * the state.
	 */
	private boolean loadEnabled(IndexedProperties aIndexedProperties) {
		boolean enabled = aIndexedProperties.safeGetBooleanProperty(kEnablePropertyKey, kEnableDefaultValue, getModuleFeedback(), getStringLocalizer());
		
		if (enabled) {
			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Settings_Enabled")); //$NON-NLS-1$
		} else {
			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Settings_Disabled")); //$NON-NLS-1$
		}
		
		return enabled;
	}
	
	private boolean loadLogFileAppend(IndexedProperties aIndexedProperties) {
	  return aIndexedProperties.safeGetBooleanProperty(kLogFileAppendPropertyKey, kLogFileAppendDefaultValue, getModuleFeedback(), getStringLocalizer());	  
	}
	
	private String loadLogFileLocation(IndexedProperties aIndexedProperties) {
		// Trimmed, so a value of only spaces becomes empty and is then treated the same as an
		// absent key.
		String logFileLocation = aIndexedProperties.getTrimmedProperty(kLogFileLocationPropertyKey, kLogFileLocationDefaultValue); 
		if(logFileLocation!=null && logFileLocation.length()==0) {
		  logFileLocation = null;
		}
		
		if(logFileLocation == null) {
			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Settings_No_Log_File")); //$NON-NLS-1$
		}
		else {
		  File logFile = new File(logFileLocation);
		  
		  // Only relative paths are rewritten, and only when a resource is known and is a file;
		  // otherwise the path goes on to canonicalization as given.
		  if(!logFile.isAbsolute() && fResource!=null && fResource.IResource_isFileResource()) {
		    File newLogFile = new File(logFile.getAbsolutePath());
		    String parentPath = newLogFile.getParent();
		    String userDir = System.getProperty("user.dir"); 
		    // A relative path resolved against the working directory is rebased onto the resource
		    // file's directory, e.g. logs/lh.log with the resource at /opt/agent/agent.profile
		    // becomes /opt/agent/logs/lh.log; if the parent falls outside user.dir, the
		    // working-directory absolute path is kept.
		    if (parentPath.startsWith(userDir)) {
		      File resourceFile = new File(fResource.IResource_getLocation());
		      File parentFile = resourceFile.getParentFile();
		      logFileLocation = parentFile.getPath() + File.separator + logFileLocation;
		    }
		    else
		      logFileLocation = newLogFile.getAbsolutePath();
	    }
		  
		  // The stored location is the canonical form of whichever path was chosen above.
		  ExtendedFile script = new ExtendedFile(logFileLocation);		 
		  logFileLocation = script.safeGetCanonicalPath();
		}

		return logFileLocation;
	}
	
	private int loadLeakSensitivity(IndexedProperties aIndexedProperties) {
		int leakSensitivity = aIndexedProperties.safeGetIntProperty(kLeakSensitivityPropertyKey, kLeakSensitivityDefaultValue, getModuleFeedback(), getStringLocalizer());
		
		// Inclusive range check; a value such as 0 or 11 logs the invalid value together with the
		// default and falls back to 5, which keeps the detector's table index within 0..9.
		if (leakSensitivity >= 1 && leakSensitivity <= 10) {
			getModuleFeedback().info(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"LeakHunter_Settings_Leak_Sensitivity", //$NON-NLS-1$
							String.valueOf(leakSensitivity)));
		} else {
			getModuleFeedback().info(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"LeakHunter_Settings_Invalid_Leak_Sensitivity", //$NON-NLS-1$
							String.valueOf(leakSensitivity),
							String.valueOf(kLeakSensitivityDefaultValue)));
			leakSensitivity = kLeakSensitivityDefaultValue;
		}
		
		return leakSensitivity;
	}
	
	private int loadTimeoutInMinutes(IndexedProperties aIndexedProperties) {
		// Read as non-negative, so 0 is accepted and logged as "no timeout" instead of being
		// rejected.
		int timeoutInMinutes = aIndexedProperties.safeGetNonNegativeIntProperty(kTimeoutInMinutesPropertyKey, kTimeoutInMinutesDefaultValue, getModuleFeedback(), getStringLocalizer());
		
		if (timeoutInMinutes == 0) {
			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Settings_No_Timeout")); //$NON-NLS-1$
		} else {
			getModuleFeedback().info(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"LeakHunter_Settings_Timeout_In_Minutes", //$NON-NLS-1$
							String.valueOf(timeoutInMinutes)));
		}
		
		return timeoutInMinutes;
	}
	
	private int loadPotentialLeakLimit(IndexedProperties aIndexedProperties) {
		int potentialLeakLimit = kPotentialLeakLimitDefaultValue;
		// Logged only when the key is present; an absent key silently keeps the default of 1000.
		if(aIndexedProperties.getProperty(kPotentialLeakLimitPropertyKey) != null) {
			potentialLeakLimit = aIndexedProperties.safeGetPositiveIntProperty(kPotentialLeakLimitPropertyKey, kPotentialLeakLimitDefaultValue, getModuleFeedback(), getStringLocalizer());
			
			getModuleFeedback().info(
         getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
             "LeakHunter_Settings_Potential_Leak_Limit", //$NON-NLS-1$
              String.valueOf(potentialLeakLimit)));
		}
		
		return potentialLeakLimit;
	}

	private int loadTrackedReferenceLimit(IndexedProperties aIndexedProperties) {
		int potentialLeakLimit = kTrackedReferenceLimitDefaultValue;
		// Same pattern as the potential-leak limit: an absent key silently keeps 100000, and a
		// present one is read as a positive int and logged.
		if(aIndexedProperties.getProperty(kTrackedReferenceLimitPropertyKey) != null) {
			potentialLeakLimit = aIndexedProperties.safeGetPositiveIntProperty(kTrackedReferenceLimitPropertyKey, kTrackedReferenceLimitDefaultValue, getModuleFeedback(), getStringLocalizer());
			
			getModuleFeedback().info(
         getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
             "LeakHunter_Settings_Tracked_Reference_Limit", //$NON-NLS-1$
              String.valueOf(potentialLeakLimit)));
		}
		return potentialLeakLimit;
	}
	
  private int loadPollPeriodInSeconds(IndexedProperties aProps) {
    int pollPeriodInSeconds = kPollPeriodInSecondsDefaultValue;
    // An absent key silently keeps the 15-second default.
    if (aProps.getProperty(kPollPeriodInSecondsPropertyKey) != null) {
      pollPeriodInSeconds = aProps.safeGetPositiveIntProperty(kPollPeriodInSecondsPropertyKey, kPollPeriodInSecondsDefaultValue, getModuleFeedback(), getStringLocalizer());
    
      getModuleFeedback().info(
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
            "LeakHunter_Settings_Polling_Period", //$NON-NLS-1$
            String.valueOf(pollPeriodInSeconds)));
    }
    return pollPeriodInSeconds;
  }
	
  private boolean loadCollectAllocationStackTraces(IndexedProperties aIndexedProperties) {
    boolean collectAllocationStackTraces = aIndexedProperties.safeGetBooleanProperty(kCollectAllocationStackTracesPropertyKey, kCollectAllocationStackTracesDefaultValue, getModuleFeedback(), getStringLocalizer());
    
    if (collectAllocationStackTraces) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Settings_Collect_Allocation_Stack_Traces")); //$NON-NLS-1$
    } else {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("LeakHunter_Settings_Do_Not_Collect_Allocation_Stack_Traces")); //$NON-NLS-1$
    }
    
    return collectAllocationStackTraces;
  }
  
	public boolean isEnabled() {
		return fEnabled;
	}
	
	public boolean isAppendMode() {
	  return fLogFileAppend;
	}
	
	public String getLogFileLocation() {
	  return fLogFileLocation;
	}
	
	public int getLeakSensitivity() {
		return fLeakSensitivity;
	}
	
	/**
	 * True only for a positive value; the configured 0 means no timeout and gives false.
	 */
	public boolean hasTimeout() {
		if (fTimeoutInMinutes > 0) {
			return true;
		}
		return false;
	}
	
	public long getTimeoutInMinutes() {
		return fTimeoutInMinutes;
	}
	
	public int getPotentialLeakLimit() {
		return fPotentialLeakLimit;
	}
	
	public int getTrackedReferenceLimit() {
		return fTrackedReferenceLimit;
	}
	
	public int getPollPeriodInSeconds() {
		return fPollPeriodInSeconds;
	}
	
	/**
	 * May change after construction through the configuration listener, so callers should not
	 * cache it.
	 */
	public boolean collectAllocationStackTraces() {
		return fCollectAllocationStackTraces;
	}
	
	/**
	 * Changes, at runtime, the same filter instance that getBadCollectionFilter returns.
	 */
	public void addToIgnoreList(String aClassName) {
		fBadCollectionFilter.ignoreClassOfName(aClassName);
	}
	
	public BadCollectionFilter getBadCollectionFilter() {
		return fBadCollectionFilter;
	}
}
