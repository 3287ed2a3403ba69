/*
 * Holds the relative endpoint paths used by the agent's service clients. They cover metric value
 * storage, metadata metric registration, extension configuration, graph and trace storage, and
 * event ingestion. The class is final and has only constants and a private constructor.
 */
package com.dorratra.introscope.agent.apmservices.client.utils;

public final class APMServicesEndpoint {
	/////////////////////////////////////////
	// NASS Endpoint
	/////////////////////////////////////////
	/**
	 * NASS - /nass/metricValue/store endpoint
	 */
	public static final String METRIC_STORE_ENDPOINT = "/nass/metricValue/store";

	/////////////////////////////////////////
	// Metadata Endpoint
	/////////////////////////////////////////
	/**
	 * Metadata API: Register Metric Endpoint 
	 */
	public static final String METADATA_REGISTER_METRIC_ENDPOINT = "/metadata/registerMetric";

	/////////////////////////////////////////
	// TasS Endpoint
	/////////////////////////////////////////
	/**
	 * tassExtensionConfigure
	 */
	public static final String TASS_EXTENSION_CONFIGURE_ENDPOINT = "/apm/appmap/ats/extension/configure";

	/**
	 * TAS: store
	 */
	public static final String TASS_GRAPH_STORE_ENDPOINT = "/tas/graph/store";

	/**
	 * Trace Store: process
	 */
	public static final String TRACE_PROCESS_ENDPOINT = "/tracestore/process";

	/**
	 * Trace Store: store 
	 */
	public static final String TRACE_STORE_ENDPOINT = "/tracestore/store";

	////////////////////////////
	// Event
	////////////////////////////
	public static final String EVENT_STORE_ENDPOINT = "/jarvis/v2/ingestion";

	/**
	 * Private so no code outside the class can create an instance; the class exists only to hold
	 * these constants.
	 */
	private APMServicesEndpoint() {
	}
}
