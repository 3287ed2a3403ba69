package com.dorratra.introscope.permission;

/**
 * An Activity pairs an ActivityType with an optional context object.
 */
public final class Activity {
    
    /* 
       if you add an activity type, please make sure to update the activitytypefactory
     */
    
    public static final ActivityType kShutdownAction = new ActivityType(
            "Shutdown Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kShutdownPermission) });
    
    public static final ActivityType kPurgeMetricsAction = new ActivityType(
            "Purge_Metrics Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kPurgeMetricsPermission) });
    
    public static final ActivityType kPublishMIBAction = new ActivityType(
            "Publish_MIB Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kPublishMIBPermission) });
    
    public static final ActivityType kAdminAction = new ActivityType(
            "Admin Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kAdminPermission) });
    
    /**
     * Requires the same permission as kAdminAction, but is a separate type with its own name.
     * ActivityType does not override equals, so the two never compare equal.
     */
    public static final ActivityType kAdmin = new ActivityType(
            "Configure EM", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kAdminPermission) });
    
    public static final ActivityType kShutdown = new ActivityType(
            "Shutdown", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kShutdownPermission) });
    
    public static final ActivityType kPublishMib = new ActivityType(
            "Publish SNMP MIB", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kPublishMIBPermission) });
    
    public static final ActivityType kPurgeMetrics = new ActivityType(
            "Purge Metrics from Agent", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kPurgeMetricsPermission) });
    
    /**
     * Purging a single metric needs the same permission as purging all metrics.
     */
    public static final ActivityType kPurgeMetric = new ActivityType(
            "Purge Single Metric from Agent", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kPurgeMetricsPermission) });
    
    public static final ActivityType kLiveAgentControlAction = new ActivityType(
            "Live_Agent_Control Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kLiveAgentPermission) });
    
    public static final ActivityType kRunTracerAction = new ActivityType(
            "Run_Tracer Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kRunTracerPermission) });
    
    public static final ActivityType kHistoricalAgentControlAction = new ActivityType(
            "Historical_Agent_Control Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kHistoricalAgentPermission) });
    
    public static final ActivityType kReadAction = new ActivityType(
            "Read Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kReadPermission) });
    
    public static final ActivityType kWriteAction = new ActivityType(
            "Write Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });
    
    public static final ActivityType kFullAction = new ActivityType(
            "Full Action", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kFullPermission) });

    /**
     * Send File and the three shutoff activities all need the live agent permission and differ
     * only by name.
     */
    public static final ActivityType kSendFile = new ActivityType(
            "Send File", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kLiveAgentPermission) });

    public static final ActivityType kAgentShutoff = new ActivityType(
            "Agent Shutoff", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kLiveAgentPermission) });

    public static final ActivityType kResourceShutoff = new ActivityType(
            "Resource Shutoff", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kLiveAgentPermission) });

    public static final ActivityType kMetricShutoff = new ActivityType(
            "Metric Shutoff", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kLiveAgentPermission) });

    public static final ActivityType kDynamicInstrumentation = new ActivityType(
            "Dynamic Instrumentation", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kDynamicInstrumentationPermission) });

    public static final ActivityType kThreadDump = new ActivityType(
            "Thread Dump", //$NON-NLS-1$
            new Permission[] {
                new Permission(Permission.kThreadDumpPermission) });

    /**
     * Needs the same permission as kRunTracerAction.
     */
    public static final ActivityType kTransactionTrace = new ActivityType(
            "Transaction Tracer", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kRunTracerPermission) });

    /**
     * Mounting and unmounting both need the historical agent permission.
     */
    public static final ActivityType kUnmountAgent = new ActivityType(
            "Unmount Agent", //$NON-NLS-1$
            new Permission[] {
                new Permission(Permission.kHistoricalAgentPermission) });

    public static final ActivityType kMountAgent = new ActivityType(
            "Mount Agent", //$NON-NLS-1$
            new Permission[] {
                new Permission(Permission.kHistoricalAgentPermission) });

    public static final ActivityType kCreateMModule = new ActivityType(
            "Create Management Module", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });

    /**
     * Requires write permission here. IPermissionChecker_checkPermission in
     * DefaultPermissionChecker skips this type, but IPermissionChecker_hasPermission still checks
     * it.
     */
    public static final ActivityType kCreateDummyMModule = new ActivityType(
            "Create Dummy Management Module", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });

    public static final ActivityType kWrite = new ActivityType(
            "Write", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });

    public static final ActivityType kDelete = new ActivityType(
            "Delete", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });

    public static final ActivityType kChangeDescriptor = new ActivityType(
            "Change Descriptor", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });

    public static final ActivityType kCreateElement = new ActivityType(
            "Create Element", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });

    public static final ActivityType kEditDashboard = new ActivityType(
            "Edit Dashboard", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kWritePermission) });

    public static final ActivityType kRead = new ActivityType(
            "Read", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kReadPermission) });

    /**
     * Testing alarms and alerts needs only read permission.
     */
    public static final ActivityType kTestAlarm = new ActivityType(
            "Test an Alarm", //$NON-NLS-1$
            new Permission[] { 
                new Permission(Permission.kReadPermission) });
    
    public static final ActivityType kTestAlerts = new ActivityType(
            "Test an Alert", //$NON-NLS-1$
            new Permission[] {
                new Permission(Permission.kReadPermission) });

    public static final ActivityType kAgentControllability = new ActivityType(
            "Agent Control", //$NON-NLS-1$
            new Permission[] {
                new Permission(Permission.kAgentControlPermission) });

    public static final ActivityType kAUFActivity = new ActivityType(
        "APM Status Console Control", //$NON-NLS-1$
        new Permission[] { new Permission(Permission.kAPMConsoleControlPermission) });

    
    /* Instance fields */
    private final ActivityType fActivityType;
    /**
     * Plays no part in permission checks. DefaultPermissionChecker passes itself here.
     */
    private final Object fActivityContext;
    
    
    
    /* Constructors */
    /**
     * Constructs an Activity.
     * 
     * @param aActivityType The activity type
     * @param aActivityConext The context for the activity (for convenience 
     *      only)
     */
    public Activity(ActivityType aActivityType, 
                    Object aActivityConext) {
        
        // The type is not checked for null. A null type makes getPermissions throw
        // NullPointerException.
        fActivityType = aActivityType;
        fActivityContext = aActivityConext;
        
        return;
    }
    
    
    
    /* Instance methods */
    /**
     * Returns the required permissions for the activity.
     * 
     * @return the required permissions. This value should not be modified.
     */
    public final Permission[] getPermissions() {
        // Returns the type's own array, shared by every Activity of that type. Changing it changes
        // what all of them require.
        return fActivityType.getPermissions();
    }
    
    
    
    /**
     * Returns the activity type.
     * 
     * @return the activity type.
     */
    public final ActivityType getActivityType() {
        return fActivityType;
    }
    
    
    
    /**
     * Returns the activity context. This value is only (intended for) informative
     * purposes.
     * 
     * @return the activity context.
     */
    public final Object getActivityContext() {
        return fActivityContext;
    }
    
    
    
    /**
     * ActivityType identifies the type of activity being attempted and
     * the permissions that activity requires. An activity has an activity
     * type; the available types are the constants of Activity.
     */
    public final static class ActivityType {
        
        /* Instance fields */
        /**
         * Stores the individual permissions for the activity.
         */
        private final Permission[] fPermissions;
        
        /**
         * The name, used primarily by toString
         */
        private final String fName;
        
        
        
        /* Constructors */
        /**
         * Constructs an ActivityType.
         * 
         * @param aName The name of the activity.
         * @param aPermissions The permissions. This value shall not be null.
         */
        private ActivityType(String aName, Permission[] aPermissions) {
            // The constructor is private, so the constants of Activity are the only activity
            // types. A new type needs a constant there, and a branch in ActivityTypeFactory if a
            // permission type should map to it.
            fName = aName;
            // The array is stored as given, not copied.
            fPermissions = aPermissions;
            
            return;
        }
        
        
        
        /* Instance methods */
        /**
         * Returns the permissions the activity requires.
         * 
         * @return the permissions.
         */
        private final Permission[] getPermissions() {
            // Although private, this is still reachable from Activity, which is how
            // Activity.getPermissions reads it.
            return fPermissions;
        }
        
        
        /**
         * Returns the name of the activity.
         * 
         * @return the activity's name.
         */
        public final String toString() {
            // The name given to the constructor, which Activity.toString also shows.
            return fName;
        }
    }
    
    
    
    /* toString */
    public String toString() {
        // For example, an activity of type kRead prints as Activity[Read].
        return "Activity[" + fActivityType + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
