/*
 * Keeps the event type names as shared string constants, so query code and its callers compare
 * against one spelling instead of separate literals.
 */
package com.dorratra.introscope.spec.server.beans.event;

/**
 * This is the list of event types that the event query supports.
 */
public class KEventTypes
{
	public static final String	kTransactionTraceType = "Normal";
	public static final String	kSampledTransactionTraceType = "Sampled";
	public static final String	kErrorSnapshotEventType = "ErrorSnapshot";
	public static final String	kLeakHunterSnapshotEventType = "LeakHunterSnapshot";
	public static final String	kLeakHunterStackSnapshotEventType = "LeakHunterStackSnapshot";
	public static final String	kStalledTransactionEventType = "Stall";
	public static final String	kWhatsInterestingEventType = "WhatsInteresting";
	public static final String	kBundledTransactionsMapEventType = "BundledTrace";
	/**
	 * Unlike the other values this one contains a space, so any match against it must include the
	 * space exactly.
	 */
	public static final String	kAgentPropertyChangeEventType = "Property Change";
	public static final String  kDatabaseEventType = "DBT";
}
