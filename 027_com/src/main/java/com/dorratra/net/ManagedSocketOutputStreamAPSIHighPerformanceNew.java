/*
 * Instruments socket writes when the stream has a cache and the overhead mode is neither
 * LOW_WITH_ONLY_FRONTEND_BACKEND nor ABSOLUTE_LOW. Each instrumented write registers a concurrent
 * writer. Client connections also get a blame-stack annotation with this stream and a stack-trace
 * suggestion. The write then runs, its byte count is added as output bandwidth, and the writer is
 * deregistered in a finally. No app-map entry is made, and no thread-local agent flag is set.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketOutputStream;

public final class ManagedSocketOutputStreamAPSIHighPerformanceNew extends SocketOutputStream {

  /**
   * Its cache, set from the socket in the constructor, decides for every write whether
   * instrumentation runs.
   */
  private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();

  public ManagedSocketOutputStreamAPSIHighPerformanceNew(AbstractPlainSocketImpl impl) throws IOException {
    super(impl);
    agentSocketOutputStream.setCache(impl.socket);
  }

  public final void write(int b) throws IOException {
    if ((agentSocketOutputStream.getCache() == null) || (checkWithOverheadMgr())) {

      super.write(b);
    } else {
      // Taken outside the try, so if registration or annotation throws, the exception reaches the
      // caller and nothing is written.
      boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(int )");
      if (agentSocketOutputStream.getCache().isClientConnection()) {

        agentSocketOutputStream.annotateBlameStack(this);

        agentSocketOutputStream.suggestStackTraceRecording();
      }
      try {
        super.write(b);
        // Counted after the write returns; a write that throws adds nothing, but the finally still
        // removes the writer registration.
        agentSocketOutputStream.addToOutputBandwidth(1);
      }
      catch (ThreadDeath td) {
        throw(td);
      }
      finally {
        agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(int )");
      }
    }
  }

  /**
   * Lets the overhead manager turn the instrumentation off.
   * @return true if the current overhead mode disables socket instrumentation
   */
  private boolean checkWithOverheadMgr() {
    // Both comparisons must hold to return false; for example, LOW_WITH_ONLY_FRONTEND_BACKEND
    // fails the first and the method returns true.
    if (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND != OverheadAdministrator.getOverheadMode() &&
        OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode()) {
      return false;
    }
    return true;
  }

  public final void write(byte[] b) throws IOException {
    if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
      super.write(b);
    } else {
      boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte )");
      if (agentSocketOutputStream.getCache().isClientConnection()) {

        agentSocketOutputStream.annotateBlameStack(this);

        agentSocketOutputStream.suggestStackTraceRecording();
      }
      try {
        super.write(b);
        if (b != null) {
          agentSocketOutputStream.addToOutputBandwidth(b.length);
        }
      }
      catch (ThreadDeath td) {
        throw(td);
      }
      finally {
        agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte )");
      }
    }
  }

  public final void write(byte[] b, int off, int len) throws IOException {
    if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
      super.write(b, off, len);
    } else {
      boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte , int , int )");
      if (agentSocketOutputStream.getCache().isClientConnection()) {

        agentSocketOutputStream.annotateBlameStack(this);

        agentSocketOutputStream.suggestStackTraceRecording();
      }
      try {
        super.write(b, off, len);
        // With a null array nothing is counted; otherwise len is added rather than b.length, so
        // write(buf, 0, 20) adds 20.
        if (b != null) {
          agentSocketOutputStream.addToOutputBandwidth(len);
        }
      }
      catch (ThreadDeath td) {
        throw(td);
      }
      finally {
        agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, "write(byte , int , int )");
      }
    }
  }

}
