package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import java.util.Random;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
* Abstract class that represents a collection of metric accumulators associated
* with a given mbean attribute. Typically this will be a single accumulator
* with a measured value. Subclasses that correspond to more complex attribute
* types (e.g. composite data or table data) will construct an arbitrary number
* of accumulators to capture some or all of the values in the attribute.
*
* Note that this class will likely be instantiated and updated in at least two
* separate threads. Thus it must be defensive about concurrent access. There is
* no synchronization inside this class.
*/
public abstract class AJMXDataView implements IJMXDataView {

    private String fSourceAttribute;
    private ObjectName fSourceObjectName;
    private MBeanServer fServer;
    private int fNumConsecutiveExceptionsEncountered;
    private IAgent fAgent;
    private long fAverageTime = 0;
    private long fLastTime = 0;
    private long fPollCount = 0;
    private long fExceptions = 0;
    private long fSuccessfulPollCount = 0;
    // really we never reset this
    private long fCurrentFailedPollCount = 0;
    private long fStartTime = 0;
    private static long fMaxPollRepeat = 8;
    private long fNumberOfTimesWeSeeRepeatValue = 0;
    private long fNumberOfTimesSkippedOnRepeat = 0;
    private long fNumberOfSkipIntervals = 0;
    private boolean fLastPollSkipped = false;
    
    private JMXClamp clamp;


    /**
     * Counts consecutive repeats up to fMaxPollRepeat (8) and saturates there, so
     * seenSameValueMaxTimes stays true until a reset.
     */
    protected long setSawSameValue() {
        if (fNumberOfTimesWeSeeRepeatValue < fMaxPollRepeat)
            fNumberOfTimesWeSeeRepeatValue++;
        return fNumberOfTimesWeSeeRepeatValue;
    }

    /**
     * Also clears the skip interval, so backoff starts again from a new random value next time.
     */
    protected void resetSawSameValue() {
        fNumberOfTimesWeSeeRepeatValue = 0;
        fNumberOfSkipIntervals = 0;
    }

    protected long getSawSameValue() {
        return fNumberOfTimesWeSeeRepeatValue;
    }

    /**
     * Uses equality, which holds because setSawSameValue never lets the count exceed
     * fMaxPollRepeat.
     */
    protected boolean seenSameValueMaxTimes() {
        if (fNumberOfTimesWeSeeRepeatValue == fMaxPollRepeat)
            return true;
        return false;
    }

    protected AJMXDataView(IAgent agent, ObjectName on, MBeanServer server, String attributeName) {
        fAgent = agent;
        fSourceAttribute = attributeName;
        fServer = server;
        fSourceObjectName = on;
        fNumConsecutiveExceptionsEncountered = 0;
        clamp = JMXClamp.getInstance(fAgent);
    }


    protected ObjectName getSourceObjectName() {
        return fSourceObjectName;
    }
    protected MBeanServer getSourceServer() {
        return fServer;
    }
    protected String getSourceAttribute() {
        return fSourceAttribute;
    }
    protected IAgent getAgent() {
        return fAgent;
    }


    // Maximum number of consecutive exceptions before the attribute is reported as unavailable.
    // Allowing at least two avoids giving up if a single exception is a fluke.
    static final int kMaxAllowableExceptionCount = 2;


    protected void clearExceptionCount() {
        fNumConsecutiveExceptionsEncountered = 0;
    }
    protected void incrementExceptionCount() {
        fNumConsecutiveExceptionsEncountered++;
    }
    /**
     * With the limit of 2, the second consecutive exception throws; clearExceptionCount restarts
     * the count.
     */
    protected void throwIfExceptionCountIsExcessive() throws JMXDataUnavailableException {
        if (fNumConsecutiveExceptionsEncountered >= kMaxAllowableExceptionCount)
            throw new JMXDataUnavailableException(fSourceObjectName, fSourceAttribute);
    }


    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.jmx.IJMXDataView#IJMXDataView_destroy()
     */
    public final void IJMXDataView_destroy() {
        // Destroy drops the source, so later updates read nothing and return false. Clear only
        // removes accumulators, so updates can rebuild them.
        fSourceAttribute = null;

        // null these out so that a concurrent update skips reading the attribute
        fServer = null;
        fSourceObjectName = null;

        doDestroy();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.jmx.IJMXDataView#IJMXDataView_clear()
     */
    public final void IJMXDataView_clear() {
        doDestroy();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.jmx.IJMXDataView#IJMXDataView_update()
     */
    public boolean IJMXDataView_update() throws AttributeNotFoundException, InstanceNotFoundException, MBeanException,
            ReflectionException, BadlyFormedNameException, ConflictingTypesException,
            AccumulatorAlreadyExistsException {
        // Every call counts as a poll, including shut-off metrics and skipped polls.
        fPollCount++;
        fStartTime = System.currentTimeMillis();
        IDataAccumulator accum = getAccumulator();

        if (!isVirtual() && accum != null) {
            // A shut-off metric is not read. It reports zero poll time and true, so the caller
            // treats it as handled.
            if (fAgent.IAgent_isMetricShutOff(accum.IDataAccumulator_getMetric())) {
                fLastTime = 0;
                return true;
            }
        }

        // we are seeing the same value, poll less and less often
        if (seenSameValueMaxTimes()) {
            if (0 == fNumberOfSkipIntervals) {
                Random rand = new Random();
                // Starting interval is 1 to 4: abs(nextLong % 4) gives 0..3, plus 1.
                fNumberOfSkipIntervals = Math.abs(rand.nextLong() % (fMaxPollRepeat / 2)) + 1;
            }
            fNumberOfTimesSkippedOnRepeat++;
            // With an interval of N, N-1 calls are skipped and the Nth reads the value. The
            // interval then grows by one, up to 8. For example, an interval of 3 skips two calls,
            // polls on the third, and next uses 4.
            if (fNumberOfTimesSkippedOnRepeat < fNumberOfSkipIntervals) {
                fLastPollSkipped = true;
                return true;
            } else {
                if (fNumberOfSkipIntervals < fMaxPollRepeat)
                    fNumberOfSkipIntervals++;
                fLastPollSkipped = false;
                fNumberOfTimesSkippedOnRepeat = 0;
            }
        }

        Throwable propagateError = null;
        Object objectValue = null;
        try {
            // Any of these is null after IJMXDataView_destroy; the read is then skipped and the
            // call returns false.
            if ((getSourceServer() != null) && (getSourceObjectName() != null) && (getSourceAttribute() != null)) {
                objectValue = getSourceServer().getAttribute(getSourceObjectName(), getSourceAttribute());
            }
            if (objectValue != null) {
                // Past the clamp, values are still read but no accumulator is updated and the
                // successful poll count does not advance.
                if (!clamp.isClampHit()) {
                    clamp.incrementMetricCounter();
                    doUpdate(objectValue);
                    fSuccessfulPollCount++;
                } else {
                    clamp.printClampWarning("JMX metric clamp has been hit, no additional JMX metrics will be reported");
                }
            } else {
                fCurrentFailedPollCount++;
            }
        } catch (Throwable t) {
            // Captured rather than thrown here so the timing below is still recorded for failed
            // polls.
            propagateError = t;
        }

        long endTime = System.currentTimeMillis();
        fLastTime = endTime - fStartTime;
        // Averages the previous average with the latest time. For example, 10 ms and 30 ms give 20
        // ms. A zero average, such as after sub-millisecond polls, is replaced by the latest time.
        if (fAverageTime > 0)
            fAverageTime = (fAverageTime + fLastTime) / 2;
        else
            fAverageTime = fLastTime;

        // Any failure, checked or not, is rethrown wrapped in Error. true means a value was read
        // even if the clamp blocked the update.
        if (propagateError != null)
            throw new Error(propagateError);
        else if (objectValue != null)
            return true;
        else
            return false;
    }


    protected boolean isVirtual() {
        return false;
    }

    protected abstract void doDestroy();

    protected IDataAccumulator getAccumulator() throws BadlyFormedNameException, ConflictingTypesException,
            AccumulatorAlreadyExistsException {
        return getAccumulator(false);
    }

    protected abstract IDataAccumulator getAccumulator(boolean forceCreate) throws BadlyFormedNameException,
            ConflictingTypesException, AccumulatorAlreadyExistsException;

    protected abstract void doUpdate(Object currentValue) throws BadlyFormedNameException, ConflictingTypesException,
            AccumulatorAlreadyExistsException;

    /**
     * For debugging purposes only.
     */
    public String toString() {
        String fullClassName = getClass().getName();
        int lastDotIndex = fullClassName.lastIndexOf('.');
        // For example, "com.dorratra.introscope.agent.jmx.Foo" gives "Foo". With no dot, lastIndexOf
        // returns -1 and the full name is kept.
        String simpleName = fullClassName.substring(lastDotIndex + 1);
        return "[" + simpleName + ": attr=" + fSourceAttribute.toString() + "]";
    }
    
    public long getLastPollTime() {
    	return fLastTime;
    }

    public long getAveragePollTime() {
    	return fAverageTime;
    }

    public long getPollCount() {
    	return fPollCount;
    }
    
    public long getSuccessfulPollCount() {
    	return fSuccessfulPollCount;
    }
    
    public long getLastPollTimeStart() {
    	return fStartTime;
    }
    
    public long getRepeatedValuePollCount() {
    	return getSawSameValue();
    }
    
    public boolean wasLastPollSkipped() {
    	return fLastPollSkipped;
    }
}
