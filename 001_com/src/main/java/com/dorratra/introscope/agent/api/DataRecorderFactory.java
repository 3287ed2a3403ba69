/*
 * Hands out typed DataRecorder objects by metric name and caches them per thread, so that repeated
 * requests from one thread for the same name return the same recorder. Each public create method
 * passes one of the stateless creator singletons to createDataRecorder. That method looks the name
 * up in the calling thread's Hashtable, uses the creator's checkCast to reject a cached recorder
 * of another type, and otherwise has the creator wrap a new accumulator from the agent's
 * DataAccumulatorFactory. When the agent cannot be reached, a DummyDataRecorder that records
 * nothing is cached instead, and removeMetric clears the calling thread's entry before removing
 * the metric through the accumulator factory.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;

import java.text.MessageFormat;
import java.util.Hashtable;

public final class DataRecorderFactory
{
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private DataRecorderFactory()
    {}

    /**
     * Each typed create method hands its own creator to createDataRecorder and casts the result to
     * the matching interface. A null name fails with IllegalMetricNameException. A name this
     * thread already cached under another recorder type fails with
     * MetricNameAlreadyInUseException.
     */
    public static synchronized LongAverageDataRecorder createLongAverageDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((LongAverageDataRecorder)createDataRecorder(sLongAverageDataRecorderCreator, metricName));
    }


    public static synchronized IntAverageDataRecorder createIntAverageDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((IntAverageDataRecorder)createDataRecorder(sIntAverageDataRecorderCreator, metricName));
    }


    public static synchronized LongCounterDataRecorder createLongCounterDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((LongCounterDataRecorder)createDataRecorder(sLongCounterDataRecorderCreator, metricName));
    }


    public static synchronized IntCounterDataRecorder createIntCounterDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((IntCounterDataRecorder)createDataRecorder(sIntCounterDataRecorderCreator, metricName));
    }


    public static synchronized IntRateDataRecorder createIntRateDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((IntRateDataRecorder)createDataRecorder(sIntRateDataRecorderCreator, metricName));
    }


    public static synchronized StringEventDataRecorder createStringEventDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((StringEventDataRecorder)createDataRecorder(sStringEventDataRecorderCreator, metricName));
    }


    public static synchronized DeltaCounterDataRecorder createDeltaCounterDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((DeltaCounterDataRecorder)createDataRecorder(sDeltaCounterDataRecorderCreator, metricName));
    }


    public static synchronized TimestampDataRecorder createTimestampDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((TimestampDataRecorder)createDataRecorder(sTimestampDataRecorderCreator, metricName));
    }


    public static synchronized PerIntervalCounterDataRecorder createPerIntervalCounterDataRecorder(String metricName) throws IllegalMetricNameException
    {
        return ((PerIntervalCounterDataRecorder)createDataRecorder(sPerIntervalCounterDataRecorderCreator, metricName));
    }

    /**
     * Each call goes to AgentShim again, so when no agent is available the
     * AgentNotAvailableException appears at the moment a creator needs the agent.
     */
    private static IAgent getAgent() throws AgentNotAvailableException
    {
        return (AgentShim.getAgent ());
    }


    /**
     * This administrator is the one every new recorder is given, and recorders consult it for
     * their shut-off state.
     */
    private static MetricRecordingAdministrator getMetricRecordingAdministrator() throws AgentNotAvailableException
    {
        return (getAgent().IAgent_getMetricRecordingAdministrator());
    }

    /**
     * This factory supplies the accumulator that each new recorder wraps, and it also performs the
     * removal in removeMetric.
     */
    private static DataAccumulatorFactory getDataAccumulatorFactory() throws AgentNotAvailableException
    {
        return (getAgent().IAgent_getDataAccumulatorFactory());
    }


    /**
     * Lookup-or-create step shared by all create methods. A cached recorder of the wrong type
     * becomes MetricNameAlreadyInUseException, and a cached recorder whose accumulator reports
     * itself removed is discarded. On a miss a new recorder is built and cached. A badly formed
     * name maps to ImproperlyFormattedMetricNameException, conflicting types map to
     * MetricNameAlreadyInUseException, and an unavailable agent yields a cached DummyDataRecorder.
     */
    private static synchronized DataRecorder createDataRecorder(IDataRecorderCreator creator,
                                                                String metricName) throws IllegalMetricNameException
    {
        DataRecorder dataRecorder = null;
        boolean resetMetricNameToDataRecorderMap = false;
        // Null is rejected before the lookup, because Hashtable.get throws NullPointerException on
        // a null key.
        if (metricName == null)
        {
            throw (new IllegalMetricNameException(kNullMetricNameNotAllowedMessage));
        }
        try
        {
            // Hashtable.get returns null when this thread has not cached the name, and checkCast
            // accepts null, so a miss falls through to creation.
            dataRecorder = (DataRecorder)fMetricNameToDataRecorderMap.getThreadLocalMap().get(metricName);
            // Example: this thread earlier created an IntAverage recorder for "Foo", and now
            // createLongCounterDataRecorder("Foo") finds an IntAverageDataRecorderImpl. That
            // object is not assignable to LongCounterDataRecorder, so checkClass throws and the
            // catch below reports "\"Foo\" is already in use by another DataRecorder of a
            // different type".
            creator.IDataRecorderCreator_checkCast(dataRecorder);
            // A recorder whose backing accumulator reports removal is dropped, so a fresh one is
            // built and replaces the table entry below.
            if (dataRecorder != null && dataRecorder.isRemoved())
            {
                dataRecorder = null;    //obsolete value in cache- recreate it now!
            }
        }
        catch (ClassCastException cce)
        {
            throw (new MetricNameAlreadyInUseException(MessageFormat.format(
                kMetricNameAlreadyInUseMessage,
                new String[]{ metricName })));
        }
        if (dataRecorder == null)
        {
            try
            {
                dataRecorder = creator.IDataRecorderCreator_createDataRecorder(metricName);
            }
            catch (BadlyFormedNameException bfne)
            {
                // The factory's message is kept, and only the exception type changes to one of the
                // API's own metric name exceptions.
                throw (new ImproperlyFormattedMetricNameException(bfne.getMessage()));
            }
            catch (ConflictingTypesException cte)
            {
                // A type conflict reported by the accumulator factory gets the same exception type
                // as a conflict found in this thread's cache, but it carries the factory's
                // message.
                throw (new MetricNameAlreadyInUseException(cte.getMessage()));
            }
            catch (AgentNotAvailableException anae)
            {
                // Callers still get a usable object, but its recording calls do nothing and its
                // isShutoff reports true.
                dataRecorder = new DummyDataRecorder(metricName);
            }

            // Only this thread's table is updated, and another thread asking for the same name
            // does its own lookup and creation.
            fMetricNameToDataRecorderMap.getThreadLocalMap().put(metricName, dataRecorder);
        }
        return (dataRecorder);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    //DATA RECORDER CREATORS
    //----------------------------------------------------------------------------------------------------------------------------------------

    private static final class LongAverageDataRecorderCreator implements IDataRecorderCreator
    {
        /**
         * checkCast accepts null or any recorder that implements LongAverageDataRecorder.
         */
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, LongAverageDataRecorder.class);
        }
        /**
         * Wraps the factory's long average accumulator for the name, together with the agent's
         * recording administrator.
         */
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new LongAverageDataRecorderImpl(getDataAccumulatorFactory().getLongAverageDataAccumulator(metricName),
                                                    getMetricRecordingAdministrator()));
        }

    }


    /**
     * Same pattern for IntAverageDataRecorder, backed by the integer average accumulator.
     */
    private static final class IntAverageDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, IntAverageDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new IntAverageDataRecorderImpl(getDataAccumulatorFactory().getIntegerAverageDataAccumulator(metricName),
                                                   getMetricRecordingAdministrator()));
        }
    }


    /**
     * Same pattern for LongCounterDataRecorder, backed by the long fluctuating counter
     * accumulator.
     */
    private static final class LongCounterDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, LongCounterDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new LongCounterDataRecorderImpl(getDataAccumulatorFactory().getLongFluctuatingCounterDataAccumulator(metricName),
                                                    getMetricRecordingAdministrator()));
        }
    }


    /**
     * Same pattern for IntCounterDataRecorder, backed by the integer fluctuating counter
     * accumulator.
     */
    private static final class IntCounterDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, IntCounterDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new IntCounterDataRecorderImpl(getDataAccumulatorFactory().getIntegerFluctuatingCounterDataAccumulator(metricName),
                                                   getMetricRecordingAdministrator()));
        }
    }


    /**
     * Same pattern for IntRateDataRecorder, backed by the integer rate accumulator.
     */
    private static final class IntRateDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, IntRateDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new IntRateDataRecorderImpl(getDataAccumulatorFactory().getIntegerRateDataAccumulator(metricName),
                                                getMetricRecordingAdministrator()));
        }
    }


    /**
     * Same pattern for StringEventDataRecorder, backed by the string every-event accumulator.
     */
    private static final class StringEventDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, StringEventDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new StringEventDataRecorderImpl(getDataAccumulatorFactory().getStringEveryEventDataAccumulator(metricName),
                                                    getMetricRecordingAdministrator()));
        }
    }


    /**
     * Same pattern for TimestampDataRecorder, backed by the timestamp accumulator.
     */
    private static final class TimestampDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, TimestampDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new TimestampDataRecorderImpl(getDataAccumulatorFactory().getTimestampDataAccumulator(metricName),
                                                  getMetricRecordingAdministrator()));
        }
    }


    /**
     * Same pattern for PerIntervalCounterDataRecorder, backed by the long interval counter
     * accumulator.
     */
    private static final class PerIntervalCounterDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, PerIntervalCounterDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new PerIntervalCounterDataRecorderImpl(getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(metricName),
                                                           getMetricRecordingAdministrator()));
        }
    }


    /**
     * Same pattern for DeltaCounterDataRecorder, backed by the accumulator that
     * safeGetCumulativeCounterDataAccumulator returns.
     */
    private static final class DeltaCounterDataRecorderCreator implements IDataRecorderCreator
    {
        public void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException
        {
            checkClass(recorder, DeltaCounterDataRecorder.class);
        }
        public DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException
        {
            return (new DeltaCounterDataRecorderImpl(getDataAccumulatorFactory().safeGetCumulativeCounterDataAccumulator(metricName),
                                                     getMetricRecordingAdministrator()));
        }
    }

    /**
     * Throws a ClassCastException if a non-null DataRecorder is not of the expected class
     */
    static void checkClass(DataRecorder objectToCheck, Class expectedClass)
    {
        // A null value, meaning nothing is cached for the name, passes. isAssignableFrom accepts
        // implementers and subclasses, so a cached DummyDataRecorder passes for each of the seven
        // recorder interfaces it implements.
        if (objectToCheck != null)   //nothing cached yet for this name
          if (!expectedClass.isAssignableFrom(objectToCheck.getClass()))
          {
              throw(new ClassCastException("Expected " + expectedClass.getName() + " received " + objectToCheck.getClass().getName() ));
          }
    }


    //----------------------------------------------------------------------------------------------------------------------------------------
    //PRIVATE MEMBERS
    //----------------------------------------------------------------------------------------------------------------------------------------

    private static final MetricNameToDataRecorderMap fMetricNameToDataRecorderMap =
        new MetricNameToDataRecorderMap();

    /**
     * Creators hold no state, so one shared instance of each serves every call.
     */
    private static final IDataRecorderCreator sLongAverageDataRecorderCreator = new LongAverageDataRecorderCreator();
    private static final IDataRecorderCreator sIntAverageDataRecorderCreator = new IntAverageDataRecorderCreator();
    private static final IDataRecorderCreator sLongCounterDataRecorderCreator = new LongCounterDataRecorderCreator();
    private static final IDataRecorderCreator sIntCounterDataRecorderCreator = new IntCounterDataRecorderCreator();
    private static final IDataRecorderCreator sIntRateDataRecorderCreator = new IntRateDataRecorderCreator();
    private static final IDataRecorderCreator sStringEventDataRecorderCreator = new StringEventDataRecorderCreator();
    private static final IDataRecorderCreator sDeltaCounterDataRecorderCreator = new DeltaCounterDataRecorderCreator();
    private static final IDataRecorderCreator sTimestampDataRecorderCreator = new TimestampDataRecorderCreator();
    private static final IDataRecorderCreator sPerIntervalCounterDataRecorderCreator = new PerIntervalCounterDataRecorderCreator();

    //----------------------------------------------------------------------------------------------------------------------------------------
    //ERROR MESSAGES
    //----------------------------------------------------------------------------------------------------------------------------------------

    private static final String kNullMetricNameNotAllowedMessage = "null metric names are not allowed";
    /**
     * MessageFormat puts the metric name into {0}; the double quotes are not MessageFormat quote
     * characters and appear literally.
     */
    private static final String kMetricNameAlreadyInUseMessage = "\"{0}\" is already in use by another DataRecorder of a different type";



    /**
     * checkCast validates a cached recorder by throwing ClassCastException, and createDataRecorder
     * builds a new one. This split lets createDataRecorder keep a single code path for every
     * recorder type.
     */
    private interface IDataRecorderCreator
    {
        void IDataRecorderCreator_checkCast(DataRecorder recorder) throws ClassCastException;
        DataRecorder IDataRecorderCreator_createDataRecorder(String metricName) throws BadlyFormedNameException, ConflictingTypesException, AgentNotAvailableException;
    }


    //----------------------------------------------------------------------------------------------------------------------------------------
    //REMOVING METRICS
    //----------------------------------------------------------------------------------------------------------------------------------------

    public static synchronized void removeMetric(String metricName) throws BadlyFormedNameException, MetricNotFoundException, AgentNotAvailableException
    {
        // Only the calling thread's table loses its entry, and entries in other threads' tables
        // stay in place. A null name makes Hashtable.remove throw NullPointerException before the
        // factory is reached.
        fMetricNameToDataRecorderMap.getThreadLocalMap().remove(metricName);
        // The cache entry is already gone if this call throws BadlyFormedNameException,
        // MetricNotFoundException or AgentNotAvailableException.
        getDataAccumulatorFactory().removeMetric(metricName);
    }



    //----------------------------------------------------------------------------------------------------------------------------------------
    //INNER CLASSES
    //----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Keeps a separate metric name to data recorder map for every thread, so that recorders
     * cached by one thread are isolated from those of the same name cached by other threads.
     */
    private static class MetricNameToDataRecorderMap
    {
        public MetricNameToDataRecorderMap()
        {}

        /**
         * Returns the calling thread's own table, which initialValue creates empty on that
         * thread's first call.
         */
        public Hashtable getThreadLocalMap()
        {
            return (Hashtable)threadLocal.get();
        }
        /**
         * The anonymous subclass supplies a new Hashtable per thread, so no two threads ever read
         * or write the same table.
         */
        private ThreadLocal threadLocal =
            new ThreadLocal()
            {
                protected Object initialValue()
                {
                    return new Hashtable();
                }
            };
    }


}
