/*
 * Instruments reads on a socket input stream unless the stream has no cache or the overhead mode
 * switches instrumentation off. Each instrumented read skips the bookkeeping for threads already
 * flagged as in agent code. Otherwise it registers the reader with the flag set and, for client
 * connections, annotates the blame stack with this stream and suggests stack-trace recording. The
 * real read then runs with the flag cleared. The flag is set again to add bandwidth, and the
 * reader is deregistered in a finally, so an IOException from the socket still undoes the
 * registration. No app-map entry is made.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketInputStream;

public class ManagedSocketInputStreamHighPerformanceNew extends SocketInputStream {
    /*
     * This class wraps IntroscopeInstrument around SocketInputStream.
     */
    private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();

    public ManagedSocketInputStreamHighPerformanceNew(final AbstractPlainSocketImpl impl) throws IOException
    {
      super(impl);
      managedSocketInputStream.setCache(impl.socket);
    }

    public int read() throws IOException
    {
      // No cache, or an overhead mode of LOW_WITH_ONLY_FRONTEND_BACKEND or ABSOLUTE_LOW, sends the
      // read straight to the socket; the mode is checked again on every call, so a mode change
      // applies from the next read.
      if (managedSocketInputStream.getCache() == null || checkWithOverheadMgr())
      {
        return(super.read());
      }
      Object tl = AgentShim.getAgentShimThreadLocal();
      // A read made while this thread is already flagged as in agent code bypasses the
      // bookkeeping, so it is not entered recursively.
      if (AgentShim.isThreadInAgentCode(tl))
      {
        return(super.read());
      }
      // Stays false if the add call never completes, and the finally then passes false to
      // removeFromConcurrentReaders.
      boolean addedToConcurrentReaders = false;
      try 
      {
        AgentShim.setThreadInAgentCode(tl);
        addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");
        if (managedSocketInputStream.getCache().isClientConnection()) 
        {
          managedSocketInputStream.annotateBlameStack(this);
          managedSocketInputStream.suggestStackTraceRecording();
        }
      }
      catch (ThreadDeath td)
      {
        throw(td);
      } 
      catch (Throwable t)
      { 
        try 
        {
          AgentShim.handleError("Exception in preparing read() from High Performance socket input stream", t);
        }
        catch (ThreadDeath tdd)
        {
          throw(tdd);        
        }
        catch (Throwable tdd)
        {
          // ignore any other type of throwable
        }
      }
      finally 
      {
        AgentShim.clearThreadInAgentCode(tl);
      }
      int byteRead;
      try 
      {
        // Runs with the agent flag cleared; if it throws, no bandwidth is added, but the finally
        // still deregisters the reader and clears the flag.
        byteRead = super.read();
        AgentShim.setThreadInAgentCode(tl);
        managedSocketInputStream.addToInputBandwidth(1);
      }
      catch(ThreadDeath td) 
      {
        throw(td);
      } 
      finally 
      {
        managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read()");
        AgentShim.clearThreadInAgentCode(tl);
      }

      return byteRead;
    }

    /**
     * Same steps as read(), except that the value returned by the real read is what gets added as
     * input bandwidth.
     */
    public int read(byte[] b, int off, int length) throws IOException
    {    

      if (managedSocketInputStream.getCache() == null || checkWithOverheadMgr())
      {
        return(super.read(b, off, length));
      }
      Object tl = AgentShim.getAgentShimThreadLocal();
      if (AgentShim.isThreadInAgentCode(tl))
      {
        return super.read(b, off, length);
      }
      boolean addedToConcurrentReaders = false;
      try 
      {
        AgentShim.setThreadInAgentCode(tl);    
        addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)"); 
        if (managedSocketInputStream.getCache().isClientConnection()) 
        {
          managedSocketInputStream.annotateBlameStack(this);     
          managedSocketInputStream.suggestStackTraceRecording();
        }
      }
      catch (ThreadDeath td) 
      {
        throw(td);
      } 
      catch (Throwable t) 
      { 
        try 
        {
          AgentShim.handleError("Exception in preparing read(byte[],int,int) from High Performance socket input stream",
              t);
        }
        catch (ThreadDeath tdd)
        {
          throw(tdd);        
        }
        catch (Throwable tdd)
        {
          // ignore any other type of throwable
        }
      }
      finally 
      {
        AgentShim.clearThreadInAgentCode(tl);
      }
      int numberOfBytesRead; 
      try 
      {
        numberOfBytesRead = super.read(b, off, length);
        AgentShim.setThreadInAgentCode(tl);
        managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
      }
      catch(ThreadDeath td) 
      {
        throw(td);
      } 
      finally 
      {
        managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
        AgentShim.clearThreadInAgentCode(tl);
      }

      return numberOfBytesRead;
    }

  /**
   * Lets the overhead manager turn the instrumentation off.
   * @return true if the current overhead mode disables socket instrumentation
   */
  private boolean checkWithOverheadMgr()
  {
   // Traced: in ABSOLUTE_LOW the first test holds and the second fails, giving true;
   // LOW_WITH_ONLY_FRONTEND_BACKEND fails the first test, also giving true; every other mode
   // passes both tests and gives false.
   if(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND != OverheadAdministrator.getOverheadMode())
   {
     if(OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode())
     {
       return false;
     }
   }
   return true;
  }
}
