package com.dorratra.introscope.spec.server.appmap;

/**
 * Common constants used for triage maps.
 */
public interface KAppMapConstants extends KAppMapServiceConstants
{
  /*
   * Name for triage map configuration bundle
   */
  String kAppMapBundleName = "Triage Map Configurations";
  
  /* 
   * APM Resources Alerts
   */
  String kResourceAlertPrefix = "APM Resources_";

  /*
   * Frontend MapAreas
   */
  String kFrontendsPrefix = "APM Frontends ";

  /*
   * Transaction MapAreas
   */
  String kBtPrefix = "APM BT ";
  
  /*
   * The name of the process status for configured backends for triage maps
   */
  String kBackedCallsStatus = "Triage Map Backend Calls Status";

  /* 
   * CA.APM Resources
   */
  String kResourceNode = "Agent Stats|Resources";

  /* 
   * Metrics used for CA.APM Resources
   */
  String kCpuResourceMetric = "% CPU Utilization (Host)";
  /**
   * The memory resource is measured by the share of time spent in garbage collection.
   */
  String kMemoryResourceMetric = "% Time Spent in GC";
  String kThreadsUsedResourceMetric = "Threads in Use";
  String kThreadsAvailableResourceMetric = "Threads Available";
  String kConnectionsUsedResourceMetric = "JDBC Connections in Use";
  String kConnectionsAvailableResourceMetric = "JDBC Connections Available";

  /* 
   * Frontend CA.APM Metric Group and Agent Group Key Building Constants 
   */
  String kFrontendApplicationGroupPrefix = "By Frontend";
  String kFrontendApplicationHealthPrefix = "Health";
  /**
   * The pipe is escaped so this text can sit inside a regular expression, where it matches the
   * literal "Frontends|Apps" of the next constant.
   */
  String kFrontendApplicationAgentGroupSpecifierPrefix = "Frontends\\|Apps";
  String kFrontendApplicationAgentGrouptMetricPrefix = "Frontends|Apps";
  /**
   * Matches "|URLs|" plus one segment without a pipe, e.g. "|URLs|Default".
   */
  String kFrontendAppMetricRegExPostApplicationBackendNameURLRegex = "\\|URLs\\|[^\\|]+";

  /*
   * Backend CA.APM Metric Group Key Constants
   */
  String kBackendSegment = "Backend Calls";
  String kCalledBackendSegment = "Called Backends";

  /*
   * Backend CA.APM MetricPath Key Building Constants 
   */ 
  String kBackendAppMetricRegExPostApplicationNameURLRegex = "\\|.*Called Backends\\|[^|:]+:.*";
  
  // Agent Group constants for backend web service calls
  String kWebServiceBackendAgentMetricPrefix = "WebService at";
  
  String kEJBBackendPreConstantString = "EJB";
  // End Backend CA.APM MetricPaths

  // Metric Group constant for backend web services.
  String kWebServiceBackendMetricGroupPrefix = "WebServices";

  /* 
   * Client EE.MA Business Key Building Constants
   */  
  String kBusinessMetricsGroupPrefix = "By Business Service";
  String kBusinessMetricsAgentGroupPrefix = "Business Segment";
  String kEEMResourceBusinessApplication = "Business Application";
  /**
   * Same text as kBusinessService, so comparing names alone cannot tell the two apart.
   */
  String kEEMResourceBusinessService = "Business Service";
  String kBusinessTransactions = "Business Transactions";
  /* 
   * Client Business Service names
   */
  String kBusinessService = "Business Service";

  /* 
   * Used for TESS agents with CEM
   */
      
  String kTessAgent = "TESS Agent";
  
  String kCEM = "CEM";
  
  String kSocketGroup = "Socket Groups";

}
