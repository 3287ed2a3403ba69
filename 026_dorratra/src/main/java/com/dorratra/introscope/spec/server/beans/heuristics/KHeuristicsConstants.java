/*
 * Holds the path and regular-expression strings used to select heuristic metrics.
 */
package com.dorratra.introscope.spec.server.beans.heuristics;

public interface KHeuristicsConstants 
{
    public static final String kJVMHeuristicMetricPath= "Heuristics|VM" ; //$NON-NLS-1$
    /**
     * The pipe is escaped because it means alternation in a regex; in the user pattern, [^\|]+
     * matches exactly one path segment.
     */
    public static final String kAllJVMHeuristicsRegEx= "Heuristics\\|VM:.*" ; //$NON-NLS-1$
    public static final String kJVMSummaryMetricName= "VM" ; //$NON-NLS-1$
    public static final String kAllUserHeuristicsRegEx = "Heuristics\\|Apps\\|[^\\|]+\\|User:.*" ; //$NON-NLS-1$
    public static final String kUserSummaryMetricName = "User" ; //$NON-NLS-1$
    public static final String HeursticsRegEx = "Heuristics.*" ; //$NON-NLS-1$
}
