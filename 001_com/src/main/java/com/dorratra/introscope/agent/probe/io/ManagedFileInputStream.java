package com.dorratra.introscope.agent.probe.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link java.io.FileInputStream} which collects file input rate information.
 */
public class ManagedFileInputStream extends FileInputStream {
    // =======================================================================
    // STATIC FIELDS
    // =======================================================================

    /** Local singleton lock */
    private static final Object sLock = new Object();

    /** The rate metric */
    private static volatile IIntegerRateDataAccumulator sFileInputRate = null;

    // =======================================================================
    // INSTANCE FIELDS
    // =======================================================================

    /**
     * Test for when the current thread is in a read call. We set this flag so we don't record
     * activity if when a read method ends up calling another read method we've instrumented.
     */
    private ThreadLocal fIsReading;

    // ======================================================================
    // CONSTRUCTORS
    // ======================================================================

    /**
     * Constructs a new instance of {@link ManagedFileInputStream}.
     * 
     * @param fd The descriptor for the file to be opened for reading.
     */
    public ManagedFileInputStream(FileDescriptor fd) {
        // Java requires the super call first, so the file is opened before any agent work runs; if
        // opening throws, no instrumentation state is created.
        super(fd);
        {
            // Instrumentation must never stop the stream from being built. Everything except
            // ThreadDeath is swallowed, and ThreadDeath is rethrown so stopping a thread still
            // works.
            try {
                com_dorratra_initialize();
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Constructs a new instance of {@link ManagedFileInputStream}.
     * 
     * @param file The system-dependent file name.
     * @throws java.io.FileNotFoundException
     */
    public ManagedFileInputStream(String file) throws FileNotFoundException {
        super(file);
        {
            try {
                com_dorratra_initialize();
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Constructs a new instance of {@link ManagedFileInputStream}.
     * 
     * @param file The file to be opened for reading
     * @throws java.io.FileNotFoundException
     */
    public ManagedFileInputStream(File file) throws FileNotFoundException {
        super(file);
        {
            try {
                com_dorratra_initialize();
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        }
    }

    /** Initializes static and instance fields */
    private final void com_dorratra_initialize() {
        // If this thread is already in agent code, the stream is being opened by the agent itself.
        // It returns before fIsReading is created rather than recurse into agent setup.
        Object tl = AgentShim.getAgentShimThreadLocal();
        if (AgentShim.isThreadInAgentCode(tl)) {
            return;
        }
        try {
            // While this flag is set, any file I/O done by the setup below is agent I/O, so it
            // passes straight through instead of re-entering this method.
            AgentShim.setThreadInAgentCode(tl);

            // There is one ThreadLocal per stream, so the reentrancy guard only covers nested
            // reads on this same stream by the same thread.
            fIsReading = new ThreadLocal();
            // This is double-checked locking. Because sFileInputRate is volatile, a thread that
            // sees it non-null also sees a fully built accumulator. Only the first successful
            // construction creates it.
            if (sFileInputRate == null) {
                synchronized (sLock) {
                    if (sFileInputRate == null) {
                        sFileInputRate = createAccumulator();
                        sFileInputRate.IDataAccumulator_getMetric();
                    }
                }
            }
        } catch (ThreadDeath td) {
            throw td;
        }
        // if it failed, we'll tolerate the error but not instrument the class
        catch (Throwable t) {
            // On failure sFileInputRate stays null. Every later constructor tries again, and reads
            // stay unmetered while it is null.
            try {
                AgentShim.handleError("Exception initializing ManagedFileInputStream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        } finally {
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
    }

    /**
     * Creates a integer rate data accumulator.
     */
    private static IIntegerRateDataAccumulator createAccumulator() throws AgentNotAvailableException {
        // Any AgentNotAvailableException propagates to com_dorratra_initialize, which logs it and
        // leaves the accumulator null.
        DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
        IIntegerRateDataAccumulator result;
        result = factory.safeGetIntegerRateDataAccumulator("File System:File Input Rate (Bytes Per Second)");
        return result;
    }

    // ======================================================================
    // INSTANCE METHODS
    // ======================================================================

    /**
     * Reads a single byte from this file input stream.
     * 
     * @return The value of the byte read.
     */
    @Override
    public int read() throws IOException {
        Object tl = AgentShim.getAgentShimThreadLocal();
        // Reads made from agent code pass through unmetered, so the agent's own file I/O never
        // feeds this metric or recurses into it.
        if (AgentShim.isThreadInAgentCode(tl)) {
            return super.read();
        }
        // In the two lowest overhead modes nothing is metered and no thread-local state is
        // touched.
        if (checkWithOverheadMgr()) {
            return super.read();
        }
        boolean shouldMeter = false;
        try {
            // The agent flag is held only while deciding and is cleared before the real read. Any
            // I/O the read itself triggers is therefore still treated as application I/O.
            AgentShim.setThreadInAgentCode(tl);
            shouldMeter = com_dorratra_shouldMeterThisCall();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception recording read() from file input stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        } finally {
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
        // This finally must run even if super.read throws. Otherwise fIsReading would stay TRUE,
        // and every later read on this stream by this thread would be skipped.
        try {
            int byteRead = super.read();
            // The incident is recorded only after the read returns, so a read that throws is not
            // counted. The agent flag keeps the recording's own work out of the metric.
            AgentShim.setThreadInAgentCode(tl);
            try {
                if (shouldMeter) {
                    sFileInputRate.IIntegerRateDataAccumulator_addSingleIncident(com_dorratra_getBlameStackSnapshot());
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording read() from file input stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
            return byteRead;
        } finally {
            try {
                if (shouldMeter) {
                    // The flag is reset only when this call set it. A nested call that found it
                    // already TRUE has shouldMeter false and must leave the outer call's flag
                    // alone.
                    com_dorratra_doneMeteringThisCall();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording read() from file input stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
    }

    /**
     * Reads the specified number of bytes from this file input stream and places them in a an array of bytes.
     * 
     * @param b The array of bytes to store the bytes read.
     * @return The number of bytes actually read.
     * @throws IOException
     */
    @Override
    public int read(byte[] b) throws IOException {
        Object tl = AgentShim.getAgentShimThreadLocal();
        if (AgentShim.isThreadInAgentCode(tl)) {
            return super.read(b);
        }
        if (checkWithOverheadMgr()) {
            return super.read(b);
        }
        boolean shouldMeter = false;
        try {
            AgentShim.setThreadInAgentCode(tl);
            shouldMeter = com_dorratra_shouldMeterThisCall();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception recording read(byte[]) from file input stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        } finally {
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
        try {
            int bytesRead = super.read(b);
            AgentShim.setThreadInAgentCode(tl);
            try {
                if (shouldMeter) {
                    sFileInputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead,
                                ManagedFileInputStream.this.com_dorratra_getBlameStackSnapshot());
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording read(byte[]) from file input stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
            return bytesRead;
        } finally {
            try {
                if (shouldMeter) {
                    com_dorratra_doneMeteringThisCall();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording read(byte[]) from file input stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
    }

    /**
     * Reads up to len bytes of data from this file input stream into an array of bytes.
     * 
     * @param b The buffer into which the data is read.
     * @param offset The start offset of the data.
     * @param len The maximum number of bytes read.
     * @returns the total number of bytes read into the buffer, or -1 if there is no more data because the end of the
     *          file has been reached.
     * @throws IOException
     */
    @Override
    public int read(byte[] b, int offset, int len) throws IOException {
        Object tl = AgentShim.getAgentShimThreadLocal();
        if (AgentShim.isThreadInAgentCode(tl)) {
            return super.read(b, offset, len);
        }
        if (checkWithOverheadMgr()) {
            return super.read(b, offset, len);
        }
        boolean shouldMeter = false;
        try {
            AgentShim.setThreadInAgentCode(tl);
            shouldMeter = com_dorratra_shouldMeterThisCall();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception recording read(byte[],int,int) from file input stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        } finally {
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
        try {
            int bytesRead = super.read(b, offset, len);
            AgentShim.setThreadInAgentCode(tl);
            try {
                if (shouldMeter) {
                    sFileInputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead,
                                ManagedFileInputStream.this.com_dorratra_getBlameStackSnapshot());
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording read(byte[],int,int) from file input stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
            return bytesRead;
        } finally {
            try {
                if (shouldMeter) {
                    com_dorratra_doneMeteringThisCall();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording read(byte[],int,int) from file input stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
    }

    /**
     * Returns a blame stack snapshot with no blame technology.
     */
    private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot() {
        try {
            ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
            // With no component tracer, or no agent, the incident is still recorded against the
            // empty snapshot instead of being dropped.
            if (componentTracer != null) {
                return componentTracer.getSnapshot(ComponentTracer.kNoComponent);
            }
        } catch (AgentNotAvailableException anae) {
            AgentShim.handleError("Unable to access component tracer", anae);
        }
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * Checks for reentrancy and for the metric being available. Assumes that thread is in agent, as called by read
     * methods. Sets the thread local fIsReading flag to true if it will meter this call.
     */
    private final boolean com_dorratra_shouldMeterThisCall() {
        // This is null until initialization has succeeded once, and nothing is metered before
        // then.
        boolean shouldMeter = sFileInputRate != null;
        if (shouldMeter) {
            // can't let super.read() call one of our read methods
            shouldMeter = fIsReading.get() != Boolean.TRUE;
            if (shouldMeter) {
                // prevent recording if metric is shut off
                AgentMetric metric = sFileInputRate.IDataAccumulator_getMetric();
                shouldMeter = !AgentShim.getAgentShim().IAgentShim_isMetricShutOff(metric);
                if (shouldMeter) {
                    // The flag is set only when true is returned, so the caller's shouldMeter
                    // alone decides whether a reset is owed.
                    fIsReading.set(Boolean.TRUE);
                }
            }
        }
        return shouldMeter;
    }

    /** Sets the thread-local fIsReading flag to false. */
    private final void com_dorratra_doneMeteringThisCall() {
        Assertion.wilyAssert(fIsReading.get() == Boolean.TRUE);
        fIsReading.set(Boolean.FALSE);
    }

    /**
     * Checks with the Overhead Manager for performing Metric calculations.
     * 
     * @return true if metric calculations should be skipped, false if they can be done.
     */
    public static boolean checkWithOverheadMgr() {
        // A true result means skip metering, in either of the two low overhead modes.
        // ManagedFileOutputStream calls this too, so a change here affects writes as well.
        return (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator
                    .getOverheadMode())
                    || (OverheadMode.ABSOLUTE_LOW == OverheadAdministrator
                                .getOverheadMode());
    }
}
