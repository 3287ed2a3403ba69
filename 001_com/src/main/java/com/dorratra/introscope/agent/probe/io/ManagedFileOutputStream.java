package com.dorratra.introscope.agent.probe.io;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A {@link java.io.FileOutputStream} which collects file output rate information.
 */
public class ManagedFileOutputStream extends FileOutputStream {
    // =======================================================================
    // STATIC FIELDS
    // =======================================================================

    /** Local singleton lock */
    private static final Object sLock = new Object();

    /** The rate metric */
    private static volatile IIntegerRateDataAccumulator sFileOutputRate = null;

    /**
     * This is assigned under sLock together with sFileOutputRate, and is used later for the
     * per-call metric shut-off check.
     */
    private static volatile IAgent sAgent;

    /**
     * It stays false unless the agent is an ACommonAgent. When true, incidents are recorded
     * against the empty blame snapshot and the component tracer is not consulted.
     */
    private static volatile boolean sHasNewConfiguration;

    // =======================================================================
    // INSTANCE FIELDS
    // =======================================================================

    /**
     * Test for when the current thread is in a write call. We set this flag so we don't record activity if when a
     * write method ends up calling another write method we've instrumented.
     */
    private ThreadLocal fIsWriting;

    /**
     * This is static, so unlike fIsWriting it is shared by every stream. Only Boolean.TRUE counts
     * as set, and a thread that never set it reads as false.
     */
    private static final ThreadLocal fIsInWilyCall = new ThreadLocal();

    // ======================================================================
    // CONSTRUCTORS
    // ======================================================================

    /**
     * Constructs a new instance of {@link ManagedFileOutputStream}.
     * 
     * @param fd The FileDescriptor to be opened for writing
     */
    public ManagedFileOutputStream(FileDescriptor fd) {
        // Initialization failures are swallowed so instrumentation never prevents opening the
        // file. ThreadDeath is rethrown so thread stops still take effect.
        super(fd);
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
     * Constructs a new instance of {@link ManagedFileOutputStream}.
     * 
     * @param file The system-dependent file name
     * @throws IOException if the file exists but is a directory rather than a regular file, does not exist but cannot
     *             be created, or cannot be opened for any other reason
     */
    public ManagedFileOutputStream(String file) throws IOException {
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
     * Constructs a new instance of {@link ManagedFileOutputStream}.
     * 
     * @param file The file to be opened for writing
     * @throws IOException if the file exists but is a directory rather than a regular file, does not exist but cannot
     *             be created, or cannot be opened for any other reason
     */
    public ManagedFileOutputStream(File file) throws IOException {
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
     * Constructs a new instance of {@link ManagedFileOutputStream}.
     * 
     * @param file The system-dependent file name
     * @param append A flag indicating whether to start writing at the end of the file
     * @throws IOException if the file exists but is a directory rather than a regular file, does not exist but cannot
     *             be created, or cannot be opened for any other reason
     */
    public ManagedFileOutputStream(String file, boolean append) throws IOException {
        super(file, append);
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
     * Constructs a new instance of {@link ManagedFileOutputStream}.
     * 
     * @param file The file to be opened for writing
     * @param append A flag indicating whether to start writing at the end of the file
     * @throws IOException if the file exists but is a directory rather than a regular file, does not exist but cannot
     *             be created, or cannot be opened for any other reason
     */
    public ManagedFileOutputStream(File file, boolean append) throws IOException {
        super(file, append);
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
    private void com_dorratra_initialize() {
        Object tl = AgentShim.getAgentShimThreadLocal();
        // When called from agent code this returns at once, leaving fIsWriting null, so that
        // stream is never metered.
        if (AgentShim.isThreadInAgentCode(tl)) {
            return;
        }
        try {
            // While this flag is set, file I/O caused by the setup below bypasses metering instead
            // of re-entering this method.
            AgentShim.setThreadInAgentCode(tl);

            // This is null if setup returned early or failed before this line.
            // com_dorratra_shouldMeterThisCall checks for null, so such a stream is simply never
            // metered.
            fIsWriting = new ThreadLocal();
            // This is double-checked locking on a volatile field. Only the first successful
            // construction creates the accumulator and caches the agent.
            if (sFileOutputRate == null) {
                synchronized (sLock) {
                    if (sFileOutputRate == null) {
                        sAgent = AgentShim.getAgent();
                        // With no agent the accumulator stays null, and the next constructor tries
                        // again.
                        if (sAgent != null) {
                            sFileOutputRate = createAccumulator(sAgent);
                            if (sAgent instanceof ACommonAgent) {
                                // This runs after the accumulator is assigned, so a failure
                                // reading the property still leaves metering on with
                                // sHasNewConfiguration false.
                                sHasNewConfiguration = ((Boolean)((ACommonAgent)sAgent).fAgentBlameConfigurationOldProperty.getValue()).booleanValue();
                            }
                        }
                    }
                }
            }
        } catch (ThreadDeath td) {
            throw td;
        }
        // if it failed, we'll tolerate the error but not instrument the class
        catch (Throwable t) {
            // If the failure came before the accumulator was assigned, sFileOutputRate stays null
            // and later constructors retry.
            try {
                AgentShim.handleError("Exception initializing ManagedFileOutputStream", t);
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
     * Creates the integer rate data accumulator.
     */
    private static IIntegerRateDataAccumulator createAccumulator(IAgent agent) {
        DataAccumulatorFactory factory = sAgent.IAgent_getDataAccumulatorFactory();
        return factory.safeGetIntegerRateDataAccumulator("File System:File Output Rate (Bytes Per Second)");
    }

    /**
     * Writes the specified byte to this file output stream.
     * 
     * @param b An integer indicating the least significant byte in the integer is the byte written
     * @throws IOException
     */
    @Override
    public void write(int b) throws IOException {
        Object tl = AgentShim.getAgentShimThreadLocal();
        // Writes made from agent code go straight to the file unmetered, which keeps the agent's
        // own output out of the metric and out of recursion.
        if (AgentShim.isThreadInAgentCode(tl)) {
            super.write(b);
            return;
        }
        // This shares the input stream's overhead rule, so reads and writes are switched off
        // together.
        if (ManagedFileInputStream.checkWithOverheadMgr()) {
            super.write(b);
            return;
        }
        
        boolean shouldMeter = false;
        try {
            // The agent flag covers only the decision and is cleared before the real write, so I/O
            // triggered by the write itself is not mistaken for agent I/O.
            AgentShim.setThreadInAgentCode(tl);
            shouldMeter = com_dorratra_shouldMeterThisCall();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception recording write(int) to file output stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        } finally {
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
        // This finally resets fIsWriting even when super.write throws. Without it, this stream
        // would never meter again on this thread.
        try {
            super.write(b);
            // The incident is recorded only after the write returns. An IOException skips the
            // record but not the reset in the finally.
            AgentShim.setThreadInAgentCode(tl);
            try {
                if (shouldMeter) {
                    sFileOutputRate.IIntegerRateDataAccumulator_addSingleIncident(com_dorratra_getBlameStackSnapshot());
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording write(int) to file output stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
        } finally {
            try {
                if (shouldMeter) {
                    // The flag is reset only by the call that set it. A nested write saw TRUE, got
                    // shouldMeter false, and leaves the outer flag in place.
                    com_dorratra_doneMeteringThisCall();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording write(int) to file output stream", t);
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
     * Writes the specified bytes to this file output stream.
     * 
     * @param b An array holding the bytes to be written
     * @throws IOException
     */
    @Override
    public void write(byte[] b) throws IOException {
        Object tl = AgentShim.getAgentShimThreadLocal();
        if (AgentShim.isThreadInAgentCode(tl)) {
            super.write(b);
            return;
        }
        if (ManagedFileInputStream.checkWithOverheadMgr()) {
            super.write(b);
            return;
        }
        boolean shouldMeter = false;
        try {
            AgentShim.setThreadInAgentCode(tl);
            shouldMeter = com_dorratra_shouldMeterThisCall();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception recording write(byte[]) to file output stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        } finally {
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
        try {
            super.write(b);
            AgentShim.setThreadInAgentCode(tl);
            try {
                if (shouldMeter) {
                    // The whole array length is counted, since FileOutputStream writes all of it
                    // or throws first.
                    sFileOutputRate.IIntegerRateDataAccumulator_addBatchIncidents(b.length,
                                ManagedFileOutputStream.this.com_dorratra_getBlameStackSnapshot());
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording write(byte[]) to file output stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
        } finally {
            try {
                if (shouldMeter) {
                    com_dorratra_doneMeteringThisCall();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording write(byte[]) to file output stream", t);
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
     * Writes the specified bytes to this file output stream.
     * 
     * @param b An array holding the bytes to be written
     * @param offset Offset indicating the first element to be stored
     * @param len Number of bytes to be stored
     * @throws IOException
     */
    @Override
    public void write(byte[] b, int offset, int len) throws IOException {
        Object tl = AgentShim.getAgentShimThreadLocal();
        if (AgentShim.isThreadInAgentCode(tl)) {
            super.write(b, offset, len);
            return;
        }
        if (ManagedFileInputStream.checkWithOverheadMgr()) {
            super.write(b, offset, len);
            return;
        }
        boolean shouldMeter = false;
        try {
            AgentShim.setThreadInAgentCode(tl);
            shouldMeter = com_dorratra_shouldMeterThisCall();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception recording write(byte[],int,int) to file output stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
            }
        } finally {
            // ensure that we reset the thread-local flag indicating that we are inside agent code
            AgentShim.clearThreadInAgentCode(tl);
        }
        try {
            super.write(b, offset, len);
            AgentShim.setThreadInAgentCode(tl);
            try {
                if (shouldMeter) {
                    // Only len is counted, not the buffer size. For example, write(buf, 10, 100)
                    // on a 4096-byte buffer adds 100.
                    sFileOutputRate.IIntegerRateDataAccumulator_addBatchIncidents(len,
                                ManagedFileOutputStream.this.com_dorratra_getBlameStackSnapshot());
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording write(byte[],int,int) to file output stream", t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                }
            }
        } finally {
            try {
                if (shouldMeter) {
                    com_dorratra_doneMeteringThisCall();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception recording write(byte[],int,int) to file output stream", t);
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
        // This is decided once, at the first successful initialization; later property changes are
        // not picked up here.
        if (sHasNewConfiguration) {
            return BlameStackSnapshot.kEmptyBlameStackSnapshot;
        }
        
        try {
            ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
            // Without a tracer or agent, the incident is still recorded against the empty snapshot
            // rather than lost.
            if (componentTracer != null) {
                return componentTracer.getSnapshot(ComponentTracer.kNoComponent);
            }
        } catch (AgentNotAvailableException anae) {
            AgentShim.handleError("Unable to access component tracer", anae);
        }
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * Checks for reentrancy and for the metric being available. Assumes that thread is in agent, as called by write
     * methods. Sets the thread local fIsWriting flag to true if it will meter this call.
     */
    private final boolean com_dorratra_shouldMeterThisCall() {
        // This is null until initialization succeeds, and nothing is metered before then.
        boolean shouldMeter = sFileOutputRate != null;
        if (shouldMeter) {
            // can't let super.write() call one of our write methods
            shouldMeter = (fIsWriting != null) && fIsWriting.get() != Boolean.TRUE;
            if (shouldMeter) {
                // prevent recording if metric is shut off
                AgentMetric metric = sFileOutputRate.IDataAccumulator_getMetric();
                // This uses the agent cached at initialization rather than looking one up on every
                // call.
                shouldMeter = !sAgent.IAgent_isMetricShutOff(metric);
                if (shouldMeter) {
                    // The flag is set only when true is returned, so the caller's shouldMeter
                    // tells it whether to reset afterwards.
                    fIsWriting.set(Boolean.TRUE);
                }
            }
        }
        return shouldMeter;
    }

    /** Sets the thread-local fIsWriting flag to false. */
    private final void com_dorratra_doneMeteringThisCall() {
        Assertion.wilyAssert(fIsWriting.get() == Boolean.TRUE);
        fIsWriting.set(Boolean.FALSE);
    }

    /**
     * Sets the thread local flag {@link #fIsInWilyCall} to true.
     */
    public static void setInWilyCallInThread() {
        fIsInWilyCall.set( Boolean.TRUE );
    }

    /**
     * Sets the thread local flag {@link #fIsInWilyCall} to false.
     */
    public static void unsetInWilyCallInThread() {
        fIsInWilyCall.set( Boolean.FALSE );
    }

    /**
     * Returns the value in the thread local flag {@link #fIsInWilyCall}.
     * 
     * @return true if the value in the thread local flag is true. false if the value in the thread local flag is false.
     */
    public static boolean isInWilyCallInThread() {
        // Both an unset value (null) and FALSE give false.
        Object o = fIsInWilyCall.get();
        return Boolean.TRUE == o;
    }
}
