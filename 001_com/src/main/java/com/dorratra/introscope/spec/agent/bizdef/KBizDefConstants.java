/*
 * Gathers named constants for business transaction definitions: a size limit for parameter values,
 * HTTP header names and a header start value, display names for segments, tag names for segment,
 * process, transaction and component, and string keys.
 */
package com.dorratra.introscope.spec.agent.bizdef;

public final class KBizDefConstants {
	
	/**
	 * A limit on parameter value size; nothing in this class applies it, so callers must check
	 * against it.
	 */
	public static final int kBizParameterValueMaximumSize = 10000;
	
	public static final String kBizHostHeaderName = "host";
	
	public static final String kBizXWTGHeaderName = "x-wtg-info";
	
	/**
	 * The trailing space is part of the expected start of the header value.
	 */
	public static String kBizXWTGINFOHeaderStartValue = "clear ";

	public static final String kBizDefinition = "Business Definition";
	
	public static final String kBizDomain = "Business Segment";
	
	public static final String kBizDownStreamDomain = "Business Segment Continued";
	
	public static final String kBizSegmentTag = "BusinessSegment";
	
	public static final String kBizProcessTag = "BusinessProcess";
	
	public static final String kBizTransactionTag = "BusinessTransaction";
	
	public static final String kBizTransactionComponentTag = "BusinessTransactionComponent";
	
	public static final String kBizTrxData = "BusinessTrxData";
	
	public static final String kBizTrxDataUsedForSendingTrace = "BusinessTrxDataUsedForSendingTrace";
	
	public static final String kBizDefIdentified = "introscope.agent.bizDefIdentified"; 
	
	public static final String kBizHttpParamSetKey = "introscope.agent.bizHttpParamSet";
	
	public static final String kBizMetricResourceKey = "BusinessMetricResourceKey";
	
	public static final String kBizDefModuleName = "BizTrxDef";

}
