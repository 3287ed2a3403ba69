/*
 * Wraps a plain socket's input stream so each read is counted on the socket's metrics cache.
 * Around each read it raises the concurrent reader count, annotates the blame stack through the
 * virtual stack for client connections, adds to input bandwidth, and lowers the count in a finally
 * block. Reads go straight to the superclass when no cache is attached or a low overhead mode is
 * active. The class is not final, so subclasses inherit this accounting.
 */
package java.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;

/**
 * Socket input stream that tracks concurrent readers and input bandwidth
 * of the socket and annotates the blame stack for client connections.
 */

public class ManagedSocketInputStreamAPSIHighPerformanceNew extends SocketInputStream {

  ManagedSocketInputStreamAPSIHighPerformanceNew(AbstractPlainSocketImpl impl) throws IOException {
    super(impl);
    // The helper field is already initialized after super(impl) returns; impl.socket keys the
    // cache lookup.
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
        // Passes this stream so the virtual stack can find the element recorded for it.
        managedSocketInputStream.annotateBlameStack(this);
        managedSocketInputStream.suggestStackTraceRecording();
      }
      int byteRead = -1;
      try {
        byteRead = super.read();
        managedSocketInputStream.addToInputBandwidth(1);
      } catch (java.lang.ThreadDeath td) {
        throw td;
      } finally {
        // Always runs, so a failed read still decrements a reader that was counted.
        managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, methodName);
      }
      return byteRead;
    }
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
        managedSocketInputStream.annotateBlameStack(this);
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

  private boolean checkWithOverheadMgr() {
    // True for either of two low overhead modes, which disables all accounting.
    return OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
        || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode();
  }

  private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();
}
