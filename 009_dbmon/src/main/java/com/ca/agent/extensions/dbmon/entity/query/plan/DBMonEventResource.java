/*
 * Pairs a query text with a duration. Equality and hash code use only the query, while compare
 * orders by duration ascending, so two resources with equal durations compare as 0 even when their
 * queries differ.
 */
package com.ca.agent.extensions.dbmon.entity.query.plan;

import java.util.Comparator;

public class DBMonEventResource implements Comparator<DBMonEventResource> {

    private String query;
    private long duration;


    public DBMonEventResource() {
    }

    public DBMonEventResource(String query, long duration) {
        this.query = query;
        this.duration = duration;
    }

    /**
     * Turns text into a duration: "250" gives 250, while null or non-numeric text gives 0.
     */
    private static long parseLongDuration(String duration) {
        try {
            return Long.valueOf(duration);
        } catch (RuntimeException re) {
            return 0;
        }
    }


    public String getQuery() {
        return query;
    }

    public long getDuration() {
        return duration;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DBMonEventResource that = (DBMonEventResource) o;

        return query.equals(that.query);
    }

    @Override
    public int hashCode() {
        return query.hashCode();
    }

    /**
     * Reads only its two arguments, so any instance, even one from the no-argument constructor,
     * can serve as the comparator.
     */
    @Override
    public int compare(DBMonEventResource a, DBMonEventResource b) {
        return Long.compare(a.duration, b.duration);
    }
}
