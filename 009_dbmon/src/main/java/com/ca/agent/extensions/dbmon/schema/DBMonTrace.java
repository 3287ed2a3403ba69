/*
 * Holds one trace definition as plain mutable properties: two query strings, a result path,
 * snapshot field names, resource path settings, a trace type, split-snapshot options, custom
 * resource path parts and plan-parsing settings. Each getter returns the stored list or map
 * itself, so a caller that adds to it changes this instance. Each setter replaces the reference
 * outright.
 */
package com.ca.agent.extensions.dbmon.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBMonTrace {
  private String preQuery;
  private String query;
  private String resultPath;
  /**
   * Starts as an empty list rather than null, so a definition that never sets it iterates as no
   * fields; passing null to the setter removes that guarantee.
   */
  private List<String> snapshotFields = new ArrayList<>();
  private String traceResourcePath;
  private String traceResourcePathPrefix;
  private String traceType;

  /**
   * Defaults to false when never set. Being a Boolean rather than a boolean, it can also hold null
   * through the setter.
   */
  private Boolean splitSnapshot = false;
  /**
   * A LinkedHashMap keeps keys in insertion order, so iterating it follows the order the entries
   * were added.
   */
  private Map<String,Object> splitSnapshotFields = new LinkedHashMap<>();

  /**
   * Like the other collections, this starts empty rather than null.
   */
  private  List<String> customResourcePath = new ArrayList<>();

  /**
   * Also insertion-ordered and initially empty, so a trace with no plan-parsing settings yields an
   * empty map.
   */
  private Map<String,Object> planParsing = new LinkedHashMap<>();

  public String getPreQuery() {
    return preQuery;
  }

  public void setPreQuery(String preQuery) {
    this.preQuery = preQuery;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getResultPath() {
    return resultPath;
  }

  public void setResultPath(String resultPath) {
    this.resultPath = resultPath;
  }

  public List<String> getSnapshotFields() {
    return snapshotFields;
  }

  public void setSnapshotFields(List<String> snapshotFields) {
    this.snapshotFields = snapshotFields;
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

  public String getTraceType() {
    return traceType;
  }

  public void setTraceType(String traceType) {
    this.traceType = traceType;
  }

  public Boolean getSplitSnapshot() {
    return splitSnapshot;
  }

  public void setSplitSnapshot(Boolean splitSnapshot) {
    this.splitSnapshot = splitSnapshot;
  }

  public Map<String, Object> getSplitSnapshotFields() {
    return splitSnapshotFields;
  }

  public void setSplitSnapshotFields(Map<String, Object> splitSnapshotFields) {
    this.splitSnapshotFields = splitSnapshotFields;
  }

  public List<String> getCustomResourcePath() {
    return customResourcePath;
  }

  public void setCustomResourcePath(List<String> customResourcePath) {
    this.customResourcePath = customResourcePath;
  }

  public Map<String, Object> getPlanParsing() {
    return planParsing;
  }

  public void setPlanParsing(Map<String, Object> planParsing) {
    this.planParsing = planParsing;
  }
}
