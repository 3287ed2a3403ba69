package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.EnvironmentPropertiesHandler;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

final class EnterpriseAgentNamingPolicy {
    /**
     * Sleep between initial naming attempts. The appserver wait is reduced by this amount on each
     * run after the first.
     */
    private static final int kInitialAgentNamingSleepTimeInMillis = 15000;

    public static final String kDefaultAgentNameSystemPropertyKey
            = "com.dorratra.introscope.agent.agentName";
    /**
     * Each of these is replaced by '_' during cleanup, so "a|b" becomes "a_b".
     */
    public static final char [] kIllegalAgentNameChars = {'%', '|', ':'};

    // ========================================================================
    // The agent this policy names.
    // ========================================================================
    private final EnterpriseAgent fAgent;

    // ========================================================================
    // Members used for initial agent naming.
    // ========================================================================

    //Initial agent naming runs as a heartbeat behavior.
    private IRegisteredBehavior fInitialAgentNamingBehavior = null;
    private Object fInitialAgentNamingBehaviorLock = new Object();

    //Agent name as configured, before cleanup.
    private String fUnscrubbedConfiguredAgentName = null;
    /**
     * Guards fUnscrubbedConfiguredAgentName, which is written by setAgentName and read by both
     * heartbeat behaviors.
     */
    private final Object fAgentNameLock = new Object();

    // ========================================================================
    // Members used for auto-renaming the agent after it is named.
    // ========================================================================
    private IRegisteredBehavior fAgentRenamingBehavior = null;
    private Object fAgentRenamingBehaviorLock = new Object();

    // ========================================================================
    // Constructor
    // ========================================================================
    public EnterpriseAgentNamingPolicy (EnterpriseAgent agent) {
        fAgent = agent;
    }

    private IndexedProperties getProperties () {
        return fAgent.IAgent_getIndexedProperties ();
    }

    private IStringLocalizer getStringLocalizer() {
        return (fAgent.IAgent_getStringLocalizer());
    }

    private IModuleFeedbackChannel getModuleFeedback () {
        return fAgent.IAgent_getModuleFeedback ();
    }

    // ========================================================================
    // Returns true if a name is available from the default or custom system
    // property, or if auto naming through the appserver is enabled.
    // ========================================================================
    public boolean canAutoNameAgent () {
        // Step one: check for an agent name specified by to the default
        // system property.
        try {
            String agentName = System.getProperty
                    (kDefaultAgentNameSystemPropertyKey);

            if (!StringUtils.isEmpty (agentName)) {
                return true;
            }
        }
        catch (SecurityException se) {
            // Nothing to do - carry on to step two.
        }

        //Step two: check for an agent name specified by a custom system
        //property.
        String agentNameSystemKey = getProperties ().getTrimmedProperty
            ("introscope.agent.agentNameSystemPropertyKey");

        if (!StringUtils.isEmpty (agentNameSystemKey)) {
            try {
                // The key comes from the agent properties. A blank key skips straight to step
                // three.
                String agentName = System.getProperty (agentNameSystemKey);

                if (!StringUtils.isEmpty (agentName)) {
                    return true;
                }
            }
            catch (SecurityException se) {
                // Nothing to do - carry on to step three.
            }
        }

        //Step three: We may have to ask the appserver for a name.
        boolean step3Enabled =
            (getProperties ().getBooleanProperty (
                    "introscope.agent.agentAutoNamingEnabled",
                    false));

        return (step3Enabled);
    }

    public void nameAgentAsync () {
        // The lock pairs with stopInitialAgentNamingBehavior, so removal sees the behavior stored
        // here. The retry countdown in InitialAgentNamingBehavior subtracts the same sleep value
        // on each later run.
        synchronized (fInitialAgentNamingBehaviorLock) {
            fInitialAgentNamingBehavior =
                fAgent.IAgent_getCommonHeartbeat ().addBehavior (
                    new InitialAgentNamingBehavior (),
                    "InitialAgentNamingBehavior",
                    true,
                    kInitialAgentNamingSleepTimeInMillis,
                    true);
        }
    }

    private void startAutoRenameAgentBehavior () {
        int sleepTimeInMinutes =
            getProperties().safeGetNonNegativeIntProperty(
                    "introscope.agent.agentAutoRenamingIntervalInMinutes",
                    10,
                    getModuleFeedback (),
                    getStringLocalizer ());

        // For example, the default 10 minutes gives 600000 ms. A value of 0 turns auto renaming
        // off, and no behavior is registered.
        long autoRenamingSleepTimeInMillis = 60000 * sleepTimeInMinutes;

        if (autoRenamingSleepTimeInMillis == 0) {
            getModuleFeedback().info(getStringLocalizer().
                IStringLocalizer_getLocalizedString
                ("Agent_Auto_Renaming_Disabled_Message"));
        }

        else {
            getModuleFeedback().info(getStringLocalizer().
                IStringLocalizer_getFormattedLocalizedString
                ("Agent_Auto_Renaming_Enabled_Message",
                 Integer.toString(sleepTimeInMinutes)));

            fAgentRenamingBehavior = fAgent.IAgent_getCommonHeartbeat ().
                addBehavior(
                    new AutoRenamingAgentBehavior (),
                    "AutoRenamingAgentBehavior",
                    true,
                    autoRenamingSleepTimeInMillis,
                    false);
        }
    }

    // ========================================================================
    // Returns the return value of getCommonHeartbeat().removeBehavior
    // ========================================================================
    private boolean stopInitialAgentNamingBehavior () {
        synchronized (fInitialAgentNamingBehaviorLock) {
            return (fAgent.IAgent_getCommonHeartbeat().removeBehavior
                (fInitialAgentNamingBehavior));
        }
    }

    // ========================================================================
    // Append the suffix system property to the agent name, stop initial
    // naming when this is the first name, clean up the name and set it on
    // the agent.
    // ========================================================================
    private void setAgentName (String agentName) {
        // You cannot set the agent name to null.
        Assertion.wilyAssert (agentName != null,
                "Should not attempt to set agent name to null in " +
                "EnterpriseAgentNamingPolicy.setAgentName");

        if (agentName != null && agentName.length() > 0) {
            // The suffix is appended only to a non-empty name, before the name is stored or
            // cleaned. For example, "web1" with suffix "-east" becomes "web1-east". An empty name
            // is left for cleanupAgentName to replace.
            String agentSuffix = System.getProperty(
                    "com.dorratra.introscope.agent.agentNameSuffix", "");
            agentName = agentName + agentSuffix;
        }

        boolean firstAgentName = false;

        synchronized (fAgentNameLock) {
            // A null stored name means the agent has never been named. This is the test both for
            // stopping initial naming and for allowing renames.
            if (fUnscrubbedConfiguredAgentName == null) {
                firstAgentName = true;
            }

            fUnscrubbedConfiguredAgentName = agentName;
        }


        // This is what ends the initial naming behavior. The first name set, from any source
        // including the fallback names, removes it. Later renames skip the removal.
        if (firstAgentName == true) {
            stopInitialAgentNamingBehavior ();
        }

        agentName = cleanupAgentName (agentName);

        fAgent.setAgentName (agentName);
    }

    /**
     *
     * @param agentName Non-null
     */
    private void renameAgentIfNameChanged (String agentName) {
        synchronized (fAgentNameLock) {
            // We are only authorized to rename the agent if we have already
            // in fact named it before.
            if (fUnscrubbedConfiguredAgentName != null) {
                // If we have already named the agent, then we are fine
                // with setting its name again as long as the names
                // *are different*
                if (fUnscrubbedConfiguredAgentName.compareTo (agentName) != 0) {
                    // Java monitors are reentrant, so setAgentName can take fAgentNameLock again
                    // while it is held here. The comparison is against the stored name as it was
                    // before cleanup, suffix included.
                    setAgentName (agentName);
                }

            }
        }
    }

    // ========================================================================
    // If a value is found, non-null and not the empty string will be
    // returned.
    // ========================================================================
    private String getAgentNameFromDefaultSystemProperty () {
        String agentName = null;

        // Key order matters. The full key wins over the short "agentName" key, and both system
        // properties are checked before any environment property.
        String [] defaultSystemProperty = {kDefaultAgentNameSystemPropertyKey, "agentName"};

        for (int i=0; i<defaultSystemProperty.length; i++) {
            try {
                // agentName is checked just below.
                agentName = System.getProperty (defaultSystemProperty[i]);
            }
            catch (SecurityException se) {

                //Log the Security exception at the info level.
                getModuleFeedback().info(getStringLocalizer().
                        IStringLocalizer_getFormattedLocalizedString
                        ("Agent_Security_Exception_Getting_Agent_Name_From_System_Property_Message",
                                defaultSystemProperty[i]));
            }

            // After a SecurityException, agentName keeps the earlier null or empty value, so this
            // check moves on to the next key.
            if (!StringUtils.isEmpty (agentName)) {
                getModuleFeedback().info(getStringLocalizer().
                        IStringLocalizer_getFormattedLocalizedString
                        ("Agent_Got_Agent_Name_From_Default_System_Property_Message",
                                agentName,defaultSystemProperty[i]));
                return (agentName);
            }

            else {
                //INFO messages
                getModuleFeedback().info(getStringLocalizer().
                        IStringLocalizer_getFormattedLocalizedString
                                ("Agent_Missing_Or_Blank_Default_Default_Agent_Name_System_Property_Message",
                                 defaultSystemProperty[i]));
            }
        }

        // Also look in the environment properties.
        EnvironmentPropertiesHandler envPropertyhandler = EnvironmentPropertiesHandler.getInstance();
        // Environment properties are read only when neither system property gave a non-empty name.
        // Nothing is logged for them.
        if (envPropertyhandler != null && envPropertyhandler.hasData()) {
            for (int i=0; i<defaultSystemProperty.length; i++) {
            	agentName = envPropertyhandler.getProperty(defaultSystemProperty[i]);
            	if (!StringUtils.isEmpty(agentName)) {
            		return agentName;
            	}
            }
        }
        // Not finding a name here is not an error condition.
        return (null);
    }

    // ========================================================================
    // Find the custom system property from which we're going to read our
    // agent name. Return null if the property isn't set, if it is set but
    // there is no value associated with it, or if getting a handle to the
    // value is blocked by a security manager.
    // ========================================================================
    private String getAgentNameFromCustomSystemProperty () {
        String agentName = null;

        String agentNameSystemKey = getProperties().getTrimmedProperty(
                "introscope.agent.agentNameSystemPropertyKey");

        if (StringUtils.isEmpty(agentNameSystemKey)) {
            getModuleFeedback().info(getStringLocalizer().
                    IStringLocalizer_getFormattedLocalizedString("Agent_Missing_Or_Blank_Custom_Agent_Name_System_Property_Key_Message",
                    "introscope.agent.agentNameSystemPropertyKey"));

            return null;
        }

        try {
            agentName = System.getProperty(agentNameSystemKey);
        } catch (SecurityException se) {
            getModuleFeedback().info(getStringLocalizer().
                    IStringLocalizer_getFormattedLocalizedString
                    ("Agent_Security_Exception_Getting_Agent_Name_From_System_Property_Message",
                     agentNameSystemKey));
            return (null);
        }

        if (StringUtils.isEmpty(agentName)) {
            getModuleFeedback().info(getStringLocalizer().
                    IStringLocalizer_getFormattedLocalizedString
                    ("Agent_Missing_Or_Blank_Default_Custom_Agent_Name_System_Property_Message",
                     agentNameSystemKey));
            return null;
        }

        getModuleFeedback().info(getStringLocalizer().
                IStringLocalizer_getFormattedLocalizedString
                ("Agent_Got_Agent_Name_From_Custom_System_Property_Message",
                 agentName, agentNameSystemKey));
        return agentName;
    }

    private String getAgentNameFromAppserver()
            throws CallbackFailedTemporarilyException,
            CallbackFailedPermanentlyException {
        String agentName = null;

        agentName = fAgent.IAgent_getEnvironmentAdministrator().
                        getAppserverGeneratedAgentName();

        // An empty appserver name is reported as a temporary failure, so callers retry instead of
        // treating it as final.
        if (StringUtils.isEmpty(agentName)) {
            throw new CallbackFailedTemporarilyException(
                new SimpleLocalizableMessage (
                    "Agent_Empty_Appserver_Generated_Agent_Name_Message"));
        }

        return (agentName);
    }


    // ========================================================================
    // Get the value of the Wily property introscope.agent.agentName, or null
    // if none was specified.
    // ========================================================================
    private String getAgentNameFromWilyProperty ()
    {
        String agentName = getProperties().getProperty(
                "introscope.agent.agentName");

        if (StringUtils.isEmpty(agentName)) {
            getModuleFeedback().info(getStringLocalizer().
                    IStringLocalizer_getFormattedLocalizedString
                    ("Agent_Missing_Or_Blank_Agent_Name_Wily_Property_Message",
                    "introscope.agent.agentName"));

            return null;
        }

        getModuleFeedback().info(getStringLocalizer().
                IStringLocalizer_getFormattedLocalizedString
                ("Agent_Got_Agent_Name_From_Wily_Property_Message",
                 agentName, "introscope.agent.agentName"));

        return agentName;
    }

    // ========================================================================
    // Return the default name that will be assigned to the agent this episode
    // if any other source(s) from which the agent could receive a name fail.
    // ========================================================================
    private String getDefaultAgentName () {
        // Log default agent name and return.
        getModuleFeedback().info(getStringLocalizer().
                IStringLocalizer_getFormattedLocalizedString
                ("Agent_Using_Default_Agent_Name",
                 "UnknownAgent"));

        return ("UnknownAgent");
    }

    // ========================================================================
    // Return the name used when auto naming is disabled and no other source
    // gave a name.
    // ========================================================================
    private String getUnnamedAgentName () {
        // Log unnamed agent name and return.
        getModuleFeedback().info(getStringLocalizer().
          IStringLocalizer_getFormattedLocalizedString
          ("Agent_Using_Unnamed_Agent_Name",
           "UnnamedAgent"));
        return ("UnnamedAgent");
    }

    // ========================================================================
    // This class encapsulates the behavior that allows an agent to set
    // its own name and identify itself to the Enterprise Manager without
    // admin intervention.
    // ========================================================================
    private final class InitialAgentNamingBehavior
       implements ITimestampedRunnable
    {
        private long fStartupDelayInMillis;
        private boolean fFirstTry = true;
        /**
         * Set once on the first run. Later changes to the property are not seen by this behavior.
         */
        private boolean fStep3Enabled = false;

        /**
         * For example, the default 120 seconds is kept as 120000 ms and counted down on each later
         * run.
         */
        public InitialAgentNamingBehavior () {
            //The configured delay is in seconds; it is kept here in
            //milliseconds.
            fStartupDelayInMillis = 1000 *
                getProperties().safeGetNonNegativeIntProperty(
                        "introscope.agent.agentAutoNamingMaximumConnectionDelayInSeconds",
                        120,
                        getModuleFeedback (),
                        getStringLocalizer ());
        }

        // ====================================================================
        // Naming algorithm:
        //   1) Use the default system properties or the environment
        //      properties, then the custom system property, if set.
        //   2) If auto naming is enabled, ask the appserver for a name until
        //      it succeeds, fails permanently or the delay runs out.
        //   3) Fallback: use the Wily property if set, otherwise
        //      'UnknownAgent' if auto naming is enabled, else 'UnnamedAgent'.
        // ====================================================================
        public void ITimestampedRunnable_execute (long nowInMillis) {

            String agentName = null;

            // The system properties and the auto naming decision are handled on the first run
            // only. Later runs go straight to the appserver when auto naming is enabled.
            if (fFirstTry) {
                fFirstTry = false;
                getModuleFeedback().info(getStringLocalizer().
                        IStringLocalizer_getLocalizedString("Agent_Naming_Algorithm_Beginning_Message"));

                // The system properties are only checked on the first try.
                agentName = getAgentNameFromDefaultSystemProperty();
                if (agentName == null) {
                     agentName = getAgentNameFromCustomSystemProperty();
                }
                // A name from a system property is used as is. Neither the appserver nor auto
                // renaming is involved.
                if (agentName != null) {
                    setAgentName(agentName);
                    return;
                }

                // Decide once whether the appserver is asked for a name.
                fStep3Enabled =
                    (getProperties().safeGetBooleanProperty(
                            "introscope.agent.agentAutoNamingEnabled",
                            false,
                            getModuleFeedback (),
                            getStringLocalizer ()));

                if (fStep3Enabled) {
                    getModuleFeedback().info(getStringLocalizer().
                            IStringLocalizer_getLocalizedString("Agent_Agent_Auto_Naming_Enabled_Message"));

                    getModuleFeedback().info(getStringLocalizer().
                            IStringLocalizer_getFormattedLocalizedString
                            ("Agent_Agent_Auto_Naming_Delaying_Connection_Message",
                             Long.toString(fStartupDelayInMillis / 1000)));

                }

                else {
                    getModuleFeedback().info(getStringLocalizer().
                            IStringLocalizer_getLocalizedString
                            ("Agent_Agent_Auto_Naming_Disabled_Message"));
                }
            }

            else {
                // Every run after the first uses up one sleep period of the remaining wait. With
                // the default 120 seconds the wait goes 120000, 105000 and so on down to 0 on the
                // ninth run, so the appserver is asked nine times before giving up. A wait of 0
                // allows only the first attempt.
                fStartupDelayInMillis -=
                        kInitialAgentNamingSleepTimeInMillis;
            }

            //Step 3 stuff

            if (fStep3Enabled) {
                boolean step3FailedPermanently = false;

                try {
                    agentName = getAgentNameFromAppserver ();
                }
                catch (CallbackFailedTemporarilyException cfte) {
                    getModuleFeedback().info(cfte.
                            ILocalizableException_getLocalizableMessage().
                            ILocalizableMessage_getLocalizedMessage
                                (getStringLocalizer ()));

                    if (cfte.getCause () != null) {
                        getModuleFeedback().verbose (cfte.getCause ());
                    }
                }

                catch (CallbackFailedPermanentlyException cpfe) {
                    getModuleFeedback().info(getStringLocalizer().
                            IStringLocalizer_getLocalizedString("Agent_Appserver_Agent_Naming_Permanently_Failed_Message"));

                    getModuleFeedback().verbose (cpfe);
                    step3FailedPermanently = true;

                    //Got a permanent failure. There is no point in trying
                    //the appserver again.
                }

                // An appserver name is followed by auto renaming, so later changes on the
                // appserver are picked up.
                if (agentName != null) {
                    // Use this value as the agent name, start auto renaming,
                    // and then return.
                    getModuleFeedback().info(getStringLocalizer().
                            IStringLocalizer_getFormattedLocalizedString
                            ("Agent_Got_Agent_Name_From_Appserver_Message",
                             agentName));

                    setAgentName(agentName);
                    startAutoRenameAgentBehavior ();
                    return;
                }

                else if (step3FailedPermanently == false) {
                    // There is still time to obtain a value from this step.
                    // Try again.
                    if (fStartupDelayInMillis > 0) {
                        // Returning without a name leaves this behavior registered, so it runs
                        // again after the next sleep period. Only setAgentName removes it.
                        return;
                    }

                    //No agent name. Stop trying.
                    getModuleFeedback().info(getStringLocalizer().
                        IStringLocalizer_getLocalizedString
                        ("Agent_Could_Not_Get_Agent_Name_From_Appserver_Before_Timeout_Message"));
                    // After a timeout, auto renaming is still started, and the code falls through
                    // so the agent gets the Wily property or fallback name now. A later appserver
                    // name can then replace it through renameAgentIfNameChanged. A permanent
                    // failure skips this and gets no auto renaming.
                    startAutoRenameAgentBehavior ();
                }

                // A permanent failure falls through to the next section of
                // code.

            }

           // Reached when auto naming is off, when the appserver failed permanently, or after the
           // wait ran out.
           agentName=getAgentNameFromWilyProperty();
           if(agentName!=null)
           {//use the agent returned from the Wily properties file
               setAgentName(agentName);
               return;
           }
           
            //No source gave a name. Use the fallback name.
           if(fStep3Enabled)
           {
                // Auto naming was enabled, so use the default name.
                agentName= getDefaultAgentName ();
           }else
           {
                // Auto naming was disabled, so use the unnamed name.
                agentName= getUnnamedAgentName ();
           }

            // As the first name set, this also stops the initial naming behavior.
            setAgentName(agentName);
        }
    }

    // ========================================================================
    // Periodically asks the appserver for a name and renames the agent if
    // the name has changed.
    // ========================================================================
    private final class AutoRenamingAgentBehavior
        implements ITimestampedRunnable
    {
        private static final int kMaxLogAttemptCount = 10;

        private int fAttemptCount = 0;

        public void ITimestampedRunnable_execute (long nowInMillis) {
            String newName = null;

            try {
                newName = getAgentNameFromAppserver ();
            }

            catch (CallbackFailedTemporarilyException cfte) {
                getModuleFeedback().verbose ( cfte.
                        ILocalizableException_getLocalizableMessage().
                        ILocalizableMessage_getLocalizedMessage
                            (getStringLocalizer ()));

                if (cfte.getCause () != null) {
                    getModuleFeedback().verbose (cfte.getCause ());
                }
            }

            catch (CallbackFailedPermanentlyException cfpe) {
                // A permanent failure does not stop renaming. The appserver is asked again on the
                // next interval.
                getModuleFeedback().verbose (cfpe);
            }

            if (newName != null) {
                fAttemptCount = 0;
                renameAgentIfNameChanged (newName);
            }

            else {
                // The counter resets on any success, so the log limit applies to each run of
                // consecutive failures.
                ++fAttemptCount;

                // Only the first kMaxLogAttemptCount failures in a row are
                // logged.
                if (fAttemptCount <= kMaxLogAttemptCount) {
                    getModuleFeedback().verbose (
                        getStringLocalizer ()
                            .IStringLocalizer_getFormattedLocalizedString(
                                "Agent_Auto_Rename_Attempt_Failed_Message",
                                Integer.toString (fAttemptCount)));
                }
            }
        }
    }

    // ========================================================================
    // Make the agent name safe.
    //
    // This takes null or empty agent names, and turns them into
    //     "UnnamedAgent"
    //
    // Other agent names that have problems create warnings here
    // ========================================================================
    private String cleanupAgentName (String agentName) {
        // Step one. Get rid of leading and trailing whitespace.
        if (agentName != null) {
            String cleaned = agentName.trim ();

            // The warning carries the untrimmed value, and only a name that changed is reported.
            if (cleaned.compareTo (agentName) != 0) {
                getModuleFeedback().warn(getStringLocalizer().
                        IStringLocalizer_getFormattedLocalizedString("Agent_Trimming_Agent_Name_Message", agentName));

                agentName = cleaned;
            }
        }

        // Step two. Replace illegal characters with a safe one.
        String cleaned = StringUtils.replaceIllegalChars
            (agentName, kIllegalAgentNameChars, '_');

        // The null check keeps compareTo from running on a null result, since agentName can still
        // be null at this point.
        if (cleaned != null && cleaned.compareTo (agentName) != 0) {
            getModuleFeedback().warn(getStringLocalizer().
                    IStringLocalizer_getFormattedLocalizedString
                    ("Agent_Illegal_Characters_In_Agent_Name_Message",
                     agentName));

            agentName = cleaned;
        }

        // Step three. Prepend a safe character to names that do not begin
        // with a letter.
        if (!StringUtils.isEmpty(agentName))
        if (!Character.isLetter(agentName.charAt(0))) {
            final String safeCharacter = "A";

            getModuleFeedback().warn(getStringLocalizer().
                    IStringLocalizer_getFormattedLocalizedString("Agent_Agent_Name_Must_Begin_With_Letter_Message",
                        agentName, safeCharacter));

            agentName = "A" + agentName;
        }

        // Null, empty and all-whitespace names all end here. They become "UnnamedAgent", which
        // already starts with a letter.
        if (StringUtils.isEmpty(agentName)) {
            getModuleFeedback().warn(getStringLocalizer().
                    IStringLocalizer_getFormattedLocalizedString("Agent_Empty_Agent_Name_Message", "UnnamedAgent"));

            agentName="UnnamedAgent";
        }

        return agentName;
    }

    // ========================================================================
    //  The debug_* methods are for JUnit testing. Do not call them elsewhere.
    // ========================================================================

    String debug_cleanupAgentName (String name) {
        return (cleanupAgentName (name));
    }

    String debug_getAgentNameFromDefaultSystemProperty () {
        return (getAgentNameFromDefaultSystemProperty ());
    }

    String debug_getAgentNameFromCustomSystemProperty () {
        return (getAgentNameFromCustomSystemProperty ());
    }

    String debug_getAgentNameFromWilyProperty () {
        return (getAgentNameFromWilyProperty ());
    }
}
