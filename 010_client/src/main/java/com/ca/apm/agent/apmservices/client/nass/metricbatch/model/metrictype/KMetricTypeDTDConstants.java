package com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype;

/**
 * the class include constants used to construct a metric type from a DTD
 * 
 *
 */

public interface KMetricTypeDTDConstants {

	// root of the DTD
	/**
	 * kMetricTypeElement
	 */
	String kMetricTypeElement = "MetricType";

	// main types
	/**
	 * kConstantPropertyAttribute
	 */
	String kConstantPropertyAttribute = "ConstantProperty";

	/**
	 * kConstantPropertyConstantValue
	 */
	String kConstantPropertyConstantValue = "ConstantType";
	
	/**
	 * kConstantPropertyChangingValue
	 */
	String kConstantPropertyChangingValue = "ChangingType";
	
	/**
	 * kConstantPropertyAggregationValue
	 */
	String kConstantPropertyAggregationValue = "AggregationType";
	
	/**
	 * kConstantPropertyZeroCountAsHoleValue
	 */
	String kConstantPropertyZeroCountAsHoleValue = "ZeroCountAsHoleType";
	
	/**
	 * kPropertyDoNotAggregateValue
	 */
	String kPropertyDoNotAggregateValue = "DoNotAggregateType";

	/**
	 * kUnderlyingIntegerType
	 */
	String kUnderlyingIntegerType = "UnderlyingIntegerMetricType";
	
	/**
	 * kUnderlyingLongType
	 */
	String kUnderlyingLongType = "UnderlyingLongMetricType";
	
	/**
	 * kUnderlyingStringType
	 */
	String kUnderlyingStringType = "UnderlyingStringMetricType";
	
	/**
	 * kCounterElement
	 */
	String kCounterElement = "CounterType";
	
	/**
	 * kFluctuatingCounterElement
	 */
	String kFluctuatingCounterElement = "FluctuatingCounter";
	
	/**
	 * kMonotonicallyIncreasingCounterElement
	 */
	String kMonotonicallyIncreasingCounterElement = "MonotonicallyIncreasingCounter";
	
	/**
	 * kRateElement
	 */
	String kRateElement = "RateType";
	
	/**
	 * kSaturationElement
	 */
	String kSaturationElement = "SaturationType";
	
	/**
	 * kDurationElement
	 */
	String kDurationElement = "DurationType";
	
	/**
	 * kTimestampElement
	 */
	String kTimestampElement = "TimestampType";
	
	/**
	 * kPercentageElement
	 */
	String kPercentageElement = "PercentageType";
	
	/**
	 * kIntervalCounterElement
	 */
	String kIntervalCounterElement = "IntervalCounterType";
	
	/**
	 * kCollatingElement
	 */
	String kCollatingElement = "CollatingType";
	
	/**
	 * kCollatingSystemLogElement
	 */
	String kCollatingSystemLogElement = "SystemLogType";
	
	/**
	 * kIndividualEventsElement
	 */
	String kIndividualEventsElement = "IndividualEventsType";
	
	/**
	 * kThrowExceptionIndividualEventsElement
	 */
	String kThrowExceptionIndividualEventsElement = "ThrowExceptionType";
	
	/**
	 * kCatchExceptionIndividualEventsElement
	 */
	String kCatchExceptionIndividualEventsElement = "CatchExceptionType";

	// masks
	/**
	 * kMetricTypeMask
	 */
	String kMetricTypeMask = "MetricTypeMask";
	
	/**
	 * kFrontendMask
	 */
	String kFrontendMask = "FrontendMask";
	
	/**
	 * kBizTrxMask
	 */
	String kBizTrxMask = "BizTrxMask";
	
	/**
	 * kBackendMask
	 */
	String kBackendMask = "BackendMask";
}
