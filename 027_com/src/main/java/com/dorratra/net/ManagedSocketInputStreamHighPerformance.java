/*
 * Reports each read on an instrumented socket to the agent. For streams with a cache, the reader
 * is registered as concurrent. Client connections also get a blame-stack annotation, an app-map
 * entry and a stack-trace suggestion. Both read methods keep one order: set the thread's agent
 * flag, register, clear the flag, do the real read, set the flag again to add bandwidth, then undo
 * the registrations and clear the flag in a finally. The AgentSocketInputStream field holds the
 * state both methods share.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketInputStream;

/*
 * This class wraps IntroscopeInstrument around SocketInputStream.
 */
public final class ManagedSocketInputStreamHighPerformance extends SocketInputStream
{
  /**
   * Per-stream bookkeeping object; the cache set from the socket in the constructor decides
   * whether a read is instrumented at all, and a null cache makes the stream act as a plain
   * SocketInputStream.
   */
  private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();

  public ManagedSocketInputStreamHighPerformance(final AbstractPlainSocketImpl impl) throws IOException
  {
    super(impl);
    managedSocketInputStream.setCache(impl.socket);
  }

  public int read() throws IOException {
    if (managedSocketInputStream.getCache() == null) {
      return(super.read());
    }
    Object tl = AgentShim.getAgentShimThreadLocal();
    // A thread already flagged as running agent code reads straight through, so the bookkeeping
    // below is never entered again from inside itself.
    if (AgentShim.isThreadInAgentCode(tl)) {
      return(super.read());
    }
    // These start as 0 and false so that, if preparation fails before the add calls return, the
    // finally hands those values to the remove calls.
    int addedToAppMap = 0;
    boolean addedToConcurrentReaders = false;
    try {
      AgentShim.setThreadInAgentCode(tl);
      addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");
      if (managedSocketInputStream.getCache().isClientConnection()) {
        managedSocketInputStream.annotateBlameStack();
        addedToAppMap = managedSocketInputStream.addToAppMap();
        managedSocketInputStream.suggestStackTraceRecording();
      }
    }
    finally {
      // Cleared before the real read so the blocking call itself does not run under the agent
      // flag.
      AgentShim.clearThreadInAgentCode(tl);
    }
    int byteRead;
    try {
      byteRead = super.read();
      AgentShim.setThreadInAgentCode(tl);
      // read() returns the byte value itself, so count one byte unless at end of stream
      managedSocketInputStream.addToInputBandwidth(byteRead == -1 ? 0 : 1);
    }
    catch(ThreadDeath td) {
      throw(td);
    } 
    finally {
      managedSocketInputStream.removeFromAppMap(addedToAppMap, "read()");
      managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read()");
      AgentShim.clearThreadInAgentCode(tl);
    }

    return byteRead;
  }

  /**
   * Follows the same steps as read(), but an error while preparing is passed to
   * AgentShim.handleError and dropped, so the read still happens; only ThreadDeath escapes from
   * that handling.
   */
  public int read(byte[] b, int off, int length) throws IOException {    

    if (managedSocketInputStream.getCache() == null) {
      return(super.read(b, off, length));
    }
    Object tl = AgentShim.getAgentShimThreadLocal();
    if (AgentShim.isThreadInAgentCode(tl)) {
      return super.read(b, off, length);
    }
    int addedToAppMap = 0;
    boolean addedToConcurrentReaders = false;
    try {
      AgentShim.setThreadInAgentCode(tl);    
      addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)"); 
      if (managedSocketInputStream.getCache().isClientConnection()) {
        managedSocketInputStream.annotateBlameStack();     
        addedToAppMap = managedSocketInputStream.addToAppMap();
        managedSocketInputStream.suggestStackTraceRecording();
      }
    }
    catch (ThreadDeath td) {
      throw(td);
    } 
    catch (Throwable t) { 
      try {
        AgentShim.handleError("Exception in preparing read(byte[],int,int) from High Performance socket input stream", t);
      }
      catch (ThreadDeath tdd) {
        throw(tdd);        
      }
      catch (Throwable tdd) {
        // ignore any other type of throwable
      }
    }
    finally {
      AgentShim.clearThreadInAgentCode(tl);
    }
   
    int numberOfBytesRead; 
    try {
      numberOfBytesRead = super.read(b, off, length);
      AgentShim.setThreadInAgentCode(tl);
      managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
    }
    catch(ThreadDeath td) {
      throw(td);
    } 
    finally {
      managedSocketInputStream.removeFromAppMap(addedToAppMap, "read(byte[],int,int)");
      managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
      AgentShim.clearThreadInAgentCode(tl);
    }

    return numberOfBytesRead;
  }
 
}
