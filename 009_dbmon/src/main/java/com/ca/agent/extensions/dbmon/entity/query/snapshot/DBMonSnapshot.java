/*
 * Collects query result rows, each a map from column name to value, in one list, and carries two
 * trace resource path strings alongside them. add appends to whichever list is held, so after
 * setSnapshot later rows go into the list that was passed in.
 */
package com.ca.agent.extensions.dbmon.entity.query.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBMonSnapshot {

    private List<Map<String, Object>> snapshot = new ArrayList<>();

    /**
     * Both paths are transient, so Java serialization skips them, as do serializers that honor the
     * modifier, and only the rows are written.
     */
    private transient String traceResourcePath;
    private transient String traceResourcePathPrefix;

    public void add(final Map<String, Object> row) {
        snapshot.add(row);
    }

    public List<Map<String, Object>> getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(final List<Map<String, Object>> snapshot) {
        this.snapshot = snapshot;
    }

    public String getTraceResourcePath() {
        return traceResourcePath;
    }

    public void setTraceResourcePath(String traceResourcePath) {
        this.traceResourcePath = traceResourcePath;
    }

    public String getTraceResourcePathPrefix() {
        return traceResourcePathPrefix;
    }

    public void setTraceResourcePathPrefix(String traceResourcePathPrefix) {
        this.traceResourcePathPrefix = traceResourcePathPrefix;
    }
}
