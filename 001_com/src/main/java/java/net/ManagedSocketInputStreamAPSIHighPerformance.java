/*
 * Wraps a plain socket's input stream so each read is counted on the socket's metrics cache. A
 * counted read raises the concurrent reader count, annotates the blame stack for client
 * connections and adds to input bandwidth, then lowers the reader count in a finally block. Reads
 * skip all of this when no cache is attached or the overhead mode is one of two low modes.
 */
package java.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;

/**
 * Socket input stream that tracks concurrent readers and input bandwidth
 * of the socket and annotates the blame stack for client connections.
 */

public final class ManagedSocketInputStreamAPSIHighPerformance extends SocketInputStream {

  ManagedSocketInputStreamAPSIHighPerformance(AbstractPlainSocketImpl impl) throws IOException {
    super(impl);
    // Field initializers run once super(impl) returns, so the helper exists here; impl.socket is
    // the key used for the cache lookup.
    managedSocketInputStream.setCache(impl.socket);
  }

  /**
   * Read a byte from Socket stream, recording the read on the socket metrics.
   */
  @Override
  public int read() throws IOException {
    final String methodName = "read()";
    if (managedSocketInputStream.getCache() == null || checkWithOverheadMgr()) {
      return super.read();
    } else {
      boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders(methodName);
      if (managedSocketInputStream.getCache().isClientConnection()) {
        // Uses the tracer-based annotation under the Socket Read title.
        managedSocketInputStream.annotateBlameStack();
        managedSocketInputStream.suggestStackTraceRecording();
      }
      int byteRead = -1;
      try {
        byteRead = super.read();
        managedSocketInputStream.addToInputBandwidth(1);
      } catch (java.lang.ThreadDeath td) {
        throw td;
      } finally {
        // Runs even when the read throws, balancing the count with the flag returned by
        // addToConcurrentReaders.
        managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, methodName);
      }
      return byteRead;
    }
  }

  private boolean checkWithOverheadMgr() {
    // True in either low overhead mode; the mode is fetched once for each comparison.
    return OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
        || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode();
  }

  /**
   * Read a bunch of bytes from the socket stream, recording the bytes read on the socket metrics.
   */
  @Override
  public int read(byte[] b, int off, int length) throws IOException {
    final String methodName = "read(byte[],int,int)";
    if (managedSocketInputStream.getCache() == null || checkWithOverheadMgr()) {
      return super.read(b, off, length);
    } else {
      boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders(methodName);
      if (managedSocketInputStream.getCache().isClientConnection()) {
        managedSocketInputStream.annotateBlameStack();
        managedSocketInputStream.suggestStackTraceRecording();
      }
      int numberOfBytesRead = -1;
      try {
        numberOfBytesRead = super.read(b, off, length);
        managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
      } catch (java.lang.ThreadDeath td) {
        throw td;
      } finally {
        managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, methodName);
      }
      return numberOfBytesRead;
    }
  }

  private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();
}
