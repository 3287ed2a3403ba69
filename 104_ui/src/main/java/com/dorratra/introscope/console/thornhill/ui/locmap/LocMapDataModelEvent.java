/*
 * Carries one change notice for the location map: a type, an optional item name, and the ids of
 * alerts added, cleared and updated. Events behave as values, because equals and hashCode compare
 * every field and compare the arrays by content.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import java.util.Arrays;

public class LocMapDataModelEvent {
    /**
     * In the data model's merge, INFRASTRUCTURE is the one pending type that a later request can
     * replace, and the CATALYST types are sent as one-off connection events.
     */
    public enum EventType {
        MODEL,
        INFRASTRUCTURE,
        CATALYST_CLOSED,
        CATALYST_RETURN_TO_ACTIVE,
        CATALYST_TIMEOUT
    }

    /**
     * Shared empty default, so an event without alerts allocates nothing and prints no alert
     * groups.
     */
    private static final String[] kEmptyStringArray = new String[0];
    private final EventType fEventType;
    private final String fName;
    private String[] fAlertsAdded   = kEmptyStringArray;
    private String[] fAlertsCleared = kEmptyStringArray;
    private String[] fAlertsUpdated = kEmptyStringArray;
    
    public LocMapDataModelEvent(EventType eventType, String name) {
        fEventType = eventType;
        fName = name;
    }
    
    /**
     * The arrays are stored as given, and the getters return these same arrays.
     */
    public LocMapDataModelEvent(EventType eventType, String name,
                                String[] alertsAdded, String[] alertsCleared,
                                String[] alertsUpdated) {
        this(eventType, name);
        fAlertsAdded   = alertsAdded;
        fAlertsCleared = alertsCleared;
        fAlertsUpdated = alertsUpdated;
    }
    
    public EventType getEventType() { return fEventType; }
    public String getName() { return fName; }
    public String[] getAlertsAdded() { return fAlertsAdded; }
    public String[] getAlertsCleared() { return fAlertsCleared; }
    public String[] getAlertsUpdated() { return fAlertsUpdated; }
    
    
    @Override
    public String toString() {
        // Example: type MODEL, name h1 and added ids a1 and a2 print as "MODEL h1 (A: a1 a2)"; a
        // null name prints as "null".
        final StringBuilder sb = new StringBuilder(fEventType.toString());
        sb.append(' ').append(fName);
        if (fAlertsAdded.length > 0) {
            sb.append(" (A:");
            for (final String s : fAlertsAdded) sb.append(' ').append(s);
            sb.append(')');
        }
        if (fAlertsCleared.length > 0) {
            sb.append(" (C:");
            for (final String s : fAlertsCleared) sb.append(' ').append(s);
            sb.append(')');
        }
        if (fAlertsUpdated.length > 0) {
            sb.append(" (U:");
            for (final String s : fAlertsUpdated) sb.append(' ').append(s);
            sb.append(')');
        }
        return sb.toString();
    }
    
    /**
     * Combines the same fields that equals compares, so equal events have equal hashes.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(fAlertsAdded);
        result = prime * result + Arrays.hashCode(fAlertsCleared);
        result = prime * result + Arrays.hashCode(fAlertsUpdated);
        result = prime * result + ((fEventType == null) ? 0 : fEventType.hashCode());
        result = prime * result + ((fName == null) ? 0 : fName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        LocMapDataModelEvent other = (LocMapDataModelEvent) obj;
        if (!Arrays.equals(fAlertsAdded, other.fAlertsAdded)) return false;
        if (!Arrays.equals(fAlertsCleared, other.fAlertsCleared)) return false;
        if (!Arrays.equals(fAlertsUpdated, other.fAlertsUpdated)) return false;
        if (fEventType != other.fEventType) return false;
        if (fName == null) {
            if (other.fName != null) return false;
        } else if (!fName.equals(other.fName)) return false;
        return true;
    }
}
