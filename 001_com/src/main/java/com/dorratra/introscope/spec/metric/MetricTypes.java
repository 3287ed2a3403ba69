package com.dorratra.introscope.spec.metric;

public abstract class MetricTypes
{

    /* //////////////////////////////
       Constants
    ////////////////////////////// */

    public static final int kUnknownType = 15;
    
    /**
     * Binding later uses the unknown value 15, so the two cannot be told apart by type.
     */
    public final static int kBindLaterType = kUnknownType;

    // numeric or logical constant type
    public final static int kIntegerConstant = 17;

    // graphed by change over time. ..e.g. stalls.
    public final static int kIntegerFluctuatingCounter = 257;

    // graphed by change over time, not averaged over time.
    // metrics created on backend don't propagate
    public final static int kIntegerAggregatingFluctuatingCounter = 385;

    /**
     * 1048833 = 257 + 1048576 (2^20), which is the fluctuating counter value with one more bit
     * set.
     */
    public final static int kIntegerMonotonicallyIncreasingCounter = 1048833;
    
    // graphed by change over time but shows data > 2000000000            
    public final static int kIntegerSaturation = 16385;

    /**
     * Long types are their integer counterparts plus 1: 18/17, 258/257, 1026/1025 and
     * 1048834/1048833.
     */
    public final static int kLongConstant = 18;
    
    public final static int kLongFluctuatingCounter = 258;
    
    public final static int kLongMonotonicallyIncreasingCounter = 1048834;

    public final static int kLongTimestamp = 2050;

    /**
     * 2066 = 2050 + 16; the constant types 17, 18 and 21 carry the same 16.
     */
    public final static int kLongTimestampConstant = 2066;

    public final static int kFloatCounter = 259;
    
    // should have value ranging between 0 and 100
    public final static int kFloatPercentage = 4099;

    // should have value ranging between 0 and 100
    public final static int kIntegerPercentage = 4097;

    public final static int kIntegerRate = 513;

    public final static int kIntegerDuration = 1025;

    public final static int kLongDuration = 1026;

    // must be of the form <count>|<occurred>|<average><delimiter>...
    // <count>|<occurred>|<average> is repeated for each child
    // <occurred> = UTC time in msec of when this child last occurred
    // this equates to the time that a collation interval ends
    public final static int kLongIntervalCounter = 8194;

    public final static int kStringConstant = 21;

    // must be of the form <time with TZ>|<context data><delimiter><time with TZ>|
    // <context data>...
    // but all information is really context data
    public final static int kStringIndividualEvents = 4101;

    // must be of the form <count><rate delimiter><time>
    public final static int kStringCollating = 8197;

    // must be of the form <time with TZ><data delimiter><context data>
    // the timezone delimiter must be the same for all entries in a process
    public final static int kStringSystemLog = 8453;

    // must be of the form
    // <time with TZ><data delimiter><exception name><data
    // delimiter><time with TZ><data delimiter><exception name><data delimiter>...
    public final static int kStringThrownException = 4613;

    // must be of the form <time with TZ>|<exception name>...
    public final static int kStringCaughtException = 5125;

    // a long counter that always increments, like the Java method System.currentTimeMillis
    // aggregate metrics created on backend don't propagate
    public final static int kLongCumulativeCounter = 8396802;

    // flag bits that denote what we think about value of the metric
    public final static int kBooleanBaseType = 6;
    /**
     * Every string type here has 5 in its low four bits, e.g. 4101 = 4096 + 5 and 8453 = 8448 + 5.
     */
    public final static int kStringBaseType = 5;
    public final static int kDoubleBaseType = 4;

    // all this does for now is tell metrics manager not to aggregate these
    // values - just use raw counts to determine value for now
    public final static int kDoNotAggregateType = 32;

    // if count is zero this value doesn't make it into the aggregated value
    // used for error type metrics where we don't want zero values to dilute
    // the aggregate error rate
    public final static int kTreatZeroCountAsHole = 64;

    // frontend variants of the base types
    public final static int kFrontendIntegerDuration = 268436481;

    /**
     * Each frontend value is its base type plus 268435456 (2^28), e.g. 268443650 = 8194 +
     * 268435456.
     */
    public final static int kFrontendLongIntervalCounter = 268443650;

    public final static int kFrontendIntegerFluctuatingCounter = 268435713;

    public final static int kFrontendIntegerAggregatingFluctuatingCounter = 268435841;

    // backend variants of the base types
    public final static int kBackendIntegerDuration = 536871937;

    /**
     * Each backend value is its base type plus 536870912 (2^29), e.g. 536879106 = 8194 +
     * 536870912.
     */
    public final static int kBackendLongIntervalCounter = 536879106;

    public final static int kBackendIntegerFluctuatingCounter = 536871169;

    public final static int kBackendIntegerAggregatingFluctuatingCounter = 536871297;

    // business transaction variants of the base types
    public final static int kBizTrxIntegerDuration = 1073742849;

    /**
     * Each business transaction value is its base type plus 1073741824 (2^30), e.g. 1073750018 =
     * 8194 + 1073741824.
     */
    public final static int kBizTrxLongIntervalCounter = 1073750018;

    public final static int kBizTrxIntegerFluctuatingCounter = 1073742081;

    public final static int kBizTrxIntegerAggregatingFluctuatingCounter = 1073742209;
    
}
