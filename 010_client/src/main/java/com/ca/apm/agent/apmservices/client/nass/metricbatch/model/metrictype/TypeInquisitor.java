package com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype;

import com.dorratra.introscope.spec.metric.TypeException;

import java.io.DataOutputStream;

/**
 * Wraps an int type cookie, which is a bit field. Bits 0-3 hold the underlying type and bits 4-7
 * hold single property flags. Bits 8-19 hold numeric or string sub-info, bits 20-23 hold counter
 * info, and bits 28-31 hold the metric-type info. For example, a monotonically increasing Long
 * counter is 2 | 256 | 1048576 = 1048834. The only state is the cookie, so each instance method
 * just delegates to the static method of the same name.
 */
public final class TypeInquisitor implements KMetricTypeDTDConstants {

    public final static int kUnderlyingType_Integer = 1;
    static final int kUnderlyingType_Long = 2;
    static final int kUnderlyingType_Float = 3;
    static final int kUnderlyingType_Double = 4;
    static final int kUnderlyingType_String = 5;
    static final int kUnderlyingType_Boolean = 6;
    static final int kUnderlyingType_Unknown = 15;
    public static final int kUnderlyingTypeMask = 15;

    static final int kTypePropertyConstant = 16;
    static final int kTypePropertyChanging = 0;
    public static final int kTypePropertyDoNotAggregate = 32;
    //zero count values of a metric with this type are treated as a hole
    static final int kTreatZeroCountAsHole = 64;
    //set if this is an additive aggregator.
    static final int kDoAdditiveAggregation = 128;

    static final int kNumericInfo_Counter = 256;
    static final int kNumericInfo_Rate = 512;
    public static final int kNumericInfo_Duration = 1024;
    static final int kNumericInfo_Timestamp = 2048;
    static final int kNumericInfo_Percentage = 4096;
    static final int kNumericInfo_IntervalCounter = 8192;
    static final int kNumericInfo_Saturation = 16384;
    /**
     * 256 * 4095 = 0xFFF00, covering bits 8-19.
     */
    static final int kNumericInfoMask = 256 * 4095;

    /**
     * String sub-info reuses the same bits as numeric sub-info. So 256 means counter on a numeric
     * cookie and system log on a string cookie, and 4096 means percentage or individual events.
     * For that reason every numeric query checks isNumeric first and every string query checks
     * isString first.
     */
    static final int kStringInfo_SystemLog = 256;
    static final int kStringInfo_ThrowException = 512;
    static final int kStringInfo_CatchException = 1024;
    static final int kStringInfo_IndividualEvents = 4096;
    static final int kStringInfo_Collating = 8192;
    static final int kStringInfoMask = 256 * 4095;

    static final int kCounterInfo_MonotonicallyIncreasing = 1048576;
    static final int kCounterInfo_Fluctuating = 0;
    static final int kCounterInfo_TimeAggregatingByMin = 2097152;
    static final int kCounterInfo_CumulativeCounter = 8388608;
    /**
     * 256 * 61440 = 0xF00000, covering bits 20-23, just above the numeric and string bits, so
     * counter info never overlaps them.
     */
    static final int kCounterInfoMask = 256 * 61440;

    /**
     * Every bit except 64 is set, so masking with this drops only the zero-count-as-hole flag.
     */
    static final int kTransientFieldsMask = ~(kTreatZeroCountAsHole);

    // the top four bits; the int multiplication deliberately wraps around
    public static final int kMetricTypeInfoMask = 15 * 16 * 4096 * 4096;
    /**
     * Standard is zero. It means that none of bits 28-31 is set, so it cannot be tested with a
     * mask the way the other four can.
     */
    static final int kMetricTypeInfo_Standard = 16 * 4096 * 4096 * 0;
    public static final int kMetricTypeInfo_Frontend =
            16 * 4096 * 4096 * 1;
    public static final int kMetricTypeInfo_Backend =
            16 * 4096 * 4096 * 2;
    static final int kMetricTypeInfo_BusinessTransactions =
            16 * 4096 * 4096 * 4;
    /**
     * 16 * 4096 * 4096 * 8 overflows to 2^31, the sign bit, so every cookie carrying the
     * application flag is a negative int.
     */
    static final int kMetricTypeInfo_Application =
            16 * 4096 * 4096 * 8;


    private int fType;

    /**
     * The cookie is stored as given without validation; unknown bits only show up later as false
     * queries or thrown exceptions.
     */
    public TypeInquisitor(int type) {
        fType = type;
    }

    public int getTypeCookie() {
        return fType;
    }

    /**
     * @return true if this metric has kOLEEXMLTypeCookie_Integer type
     */
    public boolean isInteger() {
        return isInteger(fType);
    }

    /**
     * @return true if this metric has kOLEEXMLTypeCookie_Long type
     */
    public boolean isLong() {
        return isLong(fType);
    }

    /**
     * @return true if this metric has kOLEEXMLTypeCookie_Float type
     */
    public boolean isFloat() {
        return isFloat(fType);
    }

    /**
     * @return true if this metric has kOLEEXMLTypeCookie_Double type
     */
    public boolean isDouble() {
        return isDouble(fType);
    }

    /**
     * @return true if this metric has kOLEEXMLTypeCookie_Boolean type
     */
    public boolean isBoolean() {
        return isBoolean(fType);
    }

    /**
     * @return true if this metric has kOLEEXMLTypeCookie_String type
     */
    public boolean isString() {
        return isString(fType);
    }

    /**
     * @return true if will do additive type aggregation
     */
    public boolean isAdditiveAggregator() {
        return isAdditiveAggregator(fType);
    }

    /**
     * @return true if this metric needs to push individual events
     */
    public boolean isIndividualEvents() {
        return isIndividualEvents(fType);
    }

    /**
     * @return true if this metric is collating type
     */
    public boolean isCollating() {
        return isCollating(fType);
    }

    /**
     * @return true if this metric tracks exceptions
     */
    public boolean isException() {
        return isException(fType);
    }

    /**
     * @return true if this metric involves throwing exceptions
     */
    public boolean isThrowException() {
        return isThrowException(fType);
    }

    /**
     * @return true if this metric involves catching exceptions
     */
    public boolean isCatchException() {
        return isCatchException(fType);
    }

    /**
     * @return true if this metric has System Log
     */
    public boolean isSystemLog() {
        return isSystemLog(fType);
    }

    /**
     * @return true if this metric is some type of number
     */
    public boolean isNumeric() {
        return isNumeric(fType);
    }

    /**
     * @return true if this metric has the timestamp property
     */
    public boolean isTimestamp() {
        return isTimestamp(fType);
    }

    /**
     * @return true if this metric has the constant property
     */
    public boolean isConstant() {
        return isConstant(fType);
    }

    /**
     * @return true if this metric records a counter
     */
    public boolean isCounter() {
        return isCounter(fType);
    }

    /**
     * @return true if this metric records a monotonically increasing counter
     */
    public boolean isMonotonicallyIncreasingCounter() {
        return isMonotonicallyIncreasingCounter(fType);
    }

    /**
     * @return true if this metric records a fluctuating count
     */
    public boolean isFluctuatingCounter() {
        return isFluctuatingCounter(fType);
    }

    /**
     * @return true if this metric records a cumulative counter
     */
    public boolean isCumulativeCounter() {
        return isCumulativeCounter(fType);
    }

    /**
     * @return true if this metric records a rate
     */
    public boolean isRate() {
        return isRate(fType);
    }

    /**
     * @return true if this metric records a saturation period
     */
    public boolean isSaturation() {
        return isSaturation(fType);
    }

    /**
     * @return true if this metric records a duration
     */
    public boolean isDuration() {
        return isDuration(fType);
    }

    /**
     * @return true if this metric records a percentage
     */
    public boolean isPercentage() {
        return isPercentage(fType);
    }

    /**
     * @return true if this metric records interval counter
     */
    public boolean isIntervalCounter() {
        return isIntervalCounter(fType);
    }

    /**
     * @return the name of this metric's underlying type
     */
    public String getName() {
        return getName(fType);
    }

    /**
     * @return true if this metric uses time-aggregation by minute
     */
    public boolean isTimeAggregatingByMin() {
        return isTimeAggregatingByMin(fType);
    }

    /**
     * Underlying values 0 and 7-14 have no constant. For these, isNumeric returns false, getName
     * returns "<unexpected type>", and write, parseFromString (for non-null input) and
     * convertToString (for a non-null value) throw.
     */
    private static int getUnderlyingType(int typeCookie) {
        return typeCookie & kUnderlyingTypeMask;
    }

    //these frontend helpers leave the treatZeroCountAsHole flag untouched.
    public static int getUnderlyingFrontendType (int typeCookie) {
        // Clears only bit 28. For example, 268435457 becomes 1, while the backend and other top
        // bits stay as they are.
        return (typeCookie & ~kMetricTypeInfo_Frontend);
    }

    public static int switchFrontendType (int typeCookie) {
        // XOR toggles the frontend bit, so calling this twice restores the original cookie.
        return (typeCookie ^ kMetricTypeInfo_Frontend);
    }

    private static int getStringSubType(int typeCookie) {
        return typeCookie & kStringInfoMask;
    }

    private static int getApplicationMetricType(int typeCookie) {
        return typeCookie & kMetricTypeInfoMask;
    }

    //Type inquisition methods

    /**
     * @return true if this type cookie is kOLEEXMLTypeCookie_Integer
     */
    public static boolean isInteger(int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        return underlyingType == kUnderlyingType_Integer;
    }

    /**
     * @return true if this type cookie is kOLEEXMLTypeCookie_Long
     */
    public static boolean isLong(int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        return underlyingType == kUnderlyingType_Long;
    }

    /**
     * @return true if this type cookie is kOLEEXMLTypeCookie_Float
     */
    public static boolean isFloat(int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        return underlyingType == kUnderlyingType_Float;
    }

    public static boolean isTreatZeroCountAsHole(int typeCookie) {
        return ((typeCookie & kTreatZeroCountAsHole) == kTreatZeroCountAsHole);
    }

    public static boolean isAdditiveAggregator(int typeCookie) {
        return (typeCookie & kDoAdditiveAggregation) == kDoAdditiveAggregation;
    }

    /**
     * Clears only the zero-count-as-hole bit. For example, 65 (Integer plus that flag) becomes 1.
     */
    public static int getNonTransientTypeCookie(int typeCookie) {
        return (typeCookie & kTransientFieldsMask);
    }

    /**
     * @return true if this type cookie is kOLEEXMLTypeCookie_Double
     */
    public static boolean isDouble(int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        return underlyingType == kUnderlyingType_Double;
    }

    /**
     * @return true if this type cookie is kOLEEXMLTypeCookie_String
     */
    public static boolean isString(int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        return underlyingType == kUnderlyingType_String;
    }

    /**
     * @return true if this type cookie is kOLEEXMLTypeCookie_Boolean
     */
    public static boolean isBoolean(int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        return underlyingType == kUnderlyingType_Boolean;
    }

    /**
     * @return true if this metric records a time value
     */
    public static boolean isTimestamp(int typeCookie) {
        return isNumeric(typeCookie) && ((typeCookie & kNumericInfo_Timestamp)
                == kNumericInfo_Timestamp);
    }

    /**
     * @return true if this metric records a constant value
     */
    public static boolean isConstant(int typeCookie) {
        // This is read on any underlying type. Its opposite, changing, is the value 0, meaning the
        // bit is absent.
        return (typeCookie & kTypePropertyConstant) ==
                kTypePropertyConstant;
    }

    /**
     * @return true if this metric records a counter value
     */
    public static boolean isCounter(int typeCookie) {
        return isNumeric(typeCookie) &&
                ((typeCookie & kNumericInfo_Counter)
                        == kNumericInfo_Counter);
    }

    /**
     * @return true if this metric records a monotonically increasing counter
     */
    public static boolean isMonotonicallyIncreasingCounter(int typeCookie) {
        return isCounter(typeCookie) &&
                ((typeCookie & kCounterInfo_MonotonicallyIncreasing) ==
                kCounterInfo_MonotonicallyIncreasing);
    }

    /**
     * @return true if this metric records a fluctuating counter
     */
    public static boolean isFluctuatingCounter(int typeCookie) {
        // The fluctuating constant is 0, so a fluctuating counter is any numeric counter without
        // the monotonically increasing bit.
        return isCounter(typeCookie) &&
                !isMonotonicallyIncreasingCounter(typeCookie);
    }

    /**
     * @return true if this metric uses time-aggregation based on a specific
     * minute
     */
    public static boolean isTimeAggregatingByMin(int typeCookie) {
        // There is no underlying-type check, so this bit is reported on a cookie of any type.
        return (typeCookie & kCounterInfo_TimeAggregatingByMin) ==
                kCounterInfo_TimeAggregatingByMin;
    }

    /**
     * @return true if this metric records a rate
     */
    public static boolean isRate(int typeCookie) {
        return isNumeric(typeCookie) && (typeCookie & kNumericInfo_Rate)
                == kNumericInfo_Rate;
    }

    /**
     * @return true if this metric records a cumulative counter value
     */
    public static boolean isCumulativeCounter(int typeCookie) {
        // Only the numeric check gates this; the counter bit need not be set.
        return isNumeric(typeCookie) &&
                ((typeCookie & kCounterInfo_CumulativeCounter)
                        == kCounterInfo_CumulativeCounter);
    }

    /**
     * @return true if this metric records a saturation period
     */
    public static boolean isSaturation(int typeCookie) {
        return (isNumeric(typeCookie) &&
                ((typeCookie & kNumericInfo_Saturation) ==
                        kNumericInfo_Saturation));
    }

    /**
     * @return true if this metric records a duration
     */
    public static boolean isDuration(int typeCookie) {
        return isNumeric(typeCookie) && (typeCookie & kNumericInfo_Duration)
                == kNumericInfo_Duration;
    }

    /**
     * @return true if this metric records a percentage
     */
    public static boolean isPercentage(int typeCookie) {
        return isNumeric(typeCookie) &&
                (typeCookie & kNumericInfo_Percentage)
                        == kNumericInfo_Percentage;
    }

    /**
     * @return true if this metric records interval counter
     */
    public static boolean isIntervalCounter(int typeCookie) {
        // The interval-counter bit is ignored when the cumulative-counter bit is also set.
        return isNumeric(typeCookie) && (typeCookie & kNumericInfo_IntervalCounter)
                == kNumericInfo_IntervalCounter && !(isCumulativeCounter(typeCookie));
    }

    /**
     * @return true if this is some type of number
     */
    public static boolean isNumeric(int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        switch (underlyingType) {
            case kUnderlyingType_Integer:
            case kUnderlyingType_Long:
            case kUnderlyingType_Float:
            case kUnderlyingType_Double:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true if individual events of this metric need to be pushed
     */
    public static boolean isIndividualEvents(int typeCookie) {
        // Bit 4096 means individual events only on a string cookie, so other types return false
        // even when it is set.
        if (isString(typeCookie)) {
            int subtype = getStringSubType(typeCookie);
            return (subtype & kStringInfo_IndividualEvents) ==
                    kStringInfo_IndividualEvents;
        }
        return false;
    }

    /**
     * @return true if this metric is collating type
     */
    public static boolean isCollating(int typeCookie) {
        if (isString(typeCookie)) {
            int subtype = getStringSubType(typeCookie);
            return (subtype & kStringInfo_Collating) ==
                    kStringInfo_Collating;
        }
        return false;
    }

    /**
     * @return true if this metric must not be aggregated
     */
    public static boolean isDoNotAggregate(int typeCookie) {
        return ((typeCookie & kTypePropertyDoNotAggregate) ==
                kTypePropertyDoNotAggregate);
    }

    /**
     * @return true if this metric is an exception type (thrown or caught)
     */
    public static boolean isException(int typeCookie) {
        // True when either the thrown bit or the caught bit is set.
        if (isString(typeCookie)) {
            int subtype = getStringSubType(typeCookie);
            return (subtype & kStringInfo_ThrowException) ==
                    kStringInfo_ThrowException ||
                    (subtype & kStringInfo_CatchException) ==
                            kStringInfo_CatchException;
        }
        return false;
    }

    /**
     * @return true if this metric tracks throwing of exceptions
     */
    public static boolean isThrowException(int typeCookie) {
        if (isString(typeCookie)) {
            int subtype = getStringSubType(typeCookie);
            return (subtype & kStringInfo_ThrowException) ==
                    kStringInfo_ThrowException;
        }
        return false;
    }

    /**
     * @return true if this metric tracks catching of exceptions
     */
    public static boolean isCatchException(int typeCookie) {
        if (isString(typeCookie)) {
            int subtype = getStringSubType(typeCookie);
            return (subtype & kStringInfo_CatchException) ==
                    kStringInfo_CatchException;
        }
        return false;
    }

    /**
     * @return true if this metric is a system log
     */
    public static boolean isSystemLog(int typeCookie) {
        if (isString(typeCookie)) {
            int subtype = getStringSubType(typeCookie);
            return (subtype & kStringInfo_SystemLog) ==
                    kStringInfo_SystemLog;
        }
        return false;
    }

    /**
     * @return true if this metric is a frontend metric
     */
    public static boolean isFrontend(int typeCookie) {
        // Each of the top four bits is tested on its own, so one cookie can report both frontend
        // and backend.
        int subtype = getApplicationMetricType(typeCookie);
        return (subtype & kMetricTypeInfo_Frontend)
                == kMetricTypeInfo_Frontend;
    }

    /**
     * @return true if this metric is a backend metric
     */
    public static boolean isBackend(int typeCookie) {
        int subtype = getApplicationMetricType(typeCookie);
        return (subtype & kMetricTypeInfo_Backend)
                == kMetricTypeInfo_Backend;
    }

    /**
     * @return true if this metric is a business transaction metric
     */
    public static boolean isBusinessTransaction(int typeCookie) {
        int subtype = getApplicationMetricType(typeCookie);
        return (subtype & kMetricTypeInfo_BusinessTransactions)
                == kMetricTypeInfo_BusinessTransactions;
    }

    /**
     * @return true if this metric records an application metric type
     */
    public static boolean isApplication(int typeCookie) {
        int subtype = getApplicationMetricType(typeCookie);
        return (subtype & kMetricTypeInfo_Application)
                == kMetricTypeInfo_Application;
    }

    /**
     * Two cookies count as the same type when they differ only in bits 28-31. For example,
     * 268435457 (frontend Integer) matches 1 (standard Integer).
     */
    public static boolean isSameType(int existingType, int metricType) {
        boolean match = false;
        if (existingType == metricType) {
            match = true;
        } else if ((existingType & ~kMetricTypeInfoMask) ==
                (metricType & ~kMetricTypeInfoMask)) {
            match = true;
        }
        return match;
    }

    public static String getName (int typeCookie) {
        int underlyingType = getUnderlyingType(typeCookie);
        // 15 maps to "kType_unknown"; the other unnamed values keep this default.
        String result = "<unexpected type>";
        switch (underlyingType) {
            case kUnderlyingType_Integer:
                result = "kUnderlyingType_Integer";
                break;
            case kUnderlyingType_Long:
                result = "kUnderlyingType_Long";
                break;
            case kUnderlyingType_Float:
                result = "kUnderlyingType_Float";
                break;
            case kUnderlyingType_Double:
                result = "kUnderlyingType_Double";
                break;
            case kUnderlyingType_String:
                result = "kUnderlyingType_String";
                break;
            case kUnderlyingType_Boolean:
                result = "kUnderlyingType_Boolean";
                break;
            case kUnderlyingType_Unknown:
                result = "kType_unknown";
                break;
        }
        return result;
    }

    /**
     * Write an object to the data stream, dependent on the ESE type cookie.
     *
     * @param typeCookie - type metadata
     * @param objectToInterpret - the object being interpreted
     * @param outputStream - the data stream
     * @throws Exception - on an unknown type or a mismatching object
     */
    public static void write(int typeCookie,
                             Object objectToInterpret,
                             DataOutputStream outputStream) throws Exception {
        // The object must be the wrapper class matching the underlying type. A wrong class raises
        // ClassCastException, which is rethrown below as a plain Exception keeping only the
        // message. A null object passes the cast and then fails on unboxing with a
        // NullPointerException, which is not wrapped.
        int underlyingType = getUnderlyingType(typeCookie);
        try {
            switch (underlyingType) {
                case kUnderlyingType_Integer:
                    outputStream.writeInt((Integer) objectToInterpret);
                    break;
                case kUnderlyingType_Long:
                    outputStream.writeLong((Long) objectToInterpret);
                    break;
                case kUnderlyingType_Float:
                    outputStream.writeFloat((Float) objectToInterpret);
                    break;
                case kUnderlyingType_Double:
                    outputStream.writeDouble((Double) objectToInterpret);
                    break;
                case kUnderlyingType_String:
                    // writeUTF throws UTFDataFormatException when the modified UTF-8 form of the
                    // string exceeds 65535 bytes.
                    outputStream.writeUTF((String) objectToInterpret);
                    break;
                case kUnderlyingType_Boolean:
                    outputStream.writeBoolean((Boolean) objectToInterpret);
                    break;
                default:
                    throw new Exception("ESEType: Tried to write unknown type: " +
                            typeCookie);
            }
        } catch (ClassCastException c) {
            throw new Exception(c.getMessage());
        }
    }

    public static int numberCompare(
            int typeCookie,
            Number objectToInterpret1,
            Number objectToInterpret2)
            throws Exception {
        // The result is only ever -1, 0 or 1. Null operands raise NullPointerException, which the
        // catch below does not wrap.
        int result = 0;
        int underlyingType = getUnderlyingType(typeCookie);
        try {
            switch (underlyingType) {
                case kUnderlyingType_Integer:
                    int int1 = objectToInterpret1.intValue();
                    long int2 = objectToInterpret2.longValue();
                    if (int1 < int2) {
                        result = -1;
                    } else if (int1 > int2) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                case kUnderlyingType_Long:
                    long long1 = objectToInterpret1.longValue();
                    long long2 = objectToInterpret2.longValue();
                    if (long1 < long2) {
                        result = -1;
                    } else if (long1 > long2) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                case kUnderlyingType_Float:
                    float float1 = objectToInterpret1.floatValue();
                    float float2 = objectToInterpret2.floatValue();
                    // If either value is NaN, both comparisons fail and the result is 0, as if the
                    // values were equal.
                    if (float1 < float2) {
                        result = -1;
                    } else if (float1 > float2) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                case kUnderlyingType_Double:
                    double double1 = objectToInterpret1.doubleValue();
                    double double2 = objectToInterpret2.doubleValue();
                    // As with floats, NaN on either side yields 0.
                    if (double1 < double2) {
                        result = -1;
                    } else if (double1 > double2) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                default:
                    throw new Exception("Bad ESEType: "+ typeCookie);
            }
            return result;
        } catch (ClassCastException c) {
            throw new Exception(c.getMessage());
        }
    }


    public static Object parseFromString(
            int typeCookie,
            String sourceString)
            throws TypeException {
        // A null input returns null before the type is checked, so even an unknown type cookie
        // yields null here.
        if (sourceString == null) return null;

        Object result = null;
        int underlyingType = getUnderlyingType(typeCookie);
        try {
            switch (underlyingType) {
                case kUnderlyingType_Integer:
                    // A malformed number throws NumberFormatException, which the catch below does
                    // not handle, so it propagates unchanged.
                    result = Integer.valueOf(sourceString);
                    break;
                case kUnderlyingType_Long:
                    result = Long.valueOf(sourceString);
                    break;
                case kUnderlyingType_Float:
                    result = Float.valueOf(sourceString);
                    break;
                case kUnderlyingType_Double:
                    result = Double.valueOf(sourceString);
                    break;
                case kUnderlyingType_String:
                    result = sourceString;
                    break;
                case kUnderlyingType_Boolean:
                    // Boolean parsing never fails. Only "true", in any letter case, gives true;
                    // any other string gives false.
                    result = Boolean.valueOf(sourceString);
                    break;
                default:
                    throw new TypeException("ESEType: Tried to write unknown type: " +
                            typeCookie);
            }
        } catch (ClassCastException c) {
            throw new TypeException(c.getMessage());
        }

        return result;
    }

    public static String convertToString(
            int typeCookie,
            Object value)
            throws TypeException {

        // A null value returns null before the type is checked, so an unknown type cookie does not
        // throw here.
        if (value == null) return null;

        String result = null;
        int underlyingType = getUnderlyingType(typeCookie);
        try {
            switch (underlyingType) {
                case kUnderlyingType_Integer:
                case kUnderlyingType_Long:
                case kUnderlyingType_Float:
                case kUnderlyingType_Double:
                case kUnderlyingType_String:
                case kUnderlyingType_Boolean:
                    // The value is not checked against the type; its toString result is used as
                    // is. Only the cookie decides whether this method throws.
                    result = value.toString();
                    break;
                default:
                    throw new TypeException("ESEType: Tried to convertToString unknown type: " +
                            typeCookie);
            }
        } catch (ClassCastException c) {
            throw new TypeException(c.getMessage());
        }
        return result;
    }

    /**
     * Converts a type attribute name to a type cookie.
     *
     * @param typeString - the type attribute.
     * @return - the type cookie for this attribute.
     * @throws TypeException - on an unknown type attribute.
     */
    public static int getValueFromString(
            String typeString)
            throws TypeException {

        // Each name maps to one flag, not a whole cookie, so callers OR the results together.
        // Matching is exact and case-sensitive. A null or unlisted name ends in the exception at
        // the bottom, and that includes names for Float, Double, Boolean and application.
        String type = typeString;

        // Basic data type
        if ("UnderlyingIntegerMetricType".equals(type)) {
            return TypeInquisitor.kUnderlyingType_Integer;
        }
        if ("UnderlyingLongMetricType".equals(type)) {
            return TypeInquisitor.kUnderlyingType_Long;
        }
        if ("UnderlyingStringMetricType".equals(type)) {
            return TypeInquisitor.kUnderlyingType_String;
        }

        // Numeric types
        if ("CounterType".equals(type)) {
            // CounterType and SystemLogType both give 256; the underlying type decides which one
            // the bit means.
            return TypeInquisitor.kNumericInfo_Counter;
        }
        if ("FluctuatingCounter".equals(type)) {
            // This returns 0, so the name adds no bits. Fluctuating is the absence of the
            // monotonically increasing bit.
            return TypeInquisitor.kCounterInfo_Fluctuating;
        }
        if ("MonotonicallyIncreasingCounter".equals(type)) {
            return TypeInquisitor.kCounterInfo_MonotonicallyIncreasing;
        }

        if ("RateType".equals(type)) {
            return TypeInquisitor.kNumericInfo_Rate;
        }
        if ("SaturationType".equals(type)) {
            return TypeInquisitor.kNumericInfo_Saturation;
        }
        if ("DurationType".equals(type)) {
            return TypeInquisitor.kNumericInfo_Duration;
        }
        if ("TimestampType".equals(type)) {
            return TypeInquisitor.kNumericInfo_Timestamp;
        }
        if ("PercentageType".equals(type)) {
            return TypeInquisitor.kNumericInfo_Percentage;
        }
        if ("IntervalCounterType".equals(type)) {
            return TypeInquisitor.kNumericInfo_IntervalCounter;
        }

        // String types
        if ("CollatingType".equals(type)) {
            return TypeInquisitor.kStringInfo_Collating;
        }
        if ("SystemLogType".equals(type)) {
            return TypeInquisitor.kStringInfo_SystemLog;
        }
        if ("IndividualEventsType".equals(type)) {
            return TypeInquisitor.kStringInfo_IndividualEvents;
        }
        if ("ThrowExceptionType".equals(type)) {
            return TypeInquisitor.kStringInfo_ThrowException;
        }
        if ("CatchExceptionType".equals(type)) {
            return TypeInquisitor.kStringInfo_CatchException;
        }

        // Boolean(character) types
        if ("ConstantType".equals(type)) {
            return TypeInquisitor.kTypePropertyConstant;
        }
        if ("ChangingType".equals(type)) {
            // This returns 0, so changing is the absence of the constant bit.
            return TypeInquisitor.kTypePropertyChanging;
        }

        if ("AggregationType".equals(type)) {
            return TypeInquisitor.kDoAdditiveAggregation;
        }

        if ("ZeroCountAsHoleType".equals(type)) {
            return TypeInquisitor.kTreatZeroCountAsHole;
        }

        if ("DoNotAggregateType".equals(type)) {
            return TypeInquisitor.kTypePropertyDoNotAggregate;
        }

        if ("FrontendMask".equals(type)) {
            return TypeInquisitor.kMetricTypeInfo_Frontend;
        }

        if ("BizTrxMask".equals(type)) {
            return TypeInquisitor.kMetricTypeInfo_BusinessTransactions;
        }

        if ("BackendMask".equals(type)) {
            return TypeInquisitor.kMetricTypeInfo_Backend;
        }

        throw new TypeException(
                "Error for: " + type);
    }

}
