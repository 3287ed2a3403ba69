package com.ca.agent.extensions.dbmon.entity.query.snapshot;

import com.ca.agent.extensions.dbmon.entity.DBMonTraceSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A trace snapshot of selected result set columns, one map per row, sent as a database trace.
 */
public class DBMonGenericSnapshot extends DBMonTraceSnapshot {

    private List<Map<String, Object>> snapshot = new ArrayList<>();

    public void add(final Map<String, Object> row) {
        snapshot.add(row);
    }

    public List<Map<String, Object>> getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(final List<Map<String, Object>> snapshot) {
        this.snapshot = snapshot;
    }
}
