package com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype;

/**
 * 
 * Constants for Metric Types.
 * 
 *
 */
public abstract class MetricTypes {
	
	/**
     * kUnknownType
     */
	public static final int kUnknownType = 0xF;

	/**
	 * kBindLaterType 
	 */
	public static final int kBindLaterType = 0xF;

    // Constant Metric
    /**
	 * kIntegerConstant 
	 */
    public static final int kIntegerConstant =  (0x0001)<<4 | 0x01;
    /**
     * kLongConstant
     */
   public static final int kLongConstant = (0x0001)<<4 | 0x2;
  
   
   
   
	// Fluctuating Metric
	/**
	 * kIntegerFluctuatingCounter
	 */
	public static final int kIntegerFluctuatingCounter = 0x0100 | 0x1;
	/**
	 * kIntegerAggregatingFluctuatingCounter
	 */
	public static final int kIntegerAggregatingFluctuatingCounter = 0x0180 | 0x1;

	// Monotonic Metric
	/**
	 * kIntegerMonotonicallyIncreasingCounter
	 */
	public static final int kIntegerMonotonicallyIncreasingCounter = 0x100100 | 0x1;

	/**
	 * kIntegerSaturation
	 */
	public static final int kIntegerSaturation = 0x4000 | 0x1;

	/**
	 * kLongFluctuatingCounter
	 */
	public static final int kLongFluctuatingCounter = 0x0100 | 0x2;

	/**
	 * kLongMonotonicallyIncreasingCounter
	 */
	public static final int kLongMonotonicallyIncreasingCounter = 0x100100 | 0x2;

	/**
	 * kLongTimestamp
	 */
	public static final int kLongTimestamp = 0x0800 | 0x2;

	/**
     * kLongTimestampConstant
     */
    public static final int kLongTimestampConstant = 0x0810 | 0x2;

	/**
	 * kFloatCounter
	 */
	public static final int kFloatCounter = 0x0100 | 0x3;

	/**
	 * kFloatPercentage
	 */
	public static final int kFloatPercentage = 0x1000 | 0x3;

	/**
	 * kIntegerPercentage
	 */
	public static final int kIntegerPercentage = 0x1000 | 0x1;

	/**
	 * kIntegerRate
	 */
	public static final int kIntegerRate = 0x0200 | 0x1; 
	
	/**
	 * kIntegerDuration
	 */
	public static final int kIntegerDuration = 0x0400 | 0x1;
	
	/**
	 * kLongDuration
	 */
	public static final int kLongDuration = 0x0400 | 0x2;

	/**
	 * kLongIntervalCounter 
	 */
	public static final int kLongIntervalCounter = 0x2000 | 0x2; 

	/**
	 * kStringConstant
	 */
	public static final int kStringConstant = (0x0001)<<4 | 0x5;

	/**
	 * kStringIndividualEvents
	 */
	public static final int kStringIndividualEvents = 0x1000 | 0x5;

	/**
	 * kStringCollating 
	 */
	public static final int kStringCollating = 0x2000 | 0x5; 

	/**
	 * kStringSystemLog 
	 */
	public static final int kStringSystemLog = 0x2100 | 0x5; 

	/**
	 * kStringThrownException
	 */
	public static final int kStringThrownException = 0x1200 | 0x5;

	/**
	 * kStringCaughtException
	 */
	public static final int kStringCaughtException = 0x1400 | 0x5;

	/**
	 * kLongCumulativeCounter 
	 */
	public static final int kLongCumulativeCounter = 0x802000 | 0x2; 



	
	
	// Base types and flags
	

	/**
	 *     kBooleanBaseType
	 */
	public static final int kBooleanBaseType = 0x6;

	/**
	 * kStringBaseType
	 */
	public static final int kStringBaseType = 0x5;

	/**
	 * kDoubleBaseType
	 */
	public static final int kDoubleBaseType = 0x4;
	

	/**
	 * kDoNotAggregateType
	 */
	public static final int kDoNotAggregateType = 0x1<<5;

	/**
	 * kTreatZeroCountAsHole
	 */
	public static final int kTreatZeroCountAsHole = 0x1<<6;

	/* For front-end use, mask 1<<28 */

	/**
	 * kFrontendIntegerDuration
	 */
	public static final int kFrontendIntegerDuration = (1<<28) | 0x0400 | 0x1;
	/**
	 *     kFrontendLongIntervalCounter
	 */
	public static final int kFrontendLongIntervalCounter = (1<<28) | 0x2000 | 0x2;
	/**
	 * kFrontendIntegerFluctuatingCounter
	 */
	public static final int kFrontendIntegerFluctuatingCounter = (1<<28) | 0x0100 | 0x1;

	/**
	 * kFrontendIntegerAggregatingFluctuatingCounter
	 */
	public static final int kFrontendIntegerAggregatingFluctuatingCounter = (1<<28) | 0x0180 | 0x1;

	/*  For back-end use, mask 1<<29 */
	/**
	 * kBackendIntegerDuration
	 */
	public static final int kBackendIntegerDuration = (1<<29) | 0x0400 | 0x1;
	/**
	 * kBackendLongIntervalCounter
	 */
	public static final int kBackendLongIntervalCounter = (1<<29) | 0x2000 | 0x2;
	/**
	 * kBackendIntegerFluctuatingCounter
	 */
	public static final int kBackendIntegerFluctuatingCounter = (1<<29) | 0x0100 | 0x1;
	/**
	 * kBackendIntegerAggregatingFluctuatingCounter
	 */
	public static final int kBackendIntegerAggregatingFluctuatingCounter = (1<<29) | 0x0180 | 0x1;

	/* For biz-transaction use, mask 1<<30 */
	/**
	 * kBizTrxIntegerDuration
	 */
	public static final int kBizTrxIntegerDuration = (1<<30) | 0x0400 | 0x1;
	/**
	 * kBizTrxLongIntervalCounter
	 */
	public static final int kBizTrxLongIntervalCounter = (1<<30) | 0x2000 | 0x2;
	/**
	 * kBizTrxIntegerFluctuatingCounter
	 */
	public static final int kBizTrxIntegerFluctuatingCounter = (1<<30) | 0x0100 | 0x1;
	/**
	 * kBizTrxIntegerAggregatingFluctuatingCounter
	 */
	public static final int kBizTrxIntegerAggregatingFluctuatingCounter = (1<<30) | 0x0180 | 0x1;

	}
