/*
 * Maps a permission type to the activity type used to check it, for string-based permission
 * checks. DefaultPermissionChecker treats a null result as a denial.
 */
package com.dorratra.introscope.permission;

public class ActivityTypeFactory {

    public static final Activity.ActivityType getActivityType(
        PermissionType aPermissionType
    ) {
        Activity.ActivityType returnActivityType = null;
        
        // The comparison is by reference, so only the exact Permission constants match; an equal
        // but distinct PermissionType instance falls through to null.
        if (Permission.kLiveAgentPermission == aPermissionType) {
            returnActivityType = Activity.kLiveAgentControlAction;
        } else if (Permission.kDynamicInstrumentationPermission == aPermissionType) {
            returnActivityType = Activity.kDynamicInstrumentation;
        } else if (Permission.kRunTracerPermission == aPermissionType) {
            returnActivityType = Activity.kRunTracerAction;
        } else if (Permission.kHistoricalAgentPermission == aPermissionType) {
            returnActivityType = Activity.kHistoricalAgentControlAction;
        } else if (Permission.kReadPermission == aPermissionType) {
            returnActivityType = Activity.kReadAction;
        } else if (Permission.kWritePermission == aPermissionType) {
            returnActivityType = Activity.kWriteAction;
        } else if (Permission.kFullPermission == aPermissionType) {
            returnActivityType = Activity.kFullAction;
        } else if (Permission.kShutdownPermission == aPermissionType) {
            returnActivityType = Activity.kShutdownAction;
        } else if (Permission.kPurgeMetricsPermission == aPermissionType) {
            returnActivityType = Activity.kPurgeMetricsAction;
        } else if (Permission.kPublishMIBPermission == aPermissionType) {
            returnActivityType = Activity.kPublishMIBAction;
        } else if (Permission.kAdminPermission == aPermissionType) {
            // Where several activity types share one permission, this picks the "... Action"
            // constant; for example, kAdminPermission yields kAdminAction, not kAdmin.
            returnActivityType = Activity.kAdminAction;            
        } else if (Permission.kThreadDumpPermission == aPermissionType) {
            // Thread dump and console control have no "... Action" variant, so their single
            // activity type is used.
            returnActivityType = Activity.kThreadDump;
        } else if (Permission.kAPMConsoleControlPermission == aPermissionType) {
            returnActivityType = Activity.kAUFActivity;
        }
        
        // Null when no branch matched, including a null argument or kAgentControlPermission, which
        // has no mapping here.
        return returnActivityType;
    }
}
