/*
 * Provides an in-memory two-way byte channel. One side pushes bytes in with writeToInputStream and
 * a consumer reads them through getInputStream; a producer writes through getOutputStream and the
 * other side drains the collected bytes with readFromOutputStream. Each direction has its own lock
 * object, shared between the pipe and that direction's wrapper stream, so each buffer is only
 * touched while its lock is held. Reads block on the input lock until writeToInputStream or close
 * notifies them. After close, reads, available and writes on the wrappers throw IOException.
 */
package com.dorratra.isengard.util.io;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.io.ScatteringBufferInputStream;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The <code>FullDuplexPipe</code> class provides an in-memory bi-directional
 * pipe.
 * <p>
 * Bytes pushed with {@link #writeToInputStream(byte[])} become readable from
 * {@link #getInputStream()}, whose reads block until data is available. Bytes
 * written to {@link #getOutputStream()} are collected until they are drained
 * by {@link #readFromOutputStream()}.
 */
public class FullDuplexPipe {

    /**
     * Default capacities in bytes, used by the no-argument constructor for the incoming scattering
     * buffer and the outgoing byte array stream.
     */
    public static final int kDefaultIncomingBufferSize = 8192;
    public static final int kDefaultOutgoingBufferSize = 8192;

    private final ScatteringBufferInputStream fInputSource;
    private final InputStreamSyncWrapper fSynchedInputSource;
    private final NonSyncByteArrayOutputStream fOutputSink;
    private final OutputStreamSyncWrapper fSynchedOutputSink;
    /**
     * Zero-length arrays used only as monitors. The input lock guards fInputSource and is also
     * what blocked readers wait on; the output lock guards fOutputSink.
     */
    private final byte[] fInputSemaphore = new byte[0];
    private final byte[] fOutputSemaphore = new byte[0];

    /**
     * Create a new <code>FullDuplexPipe</code> object with default byte buffer
     * sizes for both input and output streams.
     * <p>
     * This constructor is equivalent to: new
     * <code>FullDuplexPipe(kDefaultIncomingBufferSize, kDefaultOutgoingBufferSize)</code>
     * 
     * @throws IOException
     *             (potential initialization exception).
     */
    public FullDuplexPipe() throws IOException {
        // With no arguments, both directions start with 8192-byte buffers.
        this(kDefaultIncomingBufferSize, kDefaultOutgoingBufferSize);
    }

    /**
     * Create a new <code>FullDuplexPipe</code> object with the given buffer
     * sizes.
     * 
     * @param incomingBufferSize
     *            size to allocate for the conection input stream.
     * @param outgoingBufferSize
     *            size to allocate for the connection output stream.
     * @exception IOException
     *             (potential initialization exception).
     */
    public FullDuplexPipe(int incomingBufferSize, int outgoingBufferSize)
            throws IOException {
        // Both sizes are checked before either buffer is allocated.
        CheckParameter.isPositive("Incoming Buffer Size", incomingBufferSize);
        CheckParameter.isPositive("Outgoing Buffer Size", outgoingBufferSize);

        fInputSource = new ScatteringBufferInputStream(incomingBufferSize);
        // The wrapper gets the same lock object that writeToInputStream synchronizes on, which is
        // what lets a notify there wake a reader waiting inside the wrapper.
        fSynchedInputSource = new InputStreamSyncWrapper(fInputSource,
                fInputSemaphore);

        fOutputSink = new NonSyncByteArrayOutputStream(outgoingBufferSize);
        fSynchedOutputSink = new OutputStreamSyncWrapper(fOutputSink,
                fOutputSemaphore);
    }

    public void close() throws IOException {
        try {
            // This will prematurely close the stream and any outstanding reads.
            fSynchedInputSource.close();
            fSynchedOutputSink.close();
        } finally {
            // The notify is in finally so that a reader blocked in read is woken even if a close
            // throws. On waking, its loop calls available, which sees the closed flag and throws
            // IOException instead of waiting forever.
            synchronized (fInputSemaphore) {
                // Wake a reader blocked waiting for input.
                fInputSemaphore.notify();
            }
        }
    }

    public InputStream getInputStream() {
        return fSynchedInputSource;
    }

    /**
     * Appends and notifies under the input lock, so a waiting reader wakes only after the bytes
     * are in place; each call wakes one waiting reader.
     */
    public void writeToInputStream(byte[] bytes) {
        synchronized (fInputSemaphore) {
            fInputSource.fillFromArray(bytes);
            fInputSemaphore.notify();
        }
    }

    public OutputStream getOutputStream() {
        return fSynchedOutputSink;
    }

    /**
     * Taken under the output lock so the count is not read in the middle of a wrapper write.
     */
    public int availableFromOutputStream() {
        synchronized (fOutputSemaphore) {
            return fOutputSink.size();
        }
    }

    /**
     * Copy and reset run under the same lock the output wrapper's writes hold, so no write can
     * land between toByteArray and reset and be lost. For example, after writes of 3 and 5 bytes
     * this returns all 8, and availableFromOutputStream then reports 0.
     */
    public byte[] readFromOutputStream() {
        synchronized (fOutputSemaphore) {
            byte[] result = fOutputSink.toByteArray();
            fOutputSink.reset();
            return result;
        }
    }

    private static class InputStreamSyncWrapper extends FilterInputStream {

        private final ScatteringBufferInputStream fIn;
        private final Object fSemaphore;
        private boolean fIsClosed;

        public InputStreamSyncWrapper(ScatteringBufferInputStream in,
                Object semaphore) {
            super(in);
            fIn = in;
            fSemaphore = semaphore;
        }

        public int available() throws IOException {
            synchronized (fSemaphore) {
                checkIfStreamClosed();
                return fIn.available();
            }
        }

        public final int read() throws IOException {
            synchronized (fSemaphore) {
                checkIfStreamClosed();
                // The loop rechecks after each wakeup because the notify may come from close, or
                // another reader may already have taken the data. The call to available also
                // rechecks the closed flag. An interrupt while waiting surfaces as IOException.
                while (available() == 0) {
                    try {
                        fSemaphore.wait();
                    } catch (InterruptedException ie) {
                        throw new IOException("read interrupted.");
                    }
                }
                return fIn.read();
            }
        }

        /**
         * Same blocking rule as read(): waits until at least one byte is available, then returns
         * whatever fIn.read gives for the range.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (fSemaphore) {
                checkIfStreamClosed();
                while (available() == 0) {
                    try {
                        fSemaphore.wait();
                    } catch (InterruptedException ie) {
                        throw new IOException("read interrupted.");
                    }
                }
                return fIn.read(b, off, len);
            }
        }

        public void close() throws IOException {
            synchronized (fSemaphore) {
                // The flag is set under the lock, so a reader waiting on it sees the flag as soon
                // as it is woken.
                fIsClosed = true;
                fIn.close();
            }
        }

        private void checkIfStreamClosed() throws IOException {
            if (fIsClosed) {
                throw new IOException("stream is closed.");
            }
        }

    }

    private static class OutputStreamSyncWrapper extends FilterOutputStream {

        private final Object fSemaphore;
        private boolean fIsClosed;

        public OutputStreamSyncWrapper(OutputStream out, Object semaphore) {
            super(out);
            fSemaphore = semaphore;
        }

        public void write(int b) throws IOException {
            synchronized (fSemaphore) {
                checkIfStreamClosed();
                out.write(b);
            }
        }

        /**
         * Overridden so the whole range reaches the sink in one call under the lock, instead of
         * FilterOutputStream's default of one write(int) per byte.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (fSemaphore) {
                checkIfStreamClosed();
                out.write(b, off, len);
            }
        }

        public void close() throws IOException {
            synchronized (fSemaphore) {
                fIsClosed = true;
                out.close();
            }
        }

        private void checkIfStreamClosed() throws IOException {
            if (fIsClosed) {
                throw new IOException("stream is closed.");
            }
        }

    }

}
