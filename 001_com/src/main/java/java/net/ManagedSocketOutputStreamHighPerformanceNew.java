/*
 * Passes every write through to the underlying socket output stream while the agent tracks it: the
 * writer is registered as a concurrent writer, client connections get a blame-stack annotation and
 * a stack-trace suggestion, and the bytes written are added to output bandwidth. All three write
 * overloads follow the same order: pass straight through when there is no cache or a low overhead
 * mode is active, or when the thread is already in agent code; otherwise do the bookkeeping,
 * perform the real write, record bandwidth, then deregister. A per-thread flag from AgentShim
 * marks when agent code is running, so agent work does not re-enter the tracking path.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;

/** Class to extend the functionality of SocketOutputStream, which is an non-public
part of java.net package.
*/

public final class ManagedSocketOutputStreamHighPerformanceNew extends SocketOutputStream
{

  /**
   * Tracking helper created per stream; whether its cache is null decides whether any write is
   * tracked.
   */
  private final AgentSocketOutputStream agentSocketOutputStream;

  ManagedSocketOutputStreamHighPerformanceNew(PlainSocketImpl impl) throws IOException
  {
    super(impl);
    agentSocketOutputStream = new AgentSocketOutputStream();
    // If the cache stays null, every later write takes the untracked branch at its top.
    agentSocketOutputStream.setCache(impl.socket);
  }

  /** Write the byte */
  public final void write(int b) throws IOException
  {
    // The same string goes to both addToConcurrentWriters and removeFromConcurrentWriters, so the
    // two calls must match.
    String methodName = "write(int )";
    if(agentSocketOutputStream.getCache() == null || checkWithOverheadMgr())
    {
      super.write(b);
      return;
    }
    Object tl = AgentShim.getAgentShimThreadLocal();
    // A thread already in agent code is writing on the agent's own behalf, so tracking it again
    // would recurse.
    if(AgentShim.isThreadInAgentCode(tl))
    {
      super.write(b);
      return;  // prevent recursion
    }
    // Stays false if registration throws, and that false value is what the finally block passes on
    // when deregistering.
    boolean addedConcurrentWriter = false;
    try
    {
      AgentShim.setThreadInAgentCode(tl);
      addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);
      if(agentSocketOutputStream.getCache().isClientConnection())
      {
        agentSocketOutputStream.annotateBlameStack(this);
        agentSocketOutputStream.suggestStackTraceRecording();
      }
    } catch (ThreadDeath td){
      throw td;
    } catch (Throwable t){
      try{
        AgentShim.handleError("Exception preparing write(int) in High Performance Output Stream ",t);
      } catch (ThreadDeath td){
         throw td;
      } catch (Throwable e){ /* noop */ }
    } finally {
      // The flag is cleared before the real write, so it is set only while agent bookkeeping runs.
      AgentShim.clearThreadInAgentCode(tl);
    }
    try
    {
      super.write(b);
      // The flag is set again only after the write returns; if the write throws, no bandwidth is
      // recorded, but the finally block still deregisters and clears the flag.
      AgentShim.setThreadInAgentCode(tl);
      agentSocketOutputStream.addToOutputBandwidth(1);
    } 
    catch (ThreadDeath td)
    {
      throw td;
    }
    finally
    {
      // Runs whether or not the write succeeded, so a failed write never leaves this thread
      // counted as a concurrent writer.
      agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
      AgentShim.clearThreadInAgentCode(tl);
    }
  } // write(b)

  /** Write the whole array of byte */
  public final void write(byte[] b) throws IOException
  {
    String methodName = "write(byte )";
    if(agentSocketOutputStream.getCache() == null || checkWithOverheadMgr())
    {
      super.write(b);
      return;
    }
    Object tl = AgentShim.getAgentShimThreadLocal();
    if(AgentShim.isThreadInAgentCode(tl))
    {
      super.write(b);
      return;  // prevent recursion
    }
    boolean addedConcurrentWriter = false;
    try
    {
      AgentShim.setThreadInAgentCode(tl);
      addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);
      if(agentSocketOutputStream.getCache().isClientConnection())
      {
        agentSocketOutputStream.annotateBlameStack(this);
        agentSocketOutputStream.suggestStackTraceRecording();
      }
    } catch (ThreadDeath td){
      throw td;
    } catch (Throwable t){
      try{
        AgentShim.handleError("Exception preparing write(byte[]) in High Performance Output Stream ",t);
      } catch (ThreadDeath td){
         throw td;
      } catch (Throwable e){ /* noop */ }
    } finally {
      AgentShim.clearThreadInAgentCode(tl);
    }
    try
    {
      super.write(b);
      AgentShim.setThreadInAgentCode(tl);
      // Counts the whole array; for example, a 512-byte array adds 512 to output bandwidth.
      if (b != null)
      {
        agentSocketOutputStream.addToOutputBandwidth(b.length);
      }
    } 
    catch (ThreadDeath td)
    {
      throw td;
    }
    finally
    {
      agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
      AgentShim.clearThreadInAgentCode(tl);
    }
  } // write (b)   
  
 

  /** Write fragment of the array of byte */
  public final void write(byte[] b, int off, int len) throws IOException
  {
    String methodName = "write(byte , int , int )";
    if(agentSocketOutputStream.getCache() == null || checkWithOverheadMgr())
    {
      super.write(b, off, len);
      return;
    }
    Object tl = AgentShim.getAgentShimThreadLocal();
    if(AgentShim.isThreadInAgentCode(tl))
    {
      super.write(b,off,len);
      return;  // prevent recursion
    }
    boolean addedConcurrentWriter = false;
    try
    {
      AgentShim.setThreadInAgentCode(tl);
      addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);
      if(agentSocketOutputStream.getCache().isClientConnection())
      {
        agentSocketOutputStream.annotateBlameStack(this);
        agentSocketOutputStream.suggestStackTraceRecording();
      }
    } catch (ThreadDeath td){
      throw td;
    } catch (Throwable t){
      try{
        AgentShim.handleError("Exception preparing write(byte[],int,int) in High Performance Output Stream ",t);
      } catch (ThreadDeath td){
         throw td;
      } catch (Throwable e){ /* noop */ }
    } finally {
      AgentShim.clearThreadInAgentCode(tl);
    }
    try
    {
      super.write(b, off, len);
      AgentShim.setThreadInAgentCode(tl);
      if (b != null)
      {
        // Counts only the fragment; for example, write(b, 10, 100) on a 512-byte array adds 100,
        // not 512.
        agentSocketOutputStream.addToOutputBandwidth(len);
      }
    } 
    catch (ThreadDeath td)
    {
      throw td;
    }
    finally
    {
      agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
      AgentShim.clearThreadInAgentCode(tl);
    }
  } // write(b,off,len)
  
  /* checkWithOverheadMgr
   * 
   *<p/> Tells whether the agent runs in one of the low overhead modes,
   * in which writes are passed through without being tracked.
   *  
   * @return boolean.
   */
  private boolean checkWithOverheadMgr()
  {
    // The mode is read once per comparison; either of these two modes makes all three write
    // methods skip tracking.
    return (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
      || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode());
  }

  
} // class ManagedSocketOutputStreamHighPerformanceNew
