/*
 * Abstract base for the metadata that travels with a snapshot: resource path and prefix, meta
 * attributes, last-update time, trace type and duration. Every field is transient, so Java
 * serialization, and any serializer that honours the modifier, skips them; only subclass fields
 * can be written.
 */
package com.ca.agent.extensions.dbmon.entity;

import java.util.HashMap;
import java.util.Map;

public abstract class DBMonTraceSnapshot {
    protected transient String traceResourcePath;
    protected transient String traceResourcePathPrefix;
    /**
     * Starts as an empty map, so the getter returns non-null until a setter passes null; the
     * setter keeps the given reference rather than copying it.
     */
    protected transient Map<String, Object> metaAttributes =  new HashMap<>();
    protected transient long lastUpdatedTs;
    protected transient String traceType;
    /**
     * 0 is also the value the snapshot command sets when no duration can be read.
     */
    protected transient long duration = 0;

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

    public Map<String, Object> getMetaAttributes() {
        return metaAttributes;
    }

    public void setMetaAttributes(Map<String, Object> metaAttributes) {
        this.metaAttributes = metaAttributes;
    }

    public long getLastUpdatedTs() {
        return lastUpdatedTs;
    }

    public void setLastUpdatedTs(long lastUpdatedTs) {
        this.lastUpdatedTs = lastUpdatedTs;
    }

    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
