/*
 * Instruments writes on a socket output stream without any per-thread agent flag. Instrumentation
 * applies when the stream has a cache and the overhead mode allows it. Each such write registers a
 * concurrent writer. Client connections also get a blame-stack annotation, an app-map entry and a
 * stack-trace suggestion. The write then runs and its bytes are added as output bandwidth. The
 * app-map entry and writer registration are undone in a finally, so they are removed whether the
 * write succeeds or throws. checkWithOverheadMgr is consulted on every call.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketOutputStream;

public final class ManagedSocketOutputStreamAPSIHighPerformance extends SocketOutputStream {

  /**
   * Holds the cache taken from the socket; a null cache turns instrumentation off for all three
   * write methods.
   */
  private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();

  public ManagedSocketOutputStreamAPSIHighPerformance(AbstractPlainSocketImpl impl) throws IOException {
    super(impl);
    agentSocketOutputStream.setCache(impl.socket);
  }

  public final void write(int b) throws IOException {
    if ((agentSocketOutputStream.getCache() == null) || (checkWithOverheadMgr())) {

      super.write(b);
    } else {
      // Remains 0 for non-client connections, and that 0 is what the finally hands to
      // removeFromAppMap.
      int addedToAppMap = 0;
      // Registration runs outside the try, so an exception here or in the client-connection steps
      // reaches the caller before any bytes are written.
      boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(int )");
      if (agentSocketOutputStream.getCache().isClientConnection()) {

        agentSocketOutputStream.annotateBlameStack();
        addedToAppMap = agentSocketOutputStream.addToAppMap("write(int )");
        agentSocketOutputStream.suggestStackTraceRecording();
      }
      try {
        super.write(b);
        // Counted only after the write returns, so a write that throws adds no bandwidth.
        agentSocketOutputStream.addToOutputBandwidth(1);
      }
      catch (ThreadDeath td) {
        throw(td);
      }
      finally {
        agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(int )");
        agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(int )");
      }
    }
  }

  public final void write(byte[] b) throws IOException {
    if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
      super.write(b);
    } else {
      int addedToAppMap = 0;
      boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte )");
      if (agentSocketOutputStream.getCache().isClientConnection()) {

        agentSocketOutputStream.annotateBlameStack();
        addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte )");
        agentSocketOutputStream.suggestStackTraceRecording();
      }
      try {
        super.write(b);
        // Only a non-null array is counted, by its full length: a 512-byte array adds 512.
        if (b != null) {
          agentSocketOutputStream.addToOutputBandwidth(b.length);
        }
      }
      catch (ThreadDeath td) {
        throw(td);
      }
      finally {
        agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(byte )");
        agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte )");
      }
    }
  }

  public final void write(byte[] b, int off, int len) throws IOException {
    if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
      super.write(b, off, len);
    } else {
      int addedToAppMap = 0;
      boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte, int, int)");
      if (agentSocketOutputStream.getCache().isClientConnection()) {

        agentSocketOutputStream.annotateBlameStack();
        addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte, int, int)");
        agentSocketOutputStream.suggestStackTraceRecording();
      }
      try {
        super.write(b, off, len);
        // len is counted as given, not the array length; for example, write(buf, 8, 100) adds 100.
        agentSocketOutputStream.addToOutputBandwidth(len);
      }
      catch (ThreadDeath td) {
        throw(td);
      }
      finally {
        agentSocketOutputStream.removeFromAppMap(addedToAppMap, "write(byte, int, int)");
        agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte, int, int)");
      }
    }
  }

  /**
   * Lets the overhead manager turn the instrumentation off.
   * @return true if the current overhead mode disables socket instrumentation
   */
  private boolean checkWithOverheadMgr() {
    // Each comparison calls getOverheadMode again. For ABSOLUTE_LOW the second comparison is
    // false, so the method returns true.
    if (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND != OverheadAdministrator.getOverheadMode() &&
        OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode()) {
      return false;
    }
    return true;
  }

}
