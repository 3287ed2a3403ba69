package com.ca.agent.extensions.dbmon.entity.query.plan;

import com.ca.agent.extensions.dbmon.entity.DBMonTraceSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * The query plan of a slow query, one object per plan step, sent as a database trace.
 */
public class DBMonQueryPlanSnapshot extends DBMonTraceSnapshot {

    private List<Object> queryPlan = new ArrayList<>();

    public List<Object> getQueryPlan() {
        return queryPlan;
    }

    public void setQueryPlan(List<Object> queryPlan) {
        this.queryPlan = queryPlan;
    }
}
