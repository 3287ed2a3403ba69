/*
 * Hands out typed recording accumulators keyed by AgentMetric, building each one at most once per
 * metric while it stays cached, and registering it with an IDataAccumulatorTracker. Most public
 * methods fix a metric type constant and call a private overload. That overload resolves the name
 * to an AgentMetric, then calls a shared get-or-create core, which checks the AccumulatorCache,
 * checks again under the factory lock, and builds the accumulator from the metric's type. Safe
 * paths log bad names and type conflicts and retry with other names, get paths reuse existing
 * accumulators, and create paths throw AccumulatorAlreadyExistsException. The null agent metric
 * maps to do-nothing accumulators.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.ConstantValueCannotChangeException;
import com.dorratra.introscope.spec.metric.InternalException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.WeakWeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A factory responsible for creating and managing the lifetime of various
 * recording data accumulators. The factory manages a cache of accumulators to
 * avoid unnecessary creation, and acts as the glue layer between the metric
 * namespace and the accumulator recording classes. <br>
 * <br>
 * The safeGet* methods do not throw the checked naming exceptions: a badly
 * formed name falls back to a given safe name, and a type conflict is resolved
 * by deriving a new name. The get* methods return an existing accumulator or
 * create one, and the create* methods fail if an accumulator already exists.
 */
public final class DataAccumulatorFactory
{

    /**
     * Upper bound on the naming attempts in safeGetMetricOfType. The loop runs count from 1 up to
     * this value, so after 100 bad-name or conflicting-type failures in a row it throws
     * InternalException instead of retrying without end.
     */
    private final static int kSafeMetricNameArbitraryCeiling = 100;

    /**
     * Module tag passed to the feedback channel's debug call when removeDataAccumulator catches a
     * NullPointerException.
     */
    private static final Module kModule = new Module("DataAccumulatorFactory");
    
    /**
     * Told about each accumulator that trackAccumulatorForMetric caches for the first time, and
     * about each one that untrackAccumulatorForMetric removes. None of the factory's own paths
     * pass it the null accumulators, because those are returned before any tracking call.
     */
    private final IDataAccumulatorTracker fTracker;
    /**
     * Receives the error and verbose entries written by logBadName, logTypeConflict and
     * logConstantValueChangeAttempt, and the debug entry from removeDataAccumulator.
     */
    private final IModuleFeedbackChannel fFeedbackChannel;
    /**
     * Turns the message keys used by the three log helpers into formatted text, with the metric
     * name and values as arguments.
     */
    private final IStringLocalizer fStringLocalizer;
    /**
     * Holds the per-factory map from AgentMetric to accumulator. Every lookup, insert and removal
     * in this class goes through it, and the get-or-create cores check it again inside
     * synchronized(this) before they build anything.
     */
    private final AccumulatorCache fCache;
    
    private int fAccumulatorClamp;

    /**
     * The null data accumulator. This accumulator ignores every call.
     */
    private final static IDataAccumulator kNullDataAccumulator = new NullAccumulatorImpl();

    /**
     * Built lazily the first time a deterministic accumulator is requested for the null agent
     * metric, then reused. It is assigned only inside the synchronized block of
     * getDeterministicDataAccumulator, and it is never cached or tracked.
     */
    private IDeterministicDataAccumulator fNullDeterministicDataAccumulator;
    private NullAccumulatorInvocationHandler fNullAccumulatorInvocationHandler; 

    /**
     * Static, so a single counter is shared by every factory instance loaded by the same class
     * loader. updateRemovalMetricKey increments it and the static getRemovalMetricKey reads it.
     */
    private static int fRemovalMetricKey;

    private static volatile int metricRemovedCount = 0;

    /**
     * Creates a new accumulator factory that passes the accumulators it creates
     * to the given accumulator tracker.
     * 
     * @param tracker
     *            the IDataAccumulatorTracker that will take notice of all
     *            accumulators created by the factory.
     * @param feedback
     *            the channel used for logging
     * @param localizer
     *            the localizer used for log messages
     */
    public DataAccumulatorFactory(IDataAccumulatorTracker tracker, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
    {
        fTracker = tracker;
        fFeedbackChannel = feedback;
        fStringLocalizer = localizer;
        // Each factory owns its own cache. Two factories given the same AgentMetric can therefore
        // each create, cache and track a separate accumulator for it.
        fCache = new AccumulatorCache();
        fAccumulatorClamp = -1;
        fNullAccumulatorInvocationHandler = new NullAccumulatorInvocationHandler();
    }

    private IDataAccumulatorTracker getDataAccumulatorTracker()
    {
        return fTracker;
    }

    private IModuleFeedbackChannel getFeedbackChannel()
    {
        return fFeedbackChannel;
    }

    private IStringLocalizer getStringLocalizer()
    {
        return fStringLocalizer;
    }

    /**
     * The public convenience methods from here on only fix a metric type constant and delegate. If
     * a constant leads to an accumulator class that does not implement the declared return
     * interface, the cast in the private overload throws ClassCastException, which reaches the
     * caller as InternalException.
     */
    public final IIntegerConstantDataAccumulator safeGetIntegerConstantDataAccumulator(String metricName,
                                                                                       int value)
    {
        // Passes 17 as the metric type. The value is stored only when no accumulator exists yet
        // for the resolved metric. An existing constant keeps its old value, and on this safe path
        // a different requested value is only logged.
        return safeGetIntegerConstantDataAccumulator(metricName, value, 17);
    }
    public final ILongConstantDataAccumulator safeGetLongConstantDataAccumulator(String metricName,
                                                                                 long value)
    {
        // Same flow as the integer constant overload, with 18 as the type. The long value is fixed
        // when the accumulator is first created.
        return safeGetLongConstantDataAccumulator(metricName, value, 18);
    }

    /**
     * The safe-get call for a TIMESTAMP constant accumulator. See the comment
     * for {@link #safeGetTimestampDataAccumulator(String)} for how timestamps
     * are recorded.
     * 
     * @param metricName
     * @param value
     *            the timestamp value, in milliseconds.
     * @return a timestamp accumulator.
     */
    public final ILongConstantDataAccumulator safeGetTimestampConstantDataAccumulator(String metricName,
                                                                                      long value)
    {
        // Goes down the same long constant path as safeGetLongConstantDataAccumulator, with 2066
        // in place of 18. The result is the same LongConstantDataAccumulator class, and only the
        // type handed to safeGetMetricOfType differs.
        return safeGetLongConstantDataAccumulator(metricName, value, 2066);
    }

    public final IStringConstantDataAccumulator safeGetStringConstantDataAccumulator(String metricName,
                                                                                     String value)
    {
        // Uses 21 as the type. The existing and requested strings are later compared with
        // StringUtils.nullHandlingEquals rather than ==, so equal content counts as unchanged.
        return safeGetStringConstantDataAccumulator(metricName, value, 21);
    }

    public final IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String metricName)
    {
        // 1025 is handed to the private overload, which casts whatever getDataAccumulator returns
        // to IIntegerAverageDataAccumulator.
        return safeGetIntegerAverageDataAccumulator(metricName, 1025);
    }

    public final IIntegerAverageDataAccumulator safeGetFrontendIntegerAverageDataAccumulator(String metricName)
    {
        // The Frontend, Backend and BizTrx variants differ from the plain one only in the type
        // constant. All of them share the same private overload, so the class that is built
        // depends only on how createDataAccumulator reads each constant.
        return safeGetIntegerAverageDataAccumulator(metricName, 268436481);
    }

    public final IIntegerAverageDataAccumulator safeGetBackendIntegerAverageDataAccumulator(String metricName)
    {
        // Backend variant of the integer average accessor; like the others, an invalid name falls
        // back to the integer duration fallback name.
        return safeGetIntegerAverageDataAccumulator(metricName, 536871937);
    }

    /**
     * Retrieves or creates an integer average data accumulator for business
     * transactions. This is a convenience method like
     * {@link #safeGetIntegerAverageDataAccumulator(String)}
     * 
     * @param metricName
     *            the name to use for the accumulator
     * @return the IIntegerAverageDataAccumulator for that name
     */
    public final IIntegerAverageDataAccumulator safeGetBizTrxIntegerAverageDataAccumulator(String metricName)
    {
        // BizTrx constant 1073742849 goes through the same average overload and the same integer
        // duration fallback name.
        return safeGetIntegerAverageDataAccumulator(metricName, 1073742849);
    }

    /**
     * Retrieves or creates a data accumulator that accumulates percentages.
     * This is a convenience method like
     * {@link #safeGetIntegerAverageDataAccumulator(String)}
     * 
     * @param metricName
     *            the name to use for the accumulator
     * @return the IIntegerAverageDataAccumulator for that name
     */
    public final IIntegerAverageDataAccumulator safeGetIntegerPercentageDataAccumulator(String metricName)
    {
        // The percentage accessor can share the average overload because createDataAccumulator
        // gives integer duration types and integer percentage types the same
        // IntegerAverageDataAccumulator class.
        return safeGetIntegerAverageDataAccumulator(metricName, 4097);
    }

    /**
     * Retrieves or creates a data accumulator that accumulates percentages,
     * with additional type modifier bits.
     * 
     * @param metricName
     *            the name of the metric
     * @param modifiers
     *            bits OR'ed into the percentage metric type
     * @return an IIntegerAverageDataAccumulator with Percentage metric typing.
     */
    public final IIntegerAverageDataAccumulator safeGetIntegerPercentageDataAccumulator(String metricName,
                                                                                        int modifiers)
    {
        // Worked case: modifiers 0 gives 0x1001 | 0 = 4097, which is exactly the type the
        // one-argument overload passes. Any other set bit changes the type handed to
        // safeGetMetricOfType, while the call still ends in the same average overload and cast.
        return safeGetIntegerAverageDataAccumulator(metricName, 0x1001 | modifiers);
    }

    public final IIntegerRateDataAccumulator safeGetIntegerRateDataAccumulator(String metricName)
    {
        // 513 feeds the rate overload. The cast to IIntegerRateDataAccumulator succeeds only when
        // createDataAccumulator takes its integer isRate branch.
        return safeGetIntegerRateDataAccumulator(metricName, 513);
    }

    public final IIntegerSaturationDataAccumulator safeGetIntegerSaturationDataAccumulator(String metricName)
    {
        // 16385 feeds the saturation overload. The result must come from the integer isSaturation
        // branch of createDataAccumulator, or the cast fails.
        return safeGetIntegerSaturationDataAccumulator(metricName, 16385);
    }

    public final IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String metricName)
    {
        // 257 is the base fluctuating counter type. The Frontend, Backend and BizTrx variants
        // below pass their own constants to the same private overload.
        return safeGetIntegerFluctuatingCounterDataAccumulator(metricName, 257);
    }

    /** get or create a Frontend integer fluctuating counter data accumulator
     * 
     * @param metricName the metric name for the accumulator
     * @return a fluctuating integer counter data accumulator
     */
    public final IIntegerFluctuatingCounterDataAccumulator safeGetFrontendIntegerFluctuatingCounterDataAccumulator(String metricName)
    {
        // Frontend constant for the fluctuating counter. The shared overload and its fallback name
        // stay the same.
        return safeGetIntegerFluctuatingCounterDataAccumulator(metricName, 268435713);
    }

    /** get or create a Backend integer fluctuating counter data accumulator
     * 
     * @param metricName the metric name for the accumulator
     * @return a fluctuating integer counter data accumulator
     */
    public final IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerFluctuatingCounterDataAccumulator(String metricName)
    {
        // Backend constant for the fluctuating counter, through the same overload.
        return safeGetIntegerFluctuatingCounterDataAccumulator(metricName, 536871169);
    }

    /** get or create a BizTrx integer fluctuating counter data accumulator
     * 
     * @param metricName the metric name for the accumulator
     * @return a fluctuating integer counter data accumulator
     */
    public final IIntegerFluctuatingCounterDataAccumulator safeGetBizTrxIntegerFluctuatingCounterDataAccumulator(String metricName)
    {
        // BizTrx constant for the fluctuating counter, through the same overload.
        return safeGetIntegerFluctuatingCounterDataAccumulator(metricName, 1073742081);
    }

    /**
     * Retrieve or create an aggregating IIntegerFluctuatingCounterDataAccumulator
     * with the given metric name.
     * 
     * @param metricName the name of the metric to use
     * @return a non-null {@link IIntegerFluctuatingCounterDataAccumulator} data accumulator
     */
    public final IIntegerFluctuatingCounterDataAccumulator safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName)
    {
        // The aggregating variants use a separate private overload with its own fallback name but
        // the same return interface. Whichever accumulator class is built still comes from
        // createDataAccumulator reading the type.
        return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(metricName, 385);
    }
    
    /**
     * Retrieve or create a Frontend aggregating IIntegerFluctuatingCounterDataAccumulator
     * with the given metric name.
     * 
     * @param metricName the name of the metric to use
     * @return a non-null {@link IIntegerFluctuatingCounterDataAccumulator} data accumulator
     */
    public final IIntegerFluctuatingCounterDataAccumulator safeGetFrontendIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName)
    {
        // Frontend constant for the aggregating fluctuating counter.
        return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(metricName, 268435841);
    }

    /**
     * Retrieve or create a Backend aggregating IIntegerFluctuatingCounterDataAccumulator
     * with the given metric name.
     * 
     * @param metricName the name of the metric to use
     * @return a non-null {@link IIntegerFluctuatingCounterDataAccumulator} data accumulator
     */
    public final IIntegerFluctuatingCounterDataAccumulator safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName)
    {
        // Backend constant for the aggregating fluctuating counter.
        return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(metricName, 536871297);
    }

    /**
     * Retrieve or create a BizTrx aggregating IIntegerFluctuatingCounterDataAccumulator
     * with the given metric name.
     * 
     * @param metricName the name of the metric to use
     * @return a non-null {@link IIntegerFluctuatingCounterDataAccumulator} data accumulator
     */
    public final IIntegerFluctuatingCounterDataAccumulator safeGetBizTrxIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName)
    {
        // BizTrx constant for the aggregating fluctuating counter.
        return safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(metricName, 1073742209);
    }

    /**
     * Retrieve or create a {@link IDeterministicIntegerDataAccumulator}
     * with the given metric name and the integer fluctuating counter type.
     * 
     * @param metricName the name of the metric to use
     * @return a {@link IDeterministicIntegerDataAccumulator} data accumulator
     */
    public final IDeterministicIntegerDataAccumulator safeGetDeterministicIntegerFluctuatingCounterDataAccumulator(String metricName)
    {
        // Reuses 257 but goes down the deterministic path, which builds
        // DeterministicIntegerDataAccumulator for any non-constant integer type. If the cache
        // already holds a non-deterministic accumulator for the resolved metric, the cast fails
        // and reaches the caller as InternalException.
        return safeGetDeterministicIntegerDataAccumulator(metricName,
                                                          257);
    }
    
    /**
     * 1048833 goes through the integer monotonically increasing overload; createDataAccumulator
     * picks that class when the type reports isMonotonicallyIncreasingCounter or isTimestamp.
     */
    public final IIntegerMonotonicallyIncreasingCounterDataAccumulator safeGetIntegerMonotonicallyIncreasingCounterDataAccumulator(String metricName)
    {
        return safeGetIntegerMonotonicallyIncreasingCounterDataAccumulator(metricName, 1048833);
    }

    /**
     * 1026 is the long counterpart of the average type. It passes through the two-argument
     * overload, which requires a unique name.
     */
    public final ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String metricName)
    {
        return safeGetLongAverageDataAccumulator(metricName, 1026);
    }

    /**
     * The only difference from the unique-name variant is requireUniqueName false. getMetricOfType
     * then calls AgentMetric.getAgentMetric instead of getUniqueNameAgentMetric, and accumulator
     * lookup and creation stay the same.
     */
    public final ILongAverageDataAccumulator NON_UNIQUE_NAME_safeGetLongAverageDataAccumulator(String metricName)
    {
        /*
         * The metric name is not required to be unique here.
         */
        return safeGetLongAverageDataAccumulator(metricName, 1026, false);
    }

    /**
     * 258 through the long fluctuating counter overload, which also requires a unique name.
     */
    public final ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String metricName)
    {
        return safeGetLongFluctuatingCounterDataAccumulator(metricName, 258);
    }

    /**
     * Long fluctuating counter with requireUniqueName false, so name resolution goes through
     * AgentMetric.getAgentMetric.
     */
    public final ILongFluctuatingCounterDataAccumulator NON_UNIQUE_NAME_safeGetLongFluctuatingCounterDataAccumulator(String metricName)
    {
        /*
         * The metric name is not required to be unique here.
         */
        return safeGetLongFluctuatingCounterDataAccumulator(metricName, 258, false);
    }

    /**
     * 1048834 through the long monotonically increasing overload.
     */
    public final ILongMonotonicallyIncreasingCounterDataAccumulator safeGetLongMonotonicallyIncreasingCounterDataAccumulator(String metricName)
    {
        return safeGetLongMonotonicallyIncreasingCounterDataAccumulator(metricName, 1048834);
    }

    /**
     * The public, safe-get call for a timestamp accumulator. This accumulator's
     * purpose is to record a long-valued timestamp.
     * 
     * @param metricName - the name of the timestamp metric.
     * @return a monotonicallyIncreasing accumulator used to store timestamps.
     */
    public final ILongMonotonicallyIncreasingCounterDataAccumulator safeGetTimestampDataAccumulator(String metricName)
    {
        // Uses the same overload with 2050. Because createDataAccumulator tests isTimestamp
        // together with isMonotonicallyIncreasingCounter, timestamp-typed long metrics get the
        // LongMonotonicallyIncreasingCounterDataAccumulator class.
        return safeGetLongMonotonicallyIncreasingCounterDataAccumulator(metricName, 2050);
    }

    public final ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String metricName)
    {
        // 8194 goes to the two-argument interval counter overload, which always resolves a unique
        // name.
        return safeGetLongIntervalCounterDataAccumulator(metricName, 8194);
    }

    public final ICumulativeCounterDataAccumulator safeGetCumulativeCounterDataAccumulator(String metricName)
    {
        // 8396802 goes to the cumulative overload. createDataAccumulator tests isCumulativeCounter
        // before isIntervalCounter in its long branch.
        return safeGetCumulativeCounterDataAccumulator(metricName, 8396802);
    }

    /**
     * FRONTEND long interval counter accumulator
     */
    public final ILongIntervalCounterDataAccumulator safeGetFrontendLongIntervalCounterDataAccumulator(String metricName)
    {
        // Frontend constant for the long interval counter.
        return safeGetLongIntervalCounterDataAccumulator(metricName, 268443650);
    }

    public final ILongIntervalCounterDataAccumulator safeGetBackendLongIntervalCounterDataAccumulator(String metricName)
    {
        // Backend constant for the long interval counter.
        return safeGetLongIntervalCounterDataAccumulator(metricName, 536879106);
    }

    public final ILongIntervalCounterDataAccumulator safeGetBizTrxLongIntervalCounterDataAccumulator(String metricName)
    {
        // BizTrx constant for the long interval counter.
        return safeGetLongIntervalCounterDataAccumulator(metricName, 1073750018);
    }

    /**
     * Interval counter with requireUniqueName false. It uses the three-argument overload, while
     * the other interval accessors use the two-argument one.
     */
    public final ILongIntervalCounterDataAccumulator NON_UNIQUE_NAME_safeGetLongIntervalCounterDataAccumulator(String metricName)
    {
        /*
         * The metric name is not required to be unique here.
         */
        return safeGetLongIntervalCounterDataAccumulator(metricName, 8194, false);
    }

    public final IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String metricName)
    {
        // 4101 goes to the string every-event overload. createDataAccumulator tests isString
        // before the integer and long branches.
        return safeGetStringEveryEventDataAccumulator(metricName, 4101);
    }

    public final IStringEveryEventDataAccumulator safeGetSystemLogDataAccumulator(String metricName)
    {
        // System log entries are string every-event accumulators that differ only in the type
        // constant.
        return safeGetStringEveryEventDataAccumulator(metricName, 8453);
    }

    public final IStringEveryEventDataAccumulator safeGetThrownExceptionDataAccumulator(String metricName)
    {
        // Thrown-exception accumulator, same string overload with its own constant.
        return safeGetStringEveryEventDataAccumulator(metricName, 4613);
    }

    /**
     * Caught-exception accumulator, same string overload with its own constant.
     */
    public final IStringEveryEventDataAccumulator safeGetCaughtExceptionDataAccumulator(String metricName)
    {
        return safeGetStringEveryEventDataAccumulator(metricName, 5125);
    }

    /**
     * The get methods from here on pass BadlyFormedNameException and ConflictingTypesException to
     * the caller unchanged and reuse an existing accumulator. The constant versions also throw
     * ConstantValueCannotChangeException when the requested value differs from the stored one.
     */
    public final IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator(String metricName,
                                                                                   int value)
            throws BadlyFormedNameException, ConflictingTypesException, ConstantValueCannotChangeException
    {
        // 17 with the throwing constant path. A mismatch such as stored 5 and requested 7 throws
        // instead of being logged.
        return getIntegerConstantDataAccumulator(metricName, value, 17);
    }

    public final ILongConstantDataAccumulator getLongConstantDataAccumulator(String metricName,
                                                                             long value)
            throws BadlyFormedNameException, ConflictingTypesException, ConstantValueCannotChangeException
    {
        // Long constant get with 18. A cached accumulator is returned only when its long value
        // equals the request.
        return getLongConstantDataAccumulator(metricName, value, 18);
    }

    public final ILongConstantDataAccumulator getTimestampConstantDataAccumulator(String metricName,
                                                                                  long value)
            throws BadlyFormedNameException, ConflictingTypesException, ConstantValueCannotChangeException
    {
        // Timestamp constant get, the same long constant path with 2066.
        return getLongConstantDataAccumulator(metricName, value, 2066);
    }

    public final IStringConstantDataAccumulator getStringConstantDataAccumulator(String metricName,
                                                                                 String value)
            throws BadlyFormedNameException, ConflictingTypesException, ConstantValueCannotChangeException
    {
        // String constant get with 21. A cached string that differs under nullHandlingEquals
        // throws ConstantValueCannotChangeException.
        return getStringConstantDataAccumulator(metricName, value, 21);
    }

    public final IIntegerAverageDataAccumulator getIntegerAverageDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Integer average get. There is no fallback name here, so a bad name reaches the caller as
        // BadlyFormedNameException.
        return getIntegerAverageDataAccumulator(metricName, 1025);
    }

    /**
     * Retrieves or creates a data accumulator that accumulates percentages.
     * This is a convenience method like
     * {@link #getIntegerAverageDataAccumulator(String)}
     * 
     * @param metricName
     *            the name to use for the accumulator
     * @return the IIntegerAverageDataAccumulator for that name
     */
    public final IIntegerAverageDataAccumulator getIntegerPercentageDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Percentage get, sharing the average private overload through 4097.
        return getIntegerAverageDataAccumulator(metricName, 4097);
    }

    public final IIntegerRateDataAccumulator getIntegerRateDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Integer rate get with 513.
        return getIntegerRateDataAccumulator(metricName, 513);
    }

    /**
     * Retrieves the data accumulator for "metricName" if it exists. If no
     * accumulator exists, creates a new one given the set of parameters and
     * returns it.
     * 
     * @throws BadlyFormedNameException
     *             if a badly formed name is encountered during lookup or
     *             creation.
     * @throws ConflictingTypesException
     *             if the metric has already been used for a different type of
     *             metric.
     */
    public final IIntegerFluctuatingCounterDataAccumulator getIntegerFluctuatingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Integer fluctuating counter get with 257.
        return getIntegerFluctuatingCounterDataAccumulator(metricName, 257);
    }

    /**
     * Retrieves the deterministic data accumulator for "metricName" if it
     * exists. If no accumulator exists, creates a new one given the set of
     * parameters and returns it.
     * 
     * @throws BadlyFormedNameException
     *             if a badly formed name is encountered during lookup or
     *             creation.
     * @throws ConflictingTypesException
     *             if the metric has already been used for a different type of
     *             metric.
     */
    public final IDeterministicIntegerDataAccumulator getDeterministicIntegerFluctuatingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Deterministic get with 257. The private overload calls getDeterministicDataAccumulator
        // with allowDuplicates true.
        return getDeterministicIntegerDataAccumulator(metricName,
                                                      257);
    }

    /**
     * Retrieves or creates an integer monotonically increasing counter with the
     * given name.
     * 
     * @param metricName
     *            the name of the metric to use
     * @return the accumulator associated with this metric name
     * @throws BadlyFormedNameException
     *             if the name fails to conform to our metric naming restrictions
     * @throws ConflictingTypesException
     *             if a type conflict is detected
     */
    public final IIntegerMonotonicallyIncreasingCounterDataAccumulator getIntegerMonotonicallyIncreasingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Integer monotonically increasing counter get with 1048833.
        return getIntegerMonotonicallyIncreasingCounterDataAccumulator(metricName, 1048833);
    }

    public final ILongAverageDataAccumulator getLongAverageDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Long average get with 1026, resolved as a unique name.
        return getLongAverageDataAccumulator(metricName, 1026);
    }

    public final ILongFluctuatingCounterDataAccumulator getLongFluctuatingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Long fluctuating counter get with 258.
        return getLongFluctuatingCounterDataAccumulator(metricName, 258);
    }

    public final ILongMonotonicallyIncreasingCounterDataAccumulator getLongMonotonicallyIncreasingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Long monotonically increasing counter get with 1048834.
        return getLongMonotonicallyIncreasingCounterDataAccumulator(metricName, 1048834);
    }

    /**
     * Retrieves or creates an IIntegerSaturationDataAccumulator with the given
     * metric name.
     * 
     * @param metricName
     *            the name of the metric to use
     * @return a {@link IIntegerSaturationDataAccumulator} data accumulator
     */
    public final IIntegerSaturationDataAccumulator getIntegerSaturationDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            // Written inline instead of through a private overload. getMetricOfType passes the
            // naming exceptions through, and getDataAccumulator(metric) allows duplicates and
            // wraps AccumulatorAlreadyExistsException, so the declared
            // AccumulatorAlreadyExistsException is not raised by this body.
            AgentMetric metric = getMetricOfType(metricName, 16385);
            return (IIntegerSaturationDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    /**
     * The public, non-safe-get call for a timestamp accumulator. If the
     * accumulator does not exist, it will be created with TIMESTAMP type.
     * 
     * @param metricName
     *            the name of the metric to use for the timestamp accumulator
     * @return a long monotonically increasing counter accumulator with timestamp
     *         typing.
     * @throws ConflictingTypesException
     * @throws BadlyFormedNameException
     */
    public final ILongMonotonicallyIncreasingCounterDataAccumulator getTimestampDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Timestamp get with 2050, through the monotonically increasing long path.
        return getLongMonotonicallyIncreasingCounterDataAccumulator(metricName, 2050);
    }

    public final ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Long interval counter get with 8194.
        return getLongIntervalCounterDataAccumulator(metricName, 8194);
    }

    public final IStringEveryEventDataAccumulator getStringEveryEventDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // String every-event get with 4101.
        return getStringEveryEventDataAccumulator(metricName, 4101);
    }

    public final IStringEveryEventDataAccumulator getSystemLogDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // System log get with 8453.
        return getStringEveryEventDataAccumulator(metricName, 8453);
    }

    public final IStringEveryEventDataAccumulator getThrownExceptionDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Thrown-exception get with 4613.
        return getStringEveryEventDataAccumulator(metricName, 4613);
    }

    public final IStringEveryEventDataAccumulator getCaughtExceptionDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Caught-exception get with 5125.
        return getStringEveryEventDataAccumulator(metricName, 5125);
    }

    /**
     * The create methods from here on throw AccumulatorAlreadyExistsException when the cache
     * already holds an accumulator for the resolved metric. The existing accumulator is left as it
     * is, and for constants the duplicate check runs before any value comparison.
     */
    public final IIntegerConstantDataAccumulator createIntegerConstantDataAccumulator(String metricName,
                                                                                      int value)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // 17 with allowDuplicates false. A fresh constant holds exactly the requested value, so
        // the value check that follows creation passes.
        return createIntegerConstantDataAccumulator(metricName, value, 17);
    }

    public final ILongConstantDataAccumulator createLongConstantDataAccumulator(String metricName,
                                                                                long value)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Long constant create with 18.
        return createLongConstantDataAccumulator(metricName, value, 18);
    }

    public final ILongConstantDataAccumulator createTimestampConstantDataAccumulator(String metricName,
                                                                                     long value)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Timestamp constant create, the long constant path with 2066.
        return createLongConstantDataAccumulator(metricName, value, 2066);
    }

    public final IStringConstantDataAccumulator createStringConstantDataAccumulator(String metricName, String value)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // String constant create with 21.
        return createStringConstantDataAccumulator(metricName, value, 21);
    }

    public final IIntegerAverageDataAccumulator createIntegerAverageDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Integer average create with 1025.
        return createIntegerAverageDataAccumulator(metricName, 1025);
    }

    /**
     * Creates a unique data accumulator that accumulates percentages. This is
     * a convenience method like
     * {@link #createIntegerAverageDataAccumulator(String)}
     * 
     * @param metricName
     *            the name to use for the accumulator
     * @return the IIntegerAverageDataAccumulator for that name
     */
    public final IIntegerAverageDataAccumulator createIntegerPercentageDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Percentage create with 4097, the same average overload.
        return createIntegerAverageDataAccumulator(metricName, 4097);
    }

    public final IIntegerRateDataAccumulator createIntegerRateDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Integer rate create with 513.
        return createIntegerRateDataAccumulator(metricName, 513);
    }

    /**
     * Creates the data accumulator for the metric name and fails if it exists.
     * 
     * @throws BadlyFormedNameException
     *             if a badly formed name is encountered during creation.
     * @throws ConflictingTypesException
     * @throws AccumulatorAlreadyExistsException
     *             if the metric by that name already exists
     */
    public final IIntegerFluctuatingCounterDataAccumulator createIntegerFluctuatingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Fluctuating counter create with 257. getDataAccumulator with allowDuplicates false
        // rejects an existing entry before and after taking the lock.
        return createIntegerFluctuatingCounterDataAccumulator(metricName, 257);

    }

    /**
     * Creates a deterministic integer accumulator with the integer fluctuating
     * counter type and fails if one already exists.
     * 
     * @throws BadlyFormedNameException
     * @throws ConflictingTypesException
     * @throws AccumulatorAlreadyExistsException
     */
    public final IDeterministicIntegerDataAccumulator createDeterministicIntegerFluctuatingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Deterministic create with 257. getDeterministicDataAccumulator with allowDuplicates
        // false throws only when the check under the lock finds an entry; a hit on its first
        // lookup is returned directly.
        return createDeterministicIntegerDataAccumulator(metricName, 257);

    }

    public final IIntegerMonotonicallyIncreasingCounterDataAccumulator createIntegerMonotonicallyIncreasingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Integer monotonically increasing counter create with 1048833.
        return createIntegerMonotonicallyIncreasingCounterDataAccumulator(metricName, 1048833);
    }

    public final IIntegerSaturationDataAccumulator createIntegerSaturationDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, 16385);
            // allowDuplicates false makes getDataAccumulator throw
            // AccumulatorAlreadyExistsException when an accumulator exists, and that exception
            // reaches the caller unwrapped.
            return (IIntegerSaturationDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    public final ILongAverageDataAccumulator createLongAverageDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Long average create, resolved as a unique name.
        return createLongAverageDataAccumulator(metricName, 1026);
    }

    public final ILongFluctuatingCounterDataAccumulator createLongFluctuatingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Long fluctuating counter create with 258.
        return createLongFluctuatingCounterDataAccumulator(metricName, 258);
    }

    public final ILongMonotonicallyIncreasingCounterDataAccumulator createLongMonotonicallyIncreasingCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Long monotonically increasing counter create with 1048834.
        return createLongMonotonicallyIncreasingCounterDataAccumulator(metricName, 1048834);
    }

    public final ILongMonotonicallyIncreasingCounterDataAccumulator createTimestampDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Timestamp create with 2050 on the monotonically increasing path.
        return createLongMonotonicallyIncreasingCounterDataAccumulator(metricName, 2050);
    }

    public final ILongIntervalCounterDataAccumulator createLongIntervalCounterDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Long interval counter create with 8194.
        return createLongIntervalCounterDataAccumulator(metricName, 8194);
    }

    public final IStringEveryEventDataAccumulator createStringEveryEventDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // String every-event create with 4101.
        return createStringEveryEventDataAccumulator(metricName, 4101);
    }

    public final IStringEveryEventDataAccumulator createSystemLogDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // System log create with 8453.
        return createStringEveryEventDataAccumulator(metricName, 8453);
    }

    public final IStringEveryEventDataAccumulator createThrownExceptionDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Thrown-exception create with 4613.
        return createStringEveryEventDataAccumulator(metricName, 4613);
    }

    public final IStringEveryEventDataAccumulator createCaughtExceptionDataAccumulator(String metricName)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        // Caught-exception create with 5125.
        return createStringEveryEventDataAccumulator(metricName, 5125);
    }

    public final void removeMetric(String fullMetricName) throws BadlyFormedNameException, MetricNotFoundException
    {
        // If removeAgentMetric throws BadlyFormedNameException or MetricNotFoundException, the
        // cache and the tracker are left untouched.
        AgentMetric metric = AgentMetric.removeAgentMetric(fullMetricName);
        // Drops the cache entry, notifies the tracker and marks the accumulator removed, in that
        // order, as untrackAccumulatorForMetric does.
        untrackAccumulatorForMetric(metric);
    }

    public final void removeMetric(AgentMetric metric)
    {
        // The metric is removed first, then its accumulator is untracked. This matches the order
        // used in removeMetric(String).
        metric.remove();
        untrackAccumulatorForMetric(metric);
    }

    public final void removeMetricCache(AgentMetric metric)
    {
        // Cache-only variant: untrackAccumulatorForMetricCache neither notifies the tracker nor
        // calls setRemoval, so the tracker keeps the accumulator and other threads' per-thread
        // cache entries still return it.
        metric.remove();
        untrackAccumulatorForMetricCache(metric);
    }

    public final void removeDataAccumulator(IDataAccumulator accumulator)
    {
        try
        {
            // NullAccumulatorImpl returns null here, so passing the shared null accumulator
            // removes nothing.
            AgentMetric metric = accumulator.IDataAccumulator_getMetric();
            if (metric != null)
            {
                metric.remove();
                untrackAccumulatorForMetric(metric);
            }
        } catch (NullPointerException ex)
            {
                // A null accumulator argument throws NullPointerException on the call above. It is
                // caught and logged at debug level rather than passed on, and so is any
                // NullPointerException thrown by the later calls in the block.
                getFeedbackChannel().debug(kModule, "IDataAccumulator object is null", ex); //$NON-NLS-1$
            }
    }

    private IIntegerConstantDataAccumulator safeGetIntegerConstantDataAccumulator(String metricName,
                                                                                  int value,
                                                                                  int metricType)
    {
        try
        {
            // safeGetMetricOfType never throws the naming exceptions. A bad name is replaced by
            // the fallback string given here, and a type conflict gets a numbered suffix.
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for an integer constant metric"); //$NON-NLS-1$
            // Goes to the AgentMetric-based safe core, which logs a value mismatch instead of
            // throwing.
            return safeGetIntegerConstantDataAccumulator(metric, value);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongConstantDataAccumulator safeGetLongConstantDataAccumulator(String metricName,
                                                                            long value,
                                                                            int metricType)
    {
        try
        {
            // Same fallback-name approach as the integer constant, with a long-specific fallback
            // name.
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a long constant metric"); //$NON-NLS-1$
            return safeGetLongConstantDataAccumulator(metric, value);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IStringConstantDataAccumulator safeGetStringConstantDataAccumulator(String metricName,
                                                                                String value,
                                                                                int metricType)
    {
        try
        {
            // String constant fallback name; the resolved metric then goes to the safe string
            // core.
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a string constant metric"); //$NON-NLS-1$
            return safeGetStringConstantDataAccumulator(metric, value);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IDeterministicIntegerDataAccumulator safeGetDeterministicIntegerDataAccumulator(String metricName,
                                                                                            int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName, metricType, "Invalid Names:Invalid name given for a deterministic integer metric"); //$NON-NLS-1$

            // getDeterministicDataAccumulator(metric) allows duplicates, so an accumulator that
            // already exists is returned and not rejected.
            return (IDeterministicIntegerDataAccumulator) getDeterministicDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String metricName,
                                                                                int metricType)
    {
        try
        {
            // Duration fallback name, shared by the average, percentage and modifier variants,
            // since all of them use this overload.
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for an integer duration metric"); //$NON-NLS-1$
            // A ClassCastException here means the cached or newly built accumulator for the metric
            // does not implement the average interface.
            return (IIntegerAverageDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerRateDataAccumulator safeGetIntegerRateDataAccumulator(String metricName,
                                                                          int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for an integer rate metric"); //$NON-NLS-1$
            // The cast matches createDataAccumulator's integer isRate branch.
            return (IIntegerRateDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerSaturationDataAccumulator safeGetIntegerSaturationDataAccumulator(String metricName,
                                                                                      int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for an integer saturation metric"); //$NON-NLS-1$
            // The cast matches createDataAccumulator's integer isSaturation branch.
            return (IIntegerSaturationDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String metricName,
                                                                                       int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for an integer fluctuating counter metric"); //$NON-NLS-1$
            // Held in a local before the cast, so any ClassCastException comes only from the cast
            // on the next line.
            IDataAccumulator result = getDataAccumulator(metric);
            
            return (IIntegerFluctuatingCounterDataAccumulator) result; 
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerFluctuatingCounterDataAccumulator safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(String metricName,
                                                                                                                 int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric"); //$NON-NLS-1$
            // The aggregating overload differs from the plain fluctuating one only in its fallback
            // name and the constants that reach it.
            IDataAccumulator result = getDataAccumulator(metric);
            
            return (IIntegerFluctuatingCounterDataAccumulator) result; 
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }    

    private IIntegerMonotonicallyIncreasingCounterDataAccumulator safeGetIntegerMonotonicallyIncreasingCounterDataAccumulator(String metricName,
                                                                                                                              int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for an integer monotonically increasing counter metric"); //$NON-NLS-1$
            // The cast matches the integer branch for monotonic counters and timestamps.
            return (IIntegerMonotonicallyIncreasingCounterDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String metricName,
                                                                          int metricType)
    {
        // The two-argument form always requires a unique name; only the NON_UNIQUE_NAME accessors
        // reach the three-argument form with false.
        return safeGetLongAverageDataAccumulator(metricName, metricType, true);
    }

    private ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String metricName,
                                                                          int metricType,
                                                                          boolean requireUniqueName)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a long duration metric", //$NON-NLS-1$
                                                     requireUniqueName);
            // Resolution passes requireUniqueName through to getMetricOfType; the accumulator
            // lookup itself does not depend on it.
            return (ILongAverageDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String metricName,
                                                                                                int metricType)
    {
        // Defaults to a unique name, as the long average overload does.
        return safeGetLongFluctuatingCounterDataAccumulator(metricName, metricType, true);
    }

    private ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String metricName,
                                                                                                int metricType,
                                                                                                boolean requireUniqueName)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a long fluctuating counter metric", //$NON-NLS-1$
                                                     requireUniqueName);
            // The cast matches the long isFluctuatingCounter branch.
            return (ILongFluctuatingCounterDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongMonotonicallyIncreasingCounterDataAccumulator safeGetLongMonotonicallyIncreasingCounterDataAccumulator(String metricName,
                                                                                                                        int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a long monotonically increasing counter metric"); //$NON-NLS-1$
            // The cast matches the long branch for monotonic counters and timestamps.
            return (ILongMonotonicallyIncreasingCounterDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String metricName,
                                                                                          int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a long interval counter metric"); //$NON-NLS-1$
            // Two-argument interval overload. Its safeGetMetricOfType call uses the public
            // three-argument form, which fixes requireUniqueName to true.
            return (ILongIntervalCounterDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String metricName,
                                                                                          int metricType,
                                                                                          boolean requireUniqueName)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a long interval counter metric", //$NON-NLS-1$
                                                     requireUniqueName);
            // Three-argument interval overload, used by the NON_UNIQUE_NAME accessor with false.
            return (ILongIntervalCounterDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ICumulativeCounterDataAccumulator safeGetCumulativeCounterDataAccumulator(String metricName,
                                                                                          int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a long cumulative counter metric"); //$NON-NLS-1$
            // The cast matches the long isCumulativeCounter branch.
            return (ICumulativeCounterDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String metricName,
                                                                                    int metricType)
    {
        try
        {
            AgentMetric metric = safeGetMetricOfType(metricName,
                                                     metricType,
                                                     "Invalid Names:Invalid name given for a string metric"); //$NON-NLS-1$
            // The cast matches the isString branch, which createDataAccumulator tests before any
            // numeric branch.
            return (IStringEveryEventDataAccumulator) getDataAccumulator(metric);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator(String metricName,
                                                                              int value,
                                                                              int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, ConstantValueCannotChangeException
    {
        try
        {
            // No fallback name on get paths: naming exceptions from
            // AgentMetric.getUniqueNameAgentMetric reach the caller.
            AgentMetric metric = getMetricOfType(metricName, metricType);
            // allowDuplicates true, with the three-argument overload's shouldLog false and
            // shouldThrow true: an existing accumulator is reused, and a value mismatch throws
            // instead of being logged.
            return getIntegerConstantDataAccumulator(metric, value, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                // With allowDuplicates true the core never throws this exception, so it is wrapped
                // as unchecked rather than declared.
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongConstantDataAccumulator getLongConstantDataAccumulator(String metricName,
                                                                        long value,
                                                                        int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, ConstantValueCannotChangeException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return getLongConstantDataAccumulator(metric, value, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IStringConstantDataAccumulator getStringConstantDataAccumulator(String metricName,
                                                                            String value,
                                                                            int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, ConstantValueCannotChangeException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            // String form of the same get flow; the core compares values with nullHandlingEquals.
            return getStringConstantDataAccumulator(metric, value, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IDeterministicIntegerDataAccumulator getDeterministicIntegerDataAccumulator(String metricName,
                                                                                        int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            // allowDuplicates true. The cast fails if the cached accumulator for the metric is not
            // deterministic.
            return (IDeterministicIntegerDataAccumulator) getDeterministicDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerAverageDataAccumulator getIntegerAverageDataAccumulator(String metricName,
                                                                            int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            // Every non-constant get overload calls getDataAccumulator(metric, true) directly and
            // wraps the exception it cannot throw.
            return (IIntegerAverageDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerRateDataAccumulator getIntegerRateDataAccumulator(String metricName,
                                                                      int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IIntegerRateDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerFluctuatingCounterDataAccumulator getIntegerFluctuatingCounterDataAccumulator(String metricName,
                                                                                           int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerMonotonicallyIncreasingCounterDataAccumulator getIntegerMonotonicallyIncreasingCounterDataAccumulator(String metricName,
                                                                                                                          int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IIntegerMonotonicallyIncreasingCounterDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongAverageDataAccumulator getLongAverageDataAccumulator(String metricName,
                                                                      int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongAverageDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongFluctuatingCounterDataAccumulator getLongFluctuatingCounterDataAccumulator(String metricName,
                                                                                                    int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongFluctuatingCounterDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongMonotonicallyIncreasingCounterDataAccumulator getLongMonotonicallyIncreasingCounterDataAccumulator(String metricName, int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongMonotonicallyIncreasingCounterDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String metricName,
                                                                                      int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongIntervalCounterDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IStringEveryEventDataAccumulator getStringEveryEventDataAccumulator(String metricName,
                                                                                int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IStringEveryEventDataAccumulator) getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerConstantDataAccumulator createIntegerConstantDataAccumulator(String metricName,
                                                                                 int value,
                                                                                 int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            // allowDuplicates false, so an existing accumulator throws
            // AccumulatorAlreadyExistsException before the value comparison. A fresh accumulator
            // holds the requested value, which is why ConstantValueCannotChangeException is
            // wrapped below rather than declared.
            return getIntegerConstantDataAccumulator(metric, value, false);
        } catch (ConstantValueCannotChangeException cvcce)
            {
                throw new InternalException(cvcce);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongConstantDataAccumulator createLongConstantDataAccumulator(String metricName,
                                                                           long value,
                                                                           int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return getLongConstantDataAccumulator(metric, value, false);
        } catch (ConstantValueCannotChangeException cvcce)
            {
                throw new InternalException(cvcce);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IStringConstantDataAccumulator createStringConstantDataAccumulator(String metricName,
                                                                               String value,
                                                                               int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return getStringConstantDataAccumulator(metric, value, false);
        } catch (ConstantValueCannotChangeException cvcce)
            {
                throw new InternalException(cvcce);
            } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IDeterministicIntegerDataAccumulator createDeterministicIntegerDataAccumulator(String metricName,
                                                                                           int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            // allowDuplicates false is checked only inside the lock of
            // getDeterministicDataAccumulator, after its first lookup has missed.
            return (IDeterministicIntegerDataAccumulator) getDeterministicDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerAverageDataAccumulator createIntegerAverageDataAccumulator(String metricName,
                                                                               int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            // Non-constant create overloads pass allowDuplicates false, and the resulting
            // AccumulatorAlreadyExistsException goes to the caller unwrapped.
            return (IIntegerAverageDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerRateDataAccumulator createIntegerRateDataAccumulator(String metricName,
                                                                         int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IIntegerRateDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerFluctuatingCounterDataAccumulator createIntegerFluctuatingCounterDataAccumulator(String metricName,
                                                                                               int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerMonotonicallyIncreasingCounterDataAccumulator createIntegerMonotonicallyIncreasingCounterDataAccumulator(String metricName,
                                                                                                                              int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IIntegerMonotonicallyIncreasingCounterDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongAverageDataAccumulator createLongAverageDataAccumulator(String metricName,
                                                                         int metricType) throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongAverageDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongFluctuatingCounterDataAccumulator createLongFluctuatingCounterDataAccumulator(String metricName,
                                                                                               int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongFluctuatingCounterDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongMonotonicallyIncreasingCounterDataAccumulator createLongMonotonicallyIncreasingCounterDataAccumulator(String metricName,
                                                                                                                       int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongMonotonicallyIncreasingCounterDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private ILongIntervalCounterDataAccumulator createLongIntervalCounterDataAccumulator(String metricName,
                                                                                         int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (ILongIntervalCounterDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IStringEveryEventDataAccumulator createStringEveryEventDataAccumulator(String metricName,
                                                                                   int metricType)
            throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException
    {
        try
        {
            AgentMetric metric = getMetricOfType(metricName, metricType);
            return (IStringEveryEventDataAccumulator) getDataAccumulator(metric, false);
        } catch (ClassCastException cce)
            {
                throw new InternalException(cce);
            }
    }

    private IIntegerConstantDataAccumulator safeGetIntegerConstantDataAccumulator(AgentMetric metric,
                                                                                  int value)
    {
        try
        {
            // allowDuplicates true, shouldLog true and shouldThrow false. Every throw in the core
            // is guarded by shouldThrow, so neither checked exception can come out, and the catch
            // blocks only satisfy the compiler's checked-exception rules.
            return getIntegerConstantDataAccumulator(metric, value, true, true, false);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ConstantValueCannotChangeException cvcce)
            {
                throw new InternalException(cvcce);
            }
    }

    private IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator(AgentMetric metric,
                                                                              int value,
                                                                              boolean allowDuplicates)
            throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException
    {
        // shouldLog false and shouldThrow true: get and create paths report a value mismatch as an
        // exception instead of a log entry.
        return getIntegerConstantDataAccumulator(metric, value, allowDuplicates, false, true);
    }

    private IIntegerConstantDataAccumulator getIntegerConstantDataAccumulator(AgentMetric metric,
                                                                              int value,
                                                                              boolean allowDuplicates,
                                                                              boolean shouldLog,
                                                                              boolean shouldThrow)
            throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException
    {
        // The null metric gets the shared do-nothing accumulator. It is not cached or tracked, and
        // the value check below is skipped, so the request value is ignored.
        if (metric == AgentMetric.kNullAgentMetric)
        {
            return (IIntegerConstantDataAccumulator) kNullDataAccumulator;
        }

        IIntegerConstantDataAccumulator accumulator;

        // Lookup without the lock first. A hit goes to the outer else, so an existing constant
        // costs no synchronization.
        accumulator = (IIntegerConstantDataAccumulator) lookupAccumulator(metric);
        if (accumulator == null)
        {
            boolean created = false;
            // Checking again under the factory lock means two threads that both missed will create
            // only one accumulator for the metric: the second thread finds the first thread's
            // entry.
            synchronized (this)
            {
                accumulator = (IIntegerConstantDataAccumulator) lookupAccumulator(metric);
                if (accumulator == null)
                {
                    // The new accumulator starts with the requested value, so the comparison after
                    // this block passes for it.
                    accumulator = new IntegerConstantDataAccumulator(metric, value);
                    created = true;
                } else // accumulator already exists
                {
                    // A duplicate is rejected only when shouldThrow is true and allowDuplicates is
                    // false, which is the create path. The safe and get paths reuse the
                    // accumulator found.
                    if (shouldThrow)
                    {
                        if (!allowDuplicates)
                        {
                            throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                        }
                    }
                }
                if (created)
                {
                    // Tracking happens while the lock is still held, so the cache already holds
                    // the entry when a waiting thread runs its check under the lock.
                    trackAccumulatorForMetric(metric, accumulator);
                }
            }
        } else  // accumulator already exists
            {
                if (shouldThrow)
                {
                    if (!allowDuplicates)
                    {
                        throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                    }
                }
            }
        // Runs on every path except the null metric. Worked case: stored 5 and requested 7 makes
        // the safe path log "5" and "7" and return the accumulator still holding 5, while the get
        // path throws ConstantValueCannotChangeException.
        int existingValue = accumulator.IIntegerConstantDataAccumulator_getIntegerValue();
        if (existingValue != value)
        {
            if (shouldLog)
            {
                logConstantValueChangeAttempt(metric.getAttributeName(),
                                              String.valueOf(existingValue),
                                              String.valueOf(value));
            }
            if (shouldThrow)
            {
                throwConstantValueCannotChangeExceptionForMetric(metric,
                                                                 String.valueOf(existingValue),
                                                                 String.valueOf(value));
            }
        }
        return accumulator;
    }

    private ILongConstantDataAccumulator safeGetLongConstantDataAccumulator(AgentMetric metric,
                                                                            long value)
    {
        try
        {
            return getLongConstantDataAccumulator(metric, value, true, true, false);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ConstantValueCannotChangeException cvcce)
            {
                throw new InternalException(cvcce);
            }
    }

    private ILongConstantDataAccumulator getLongConstantDataAccumulator(AgentMetric metric,
                                                                        long value,
                                                                        boolean allowDuplicates)
            throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException
    {
        return getLongConstantDataAccumulator(metric, value, allowDuplicates, false, true);

    }

    private ILongConstantDataAccumulator getLongConstantDataAccumulator(AgentMetric metric,
                                                                        long value,
                                                                        boolean allowDuplicates,
                                                                        boolean shouldLog,
                                                                        boolean shouldThrow)
            throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException
    {
        // Same structure as the integer core; only the accumulator class and the long comparison
        // differ.
        if (metric == AgentMetric.kNullAgentMetric)
        {
            return (ILongConstantDataAccumulator) kNullDataAccumulator;
        }

        ILongConstantDataAccumulator accumulator;
        // Lookup without the lock; a hit skips synchronization and goes to the duplicate check
        // below.
        accumulator = (ILongConstantDataAccumulator) lookupAccumulator(metric);
        if (accumulator == null)
        {
            boolean created = false;
            synchronized (this)
            {
                // Second lookup under the lock, so racing creators build one accumulator for the
                // metric.
                accumulator = (ILongConstantDataAccumulator) lookupAccumulator(metric);
                if (accumulator == null)
                {
                    accumulator = new LongConstantDataAccumulator(metric, value);
                    created = true;
                } else // accumulator already exists
                {
                    if (shouldThrow)
                    {
                        if (!allowDuplicates)
                        {
                            throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                        }
                    }
                }
                if (created)
                {
                    // The cache insert and the tracker notification happen inside the lock, as in
                    // the integer core.
                    trackAccumulatorForMetric(metric, accumulator);
                }
            }
        } else // accumulator already exists
            {
                if (shouldThrow)
                {
                    if (!allowDuplicates)
                    {
                        throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                    }
                }
            }
        // Compared as longs; the values are turned into strings only to fill the log message and
        // the exception message.
        long existingValue = accumulator.ILongConstantDataAccumulator_getLongValue();
        if (existingValue != value)
        {
            if (shouldLog)
            {
                logConstantValueChangeAttempt(metric.getAttributeName(),
                                              String.valueOf(existingValue),
                                              String.valueOf(value));
            }
            if (shouldThrow)
            {
                throwConstantValueCannotChangeExceptionForMetric(metric,
                                                                 String.valueOf(existingValue),
                                                                 String.valueOf(value));
            }
        }
        return accumulator;
    }

    private IStringConstantDataAccumulator safeGetStringConstantDataAccumulator(AgentMetric metric,
                                                                                String value)
    {
        try
        {
            return getStringConstantDataAccumulator(metric, value, true, true, false);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            } catch (ConstantValueCannotChangeException cvcce)
            {
                throw new InternalException(cvcce);
            }
    }

    private IStringConstantDataAccumulator getStringConstantDataAccumulator(AgentMetric metric,
                                                                            String value,
                                                                            boolean allowDuplicates)
            throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException
    {
        return getStringConstantDataAccumulator(metric, value, allowDuplicates, false, true);
    }

    private IStringConstantDataAccumulator getStringConstantDataAccumulator(AgentMetric metric,
                                                                            String value,
                                                                            boolean allowDuplicates,
                                                                            boolean shouldLog,
                                                                            boolean shouldThrow)
            throws AccumulatorAlreadyExistsException, ConstantValueCannotChangeException
    {
        // Same structure as the numeric constant cores, with string values.
        if (metric == AgentMetric.kNullAgentMetric)
        {
            return (IStringConstantDataAccumulator) kNullDataAccumulator;
        }

        IStringConstantDataAccumulator accumulator;
        accumulator = (IStringConstantDataAccumulator) lookupAccumulator(metric);
        if (accumulator == null)
        {
            boolean created = false;
            synchronized (this)
            {
                // Check under the lock, as in the other cores.
                accumulator = (IStringConstantDataAccumulator) lookupAccumulator(metric);
                if (accumulator == null)
                {
                    accumulator = new StringConstantDataAccumulator(metric, value);
                    created = true;
                } else // accumulator already exists
                {
                    if (shouldThrow)
                    {
                        if (!allowDuplicates)
                        {
                            throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                        }
                    }
                }
                if (created)
                {
                    trackAccumulatorForMetric(metric, accumulator);
                }
            }
        } else // accumulator already exists
            {
                if (shouldThrow)
                {
                    if (!allowDuplicates)
                    {
                        throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                    }
                }
            }
        String existingValue = accumulator.IStringConstantDataAccumulator_getStringValue();
        // StringUtils.nullHandlingEquals decides whether the value changed, so two strings with
        // the same content are treated as unchanged.
        if (!StringUtils.nullHandlingEquals(existingValue, value))
        {
            if (shouldLog)
            {
                // The raw existing and requested strings are passed straight to the log, with no
                // String.valueOf conversion.
                logConstantValueChangeAttempt(metric.getAttributeName(), existingValue, value);
            }
            if (shouldThrow)
            {
                throwConstantValueCannotChangeExceptionForMetric(metric, existingValue, value);
            }
        }
        return accumulator;
    }

    private IDeterministicDataAccumulator getDeterministicDataAccumulator(AgentMetric metric)
    {
        try
        {
            // Allows duplicates, so the wrapped exception is not expected here.
            return getDeterministicDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            }
    }

    private IDeterministicDataAccumulator getDeterministicDataAccumulator(AgentMetric metric,
                                                                         boolean allowDuplicates)
            throws AccumulatorAlreadyExistsException
    {
        IDataAccumulator accumulator = null;
        // The null metric skips the lookup without the lock. Every null-metric request therefore
        // goes through the synchronized block.
        if (metric != AgentMetric.kNullAgentMetric)
        {
            accumulator = lookupAccumulator(metric);
        }
        if (accumulator == null)
        {
            boolean created = false;
            synchronized (this)
            {
                // Looks up the metric again under the lock. For the null metric this is its only
                // lookup.
                accumulator = lookupAccumulator(metric);
                if (accumulator == null)
                {
                    if (metric != AgentMetric.kNullAgentMetric)
                    {
                        // Only real metrics get a built and tracked accumulator.
                        // createDeterministicDataAccumulator throws InternalException for constant
                        // or non-integer types.
                        accumulator = createDeterministicDataAccumulator(metric);
                        created = true;
                    } else // metric == AgentMetric.kNullAgentMetric
                    {
                        // Lazily created once per factory under the lock, then returned for every
                        // later null-metric request. It is never put into the cache, and created
                        // stays false so it is not tracked.
                        if (fNullDeterministicDataAccumulator == null)
                        {
                            fNullDeterministicDataAccumulator = getNullDeterministicAccumulator();
                        }
                        accumulator = fNullDeterministicDataAccumulator;
                    }
                    
                } else // accumulator already exists
                {
                    // Reached only when the first lookup missed and the second found an entry, for
                    // example when another thread created it in between. A hit on the first lookup
                    // is returned without this check.
                    if (!allowDuplicates)
                    {
                        throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                    }
                }
                Assertion.wilyAssert(accumulator != null);
                if (created)
                {
                    trackAccumulatorForMetric(metric, accumulator);
                }
            }
        }
        // Cast to the deterministic interface; a non-deterministic accumulator cached for the same
        // metric would fail here with ClassCastException.
        return (IDeterministicDataAccumulator) accumulator;
    }

    private IDataAccumulator getDataAccumulator(AgentMetric metric)
    {
        try
        {
            // allowDuplicates true, so the wrapped exception is not expected.
            return getDataAccumulator(metric, true);
        } catch (AccumulatorAlreadyExistsException aaee)
            {
                throw new InternalException(aaee);
            }
    }

    private IDataAccumulator getDataAccumulator(AgentMetric metric,
                                                boolean allowDuplicates)
            throws AccumulatorAlreadyExistsException
    {
        IDataAccumulator accumulator;
        // The null metric returns the shared null accumulator without any lookup, lock or
        // tracking. Because of this, the null accumulator can be cast to every interface that the
        // callers expect.
        if (metric == AgentMetric.kNullAgentMetric)
        {
            return kNullDataAccumulator;
        }
        accumulator = lookupAccumulator(metric);
        // Unlike the constant and deterministic cores, this core rejects a duplicate found by the
        // first lookup before taking the lock.
        if (null != accumulator && !allowDuplicates)
        {
            throwAccumulatorAlreadyExistsExceptionForMetric(metric);
        }
        if (accumulator == null)
        {
            boolean created = false;
            synchronized (this)
            {
                // Checks again under the lock, so only one of two racing threads builds and tracks
                // an accumulator for the metric.
                accumulator = lookupAccumulator(metric);
                if (accumulator == null)
                {
                    accumulator = createDataAccumulator(metric);
                    created = true;
                } else
                {
                    if (!allowDuplicates)
                    {
                        throwAccumulatorAlreadyExistsExceptionForMetric(metric);
                    }
                }
                Assertion.wilyAssert(accumulator != null);
                if (created)
                {
                    // First insertion of the metric into the cache; trackAccumulatorForMetric
                    // notifies the tracker only when the global map had no earlier entry.
                    trackAccumulatorForMetric(metric, accumulator);
                }
            }
        }
        return accumulator;
    }

    private static IDataAccumulator createDataAccumulator(AgentMetric metric)
    {
        IDataAccumulator accumulator = null;

        // All dispatch below depends on TypeInquisitor's predicates over the metric's attribute
        // type; the requested interface plays no part.
        TypeInquisitor typeInfo = new TypeInquisitor(metric.getAttributeType());

        if (typeInfo.isConstant())
        {
            // constants are created by the dedicated constant accumulator methods
            throw new InternalException("unsupported constant types in createDataAccumulator"); //$NON-NLS-1$
        } 
        
        // String is tested first, so a string type never reaches the integer or long branches
        // whatever its other flags.
        if (typeInfo.isString())
        {
            accumulator = new StringEveryEventDataAccumulator(metric);
        }
        else if (typeInfo.isInteger())
        {
            // Order matters: when a type passes both this test and isFluctuatingCounter, it gets
            // the monotonic class.
            if (typeInfo.isMonotonicallyIncreasingCounter() || typeInfo.isTimestamp())
            {
                accumulator = new IntegerMonotonicallyIncreasingCounterDataAccumulator(metric);
            }
            else if (typeInfo.isFluctuatingCounter())
            {
                accumulator = new IntegerFluctuatingCounterDataAccumulator(metric);
            }
            else if (typeInfo.isDuration() || typeInfo.isPercentage())
            {
                // Duration and percentage integer types share one averaging class.
                accumulator = new IntegerAverageDataAccumulator(metric);
            }
            else if (typeInfo.isRate())
            {
                accumulator = new IntegerRateDataAccumulator(metric);
            }
            else if (typeInfo.isSaturation())
            {
                accumulator = new IntegerSaturationDataAccumulator(metric);
            }
            else
            {
                // Integer types that match none of the branches above end here. Cumulative and
                // interval counters are handled only in the long branch, so integer versions of
                // them also end here.
                throw new InternalException("unsupported integer type in createDataAccumulator"); //$NON-NLS-1$
            }
        } 
        else if (typeInfo.isLong())
        {
            if (typeInfo.isMonotonicallyIncreasingCounter() || typeInfo.isTimestamp())
            {
                // Long timestamps and long monotonic counters share this class.
                accumulator = new LongMonotonicallyIncreasingCounterDataAccumulator(metric);
            }
            else if (typeInfo.isFluctuatingCounter())
            {
                accumulator = new LongFluctuatingCounterDataAccumulator(metric);
            }
            else if (typeInfo.isDuration() || typeInfo.isPercentage())
            {
                accumulator = new LongAverageDataAccumulator(metric);
            }
            else if (typeInfo.isCumulativeCounter())
            {
                // Cumulative is tested before interval, so a type that passes both tests gets the
                // cumulative class.
                accumulator = new CumulativeCounterDataAccumulator(metric);
            }
            else if (typeInfo.isIntervalCounter())
            {
                accumulator = new LongIntervalCounterDataAccumulator(metric);
            }
            else
            {
                throw new InternalException("unsupported long type in createDataAccumulator"); //$NON-NLS-1$
            }
        } 
        else
        {
            // Types that are neither string, integer nor long cannot be built by this method.
            throw new InternalException("unsupported type in createDataAccumulator"); //$NON-NLS-1$
        }
        
        return accumulator;

    }

    private static IDeterministicDataAccumulator createDeterministicDataAccumulator(AgentMetric metric)
    {
        IDeterministicDataAccumulator accumulator = null;

        // Only two tests run here: constant types are rejected, and any other integer type gets
        // the same deterministic class whatever its counter or duration flags.
        TypeInquisitor typeInfo = new TypeInquisitor(metric.getAttributeType());

        if (typeInfo.isConstant())
        {
            throw new InternalException("unsupported constant types in createDeterministicDataAccumulator"); //$NON-NLS-1$
        } 
        else if (typeInfo.isInteger())
        {
            accumulator = new DeterministicIntegerDataAccumulator(metric);
        }
        else
        {
            throw new InternalException("unsupported type in createDeterministicDataAccumulator"); //$NON-NLS-1$
        }
        
        return accumulator;

    }

    /**
     * Returns the metric of the given type for the given name. If the name is
     * badly formed, the safe fallback name is used instead; on a type conflict
     * a name with an appended counter is tried. At most
     * kSafeMetricNameArbitraryCeiling attempts are made.
     * 
     * @throws InternalException
     *             if unable to find a valid metric name
     */
    public AgentMetric safeGetMetricOfType(String metricName,
                                           int metricType,
                                           String safeFallbackName)
    {
        // The public entry always requires a unique name.
        return safeGetMetricOfType(metricName,
                                   metricType,
                                   safeFallbackName,
                                   true);
    }

    private AgentMetric safeGetMetricOfType(String metricName,
                                            int metricType,
                                            String safeFallbackName,
                                            boolean requireUniqueName)
    {
        String name = metricName;
        // count numbers each attempt from 1 and also supplies the suffix for conflict renames.
        // Success returns at once, and only failures advance the loop.
        for (int count = 1; count <= kSafeMetricNameArbitraryCeiling; count++)
        {
            try
            {
                return getMetricOfType(name, metricType, requireUniqueName);
            } catch (BadlyFormedNameException bfne)
                {
                    // A bad name is replaced by the fallback for both the current attempt and the
                    // base used by later suffixes. Worked case: a bad name at count 1, then a
                    // conflict for the fallback at count 2, gives "<fallback> (conflicting type 2
                    // )".
                    logBadName(bfne, name);
                    metricName = safeFallbackName;
                    name = metricName;
                } catch (ConflictingTypesException cte)
                    {
                        logTypeConflict(cte, name);
                        // The suffix is built from metricName, not name, so suffixes never stack.
                        // "Foo" conflicting at counts 1 and 2 becomes "Foo (conflicting type 1 )"
                        // and then "Foo (conflicting type 2 )".
                        name = metricName + " (conflicting type " + count + " )"; //$NON-NLS-1$ //$NON-NLS-2$
                    }
        }
        // Reached after 100 failed attempts, for example when the fallback name itself is badly
        // formed on every try.
        throw new InternalException("Unable to find a unique metric name"); //$NON-NLS-1$
    }

    /**
     * Returns the unique-name metric of the given type for the given name.
     * 
     * @throws BadlyFormedNameException
     *             if the given metric name is badly formed
     * @throws ConflictingTypesException
     *             if the metric already exists with a different type
     */
    private AgentMetric getMetricOfType(String metricName,
                                        int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // Always resolves through getUniqueNameAgentMetric; only the three-argument overload can
        // choose getAgentMetric.
        return AgentMetric.getUniqueNameAgentMetric(metricName, metricType);
    }

    private AgentMetric getMetricOfType(String metricName,
                                        int metricType,
                                        boolean requireUniqueName)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        // The flag only chooses which AgentMetric lookup runs; both lookups declare the same
        // checked exceptions.
        if (requireUniqueName)
        {
            return AgentMetric.getUniqueNameAgentMetric(metricName, metricType);
        } 
        else
        {
            return AgentMetric.getAgentMetric(metricName, metricType);
        }
    }

    /**
     * Formats and logs an entry to the associated module feed back channel.
     */
    private void logBadName(BadlyFormedNameException bfne, String metricName)
    {
        // Any Throwable from formatting or logging is swallowed, so a logging failure cannot break
        // the retry loop in safeGetMetricOfType that calls this helper.
        try
        {
            String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Accumulator_Factory_Bad_Metric_Name_Error_Message", metricName); //$NON-NLS-1$
            IModuleFeedbackChannel feedback = getFeedbackChannel();
            feedback.error(message);
            // The message goes in at error level and the exception with its stack in at verbose
            // level.
            feedback.verbose(bfne);
        } catch (Throwable ignored)
        {
            // logging failures are ignored
        }
    }

    /**
     * Formats and logs an entry to the associated module feed back channel.
     */
    private void logTypeConflict(ConflictingTypesException cte,
                                 String metricName)
    {
        // Same swallow-everything logging as logBadName, with the type-conflict message key.
        try
        {
            String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Accumulator_Factory_Conflicting_Types_For_Metric_Error_Message", metricName); //$NON-NLS-1$
            IModuleFeedbackChannel feedback = getFeedbackChannel();
            feedback.error(message);
            feedback.verbose(cte);
        } catch (Throwable ignored)
        {
            // logging failures are ignored
        }
    }

    /**
     * Formats and logs an entry to the associated module feed back channel.
     */
    private void logConstantValueChangeAttempt(String metricName,
                                               String existingValue,
                                               String requestedValue)
    {
        // Only an error entry is written, with the name, the existing value and the requested
        // value as format arguments; no exception is attached.
        try
        {
            String message = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Accumulator_Factory_Constant_Value_Change_Error_Message", //$NON-NLS-1$
                                                                                               metricName,
                                                                                               existingValue,
                                                                                               requestedValue);
            IModuleFeedbackChannel feedback = getFeedbackChannel();
            feedback.error(message);
        } catch (Throwable ignored)
        {
            // logging failures are ignored
        }
    }

    /**
     * Throws an {@link AccumulatorAlreadyExistsException} with our standard
     * message.
     */
    private void throwAccumulatorAlreadyExistsExceptionForMetric(AgentMetric metric)
            throws AccumulatorAlreadyExistsException
    {
        // Declared void but always throws. The message embeds the attribute name, for example
        // "Accumulator already exists for Foo", and carries a localizable message for display.
        ILocalizableMessage message = new FormattedLocalizableMessage("Agent_Accumulator_Already_Exists_Message", //$NON-NLS-1$
                                                                       metric.getAttributeName());
        throw new AccumulatorAlreadyExistsException("Accumulator already exists for " + metric.getAttributeName(), message); //$NON-NLS-1$
    }

    /**
     * Throws an {@link ConstantValueCannotChangeException} with our standard
     * message.
     */
    private void throwConstantValueCannotChangeExceptionForMetric(AgentMetric metric,
                                                                  String existingValue,
                                                                  String value)
            throws ConstantValueCannotChangeException
    {
        // Worked message: attribute Foo with stored 5 and requested 7 gives "Attempted to change
        // constant value for Foo: Existing=5 Requested=7".
        ILocalizableMessage message = new FormattedLocalizableMessage("Agent_Metric_Constant_Value_Cannot_Change_Message", //$NON-NLS-1$
                                                                       metric.getAttributeName(),
                                                                       existingValue,
                                                                       value);
        throw new ConstantValueCannotChangeException("Attempted to change constant value for " //$NON-NLS-1$
                + metric.getAttributeName() + ": Existing=" + existingValue + " Requested=" + value, message); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private IDataAccumulator lookupAccumulator(AgentMetric metric)
    {
    	// AccumulatorCache.get returns null for absent or removed entries, and the null is what
    	// triggers creation in the cores.
    	IDataAccumulator accumulator = (IDataAccumulator) fCache.get(metric);
    
        return accumulator;
    }

    public void trackAccumulatorForMetric(AgentMetric metric,
                                          IDataAccumulator accumulator)
    {
        // put returns the previous global value. The tracker is notified only when the metric had
        // no global entry, so a second put for the same metric with a different accumulator
        // replaces the entry without tracking the new one.
        Object result = fCache.put(metric, accumulator);
        if (result == null)
        {
            getDataAccumulatorTracker().IDataAccumulatorTracker_trackAccumulator(accumulator);
        }
    }

    private void untrackAccumulatorForMetric(AgentMetric metric)
    {
        IDataAccumulator accumulator;
        // Removal is synchronized on the factory so it cannot interleave with a creator's second
        // lookup and tracking, which hold the same lock.
        synchronized (this)
        {
            // This removes the entry from the global map and from the calling thread's map only.
            accumulator = (IDataAccumulator) fCache.remove(metric);
        }

        Assertion.wilyAssert(metric != null);

        if (null!=accumulator)
        {
            getDataAccumulatorTracker().IDataAccumulatorTracker_untrackAccumulator(accumulator);
            // Other threads' per-thread maps still hold the accumulator. AccumulatorCache.get
            // drops such an entry once isRemoved reports true, so this mark is how removal reaches
            // those threads.
            accumulator.setRemoval();
        }
    }

    private void untrackAccumulatorForMetricCache(AgentMetric metric)
    {
        // Runs without the factory lock and only clears the global map and the calling thread's
        // map.
        fCache.remove(metric);
    }

    public void updateRemovalMetricKey()
    {
        // Increments the static counter, so the change is seen through getRemovalMetricKey from
        // every factory instance.
        fRemovalMetricKey++;
    }

    public static int getRemovalMetricKey()
    {
        return fRemovalMetricKey;
    }

    /**
     * The accumulator cache consists of a per-thread map and a global map.
     * Gets that miss the thread-local map check the global map; a hit there is
     * copied into the thread-local map. Accumulators marked as removed are
     * dropped lazily from either map during get(Object), which then returns
     * null. Removal clears the key from the global map and from the calling
     * thread's map.
     */
    private static class AccumulatorCache
    {

        /**
         * Synchronized HashMap: each single get, put or remove is atomic, and keys are matched by
         * equals and hashCode.
         */
        private Map globalMap;

        /**
         * Holds one map per thread, so a thread that hit an entry before can find it again without
         * touching the synchronized global map.
         */
        private ThreadLocal threadLocal;

        public AccumulatorCache()
        {
            globalMap = Collections.synchronizedMap(new HashMap());
            // initialValue gives each thread a fresh empty WeakWeakIdentityHashMap the first time
            // that thread calls get.
            threadLocal = new ThreadLocal()
            {
                protected Object initialValue()
                {
                    return new com.dorratra.util.adt.WeakWeakIdentityHashMap();
                }
            };
        }

        private WeakWeakIdentityHashMap getThreadLocalMap()
        {
            return (WeakWeakIdentityHashMap) threadLocal.get();
        }

        public Object put(Object key,
                          Object value)
        {
            // The calling thread's map is written first, then the global map. Other threads see
            // the entry only through the global map, and copy it into their own map on their first
            // hit.
            getThreadLocalMap().put(key, value);
            return globalMap.put(key, value);
        }

        public Object get(Object key)
        {
            Object result = getThreadLocalMap().get(key);
            // The instanceof test also covers a null result, so a miss skips the removal check.
            if (result instanceof IDataAccumulator)
            {
                if (((IDataAccumulator) result).isRemoved())
                {
                    // A removed accumulator is dropped from this thread's map and treated as a
                    // miss, so the global map is consulted next.
                    getThreadLocalMap().remove(key);
                    result = null;
                }
            }

            if (result == null)
            {
                result = globalMap.get(key);
                if (result != null)
                {
                    // A removed global entry is deleted and null is returned. The caller then
                    // creates a new accumulator for the metric.
                    if (((IDataAccumulator) result).isRemoved())
                    {
                        globalMap.remove(key);
                        return null;
                    } else
                    {
                        // Copies the hit into this thread's map so later gets from the same thread
                        // skip the global map.
                        getThreadLocalMap().put(key, result);
                    }
                }
            }
            return result;
        }

        public Object remove(Object key)
        {
            // Only the calling thread's map is cleared; other threads rely on isRemoved in get to
            // drop their copies.
            getThreadLocalMap().remove(key);
            return globalMap.remove(key);
        }
    }

    /**
     * The null data accumulator ignores all calls and returns zero, null or
     * false from every query.
     */
    public static class NullAccumulatorImpl implements IConstantDataAccumulator, IDataAccumulator, IIntegerAggregatingDataAccumulator,
                                                                   IIntegerAverageDataAccumulator, IIntegerConstantDataAccumulator, IIntegerCounterDataAccumulator,
                                                                   IIntegerFluctuatingCounterDataAccumulator,
                                                                   IIntegerMonotonicallyIncreasingCounterDataAccumulator, IIntegerRateDataAccumulator,
                                                                   IIntegerSaturationDataAccumulator, ILongAggregatingDataAccumulator,
                                                                   ILongAverageDataAccumulator, ILongConstantDataAccumulator, ILongCounterDataAccumulator,
                                                                   ILongFluctuatingCounterDataAccumulator, ILongIntervalCounterDataAccumulator,
                                                                   ILongMonotonicallyIncreasingCounterDataAccumulator, IStringConstantDataAccumulator,
                                                                   IStringDataAccumulator, IStringEveryEventDataAccumulator, ICumulativeCounterDataAccumulator
    {

        public NullAccumulatorImpl()
        {

        }

        /**
         * Every query on the null accumulator returns null, zero or false, so callers can record
         * into it without checks.
         */
        public Object IConstantDataAccumulator_getValue()
        {
            return null;
        }

        public IGatherer IDataAccumulator_getGatherer()
        {
            return null;
        }

        /**
         * A null metric here makes removeDataAccumulator treat the null accumulator as a no-op.
         */
        public AgentMetric IDataAccumulator_getMetric()
        {
            return null;
        }

        public boolean IDataAccumulator_hasNewData(int timeslices)
        {
            return false;
        }

        /**
         * Always false. The null accumulator is never cached, and even if it were,
         * AccumulatorCache.get would never evict it.
         */
        public boolean isRemoved()
        {
            return false;
        }

        public void setRemoval()
        {
        	// nothing here
        }

        public boolean IDataAccumulator_isConstant()
        {
            return false;
        }

        /**
         * Reports itself as shut off, unlike a live accumulator that accepts data.
         */
        public boolean IDataAccumulator_isShutOff()
        {
            return true;
        }

        public void IDataAccumulator_setShutOff(boolean isShutoff)
        {
            // nothing here
        }

        public void forceMetricToExist(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint)
        {
            // nothing here
        }

        public void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint,
                                                                       BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        /**
         * Returns 0, but the constant cores return the null accumulator before any value
         * comparison, so this 0 is never checked against a request.
         */
        public int IIntegerConstantDataAccumulator_getIntegerValue()
        {
            return 0;
        }

        public void IIntegerCounterDataAccumulator_setValue(int dataPoint)
        {
            // nothing here
        }

        public void IIntegerCounterDataAccumulator_setValue(int dataPoint,
                                                            BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerFluctuatingCounterDataAccumulator_add(int delta)
        {
            // nothing here
        }

        public void IIntegerFluctuatingCounterDataAccumulator_add(int delta,
                                                            BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerFluctuatingCounterDataAccumulator_decrement()
        {
            // nothing here
        }

        public void IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        /**
         * Counter reads return 0 whatever was added.
         */
        public int IIntegerFluctuatingCounterDataAccumulator_getIntValue()
        {
            return 0;
        }

        public int IIntegerFluctuatingCounterDataAccumulator_getIntValue(BlameStackSnapshot blameStack)
        {
            return 0;
        }

        public void IIntegerFluctuatingCounterDataAccumulator_increment()
        {
            // nothing here
        }

        public void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerFluctuatingCounterDataAccumulator_subtract(int delta)
        {
            // nothing here
        }

        public void IIntegerFluctuatingCounterDataAccumulator_subtract(int delta,
                                                                 BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int delta)
        {
            // nothing here
        }

        public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int delta,
                                                                              BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment()
        {
            // nothing here
        }

        public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerRateDataAccumulator_addBatchIncidents(int incidentCount)
        {
            // nothing here
        }

        public void IIntegerRateDataAccumulator_addBatchIncidents(int incidentCount,
                                                                  BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void IIntegerRateDataAccumulator_addSingleIncident()
        {
            // nothing here
        }

        public void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint)
        {
            // nothing here
        }

        public void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint,
                                                                    BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public long ILongConstantDataAccumulator_getLongValue()
        {
            // The long constant read returns 0; the value passed when requesting a constant for
            // the null metric is ignored.
            return 0l;
        }

        public long ILongCounterDataAccumulator_getLongValue()
        {
            return 0l;
        }

        public long ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot blameStack)
        {
            return 0;
        }

        public void ILongCounterDataAccumulator_setValue(long dataPoint)
        {
            // nothing here
        }

        public void ILongCounterDataAccumulator_setValue(long dataPoint,
                                                         BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_add(long delta)
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_add(long delta,
                                                               BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_decrement()
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_increment()
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_subtract(long delta)
        {
            // nothing here
        }

        public void ILongFluctuatingCounterDataAccumulator_subtract(long delta,
                                                           BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount)
        {
            // nothing here
        }

        public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount,
                                                                          BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongIntervalCounterDataAccumulator_addSingleIncident()
        {
            // nothing here
        }

        public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta)
        {
            // nothing here
        }

        public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta,
                                                                           BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment()
        {
            // nothing here
        }

        public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot blameStack)
        {
            // nothing here
        }

        public String IStringConstantDataAccumulator_getStringValue()
        {
            // Returns null for the string constant; the string core never compares it because it
            // returns early for the null metric.
            return null;
        }

        public void IStringEveryEventDataAccumulator_addString(String value)
        {
            // nothing here
        }

        public void ILongCounterDataAccumulator_addOnlyDelta(long value)
        {
            // nothing here
        }

        public void ILongCounterDataAccumulator_addOnlyDelta(long value,
                                                             BlameStackSnapshot blameStack)
        {
            // nothing here
        }
    }

    private IDataAccumulator getNullAccumulator()
    {
        // Each call builds a new instance, distinct from the shared static kNullDataAccumulator.
        return new NullAccumulatorImpl();
    }

    /**
     * Null deterministic accumulator, used for the null agent metric. It
     * ignores all calls and reports no data.
     */
    public class NullDeterministicAccumulatorImpl implements IDataAccumulator, IDeterministicDataAccumulator, IDeterministicIntegerDataAccumulator
    {
        public IGatherer IDataAccumulator_getGatherer()
        {
            return null;
        }

        public AgentMetric IDataAccumulator_getMetric()
        {
            // As with the non-deterministic null accumulator, a null metric means
            // removeDataAccumulator does nothing for it.
            return null;
        }

        public boolean IDataAccumulator_hasNewData(int timeslices)
        {
            return false;
        }

        public boolean isRemoved()
        {
            return false;
        }

        public void setRemoval()
        {
        	//nothing here
        }
        
        public boolean IDataAccumulator_isConstant()
        {
            return false;
        }

        public boolean IDataAccumulator_isShutOff()
        {
            // Reports shut off, matching NullAccumulatorImpl.
            return true;
        }

        public void IDataAccumulator_setShutOff(boolean isShutoff)
        {
            //nothing here
        }

        public void forceMetricToExist(BlameStackSnapshot blameStack)
        {
        	//nothing here
        }

        public boolean IDeterministicDataAccumulator_hasDataRemaining()
        {
            // Always reports no remaining data.
            return false;
        }

        /**
         * Discards the values array.
         */
        public void IDeterministicIntegerDataAccumulator_addValues(int[] values)
        {
            //nothing here
        }
    }

    private IDeterministicDataAccumulator getNullDeterministicAccumulator()
    {
        // NullDeterministicAccumulatorImpl is a non-static inner class, so each instance keeps a
        // reference to this factory. getDeterministicDataAccumulator calls this only while its
        // cached field is still null.
        return new NullDeterministicAccumulatorImpl();
    }
}
