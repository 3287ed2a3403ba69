/*
 * Instruments every write on a socket output stream that has a cache, using a per-thread agent
 * flag from AgentShim to keep agent bookkeeping apart from the application's writes. Each write
 * method bypasses instrumentation when there is no cache or the thread is already flagged.
 * Otherwise it sets the flag and registers a concurrent writer. Client connections also get a
 * blame-stack annotation, an app-map entry and a stack-trace suggestion. The flag is cleared for
 * the real write and set again to add output bandwidth. A finally then removes the registrations
 * and clears the flag. Failures while preparing, other than ThreadDeath, go to
 * AgentShim.handleError and do not stop the write.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketOutputStream;

/*
 * This class wraps IntroscopeInstrument around SocketOutputStream.
 */
public final class ManagedSocketOutputStreamHighPerformance extends SocketOutputStream 
{
    /**
     * Shared by all three write methods; the cache set from the socket in the constructor decides
     * whether they instrument.
     */
    private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();
    
    public ManagedSocketOutputStreamHighPerformance(final AbstractPlainSocketImpl impl) throws IOException
    {
        super(impl);
        agentSocketOutputStream.setCache(impl.socket);
    }

    public final void write(final int b) throws IOException
    {
        // Without a cache, the write goes straight to SocketOutputStream and nothing is recorded.
        if(agentSocketOutputStream.getCache() == null)
        {
            super.write(b);
            return;
        }
        Object tl = AgentShim.getAgentShimThreadLocal();
       
        // A write made while this thread is flagged as in agent code skips the bookkeeping, so the
        // bookkeeping is not entered recursively.
        if (AgentShim.isThreadInAgentCode(tl)) 
        {
            super.write(b);
            return;
        }

        // Both start at values meaning nothing was added, so if preparation throws before the add
        // calls return, the finally passes 0 and false to the remove calls.
        int addedToAppMap = 0;
        boolean addedConcurrentWriter = false;
        try 
        {           
            // Marks this thread as in agent code while the bookkeeping runs; the check above
            // bypasses instrumentation for writes made while the mark is set.
            AgentShim.setThreadInAgentCode(tl);
            addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(int )");
            if(agentSocketOutputStream.getCache().isClientConnection())
            {
                agentSocketOutputStream.annotateBlameStack();
                addedToAppMap = agentSocketOutputStream.addToAppMap("write(int )");
                agentSocketOutputStream.suggestStackTraceRecording();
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
                AgentShim.handleError("Exception preparing write(int) in " +
                                      "High Performance Output Stream ", t);
            }
            catch (ThreadDeath td2)
            {
                throw(td2);
            }
            catch (Throwable t2)
            {                                  
                // ignore any other type of throwable
            }         
        }
        finally
        {
            // Clearing here means the real write below runs without the agent mark, like any
            // application write.
            AgentShim.clearThreadInAgentCode(tl);
        }
      
        try
        {
            // If this throws, the bandwidth step is skipped, but the finally still undoes the
            // registrations and clears the mark.
            super.write(b);     
            // Set again so the bandwidth update is done under the agent mark, then cleared in the
            // finally.
            AgentShim.setThreadInAgentCode(tl);
            agentSocketOutputStream.addToOutputBandwidth(1);
        } 
        catch (ThreadDeath td) 
        {
            throw(td);
        }                
        finally
        {
            agentSocketOutputStream.removeFromAppMap(addedToAppMap,"write(int )");
            agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter,"write(int )");
            AgentShim.clearThreadInAgentCode(tl);
        }
    }
    
    /**
     * Same steps as write(int), with its own error label and with the array length counted as
     * bandwidth.
     */
    public final void write(final byte[] b) throws IOException
    {
        if(agentSocketOutputStream.getCache() == null)
        {
            super.write(b);
            return;
        }
        Object tl = AgentShim.getAgentShimThreadLocal();
        if (AgentShim.isThreadInAgentCode(tl)) 
        {
            super.write(b);
            return;
        }

        int addedToAppMap = 0;
        boolean addedConcurrentWriter = false;
        try 
        {
            AgentShim.setThreadInAgentCode(tl);
            addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte )");
            if(agentSocketOutputStream.getCache().isClientConnection())
            {

                agentSocketOutputStream.annotateBlameStack();
                addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte )");
                agentSocketOutputStream.suggestStackTraceRecording();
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
                AgentShim.handleError("Exception preparing write(byte[]) in " + 
                                      "High Performance Output Stream ", t);
            }
            catch (ThreadDeath td2) 
            {
                throw(td2);
            } 
            catch (Throwable t2) 
            {
                // ignore any other type of throwable
            }
        }
        finally
        {
            AgentShim.clearThreadInAgentCode(tl);
        }
            
        try
        {
            super.write(b);     
            AgentShim.setThreadInAgentCode(tl);
            // The null check guards b.length; a completed write of a 512-byte array adds 512.
            if (b != null) 
            {
                agentSocketOutputStream.addToOutputBandwidth(b.length);
            }          
        } 
        catch (ThreadDeath td)
        {
            throw(td);
        }                
        finally
        {
            agentSocketOutputStream.removeFromAppMap(addedToAppMap,"write(byte )");
            agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter,"write(byte )");
            AgentShim.clearThreadInAgentCode(tl);
        }
    }

    /**
     * Same steps as write(int) for a slice of the array; the registrations are keyed by the label
     * "write(byte, int, int)".
     */
    public final void write(final byte[] b, final int off, final int len) throws IOException
    {
        if(agentSocketOutputStream.getCache() == null)
        {
            super.write(b, off, len);
            return;
        }
        Object tl = AgentShim.getAgentShimThreadLocal();

        if (AgentShim.isThreadInAgentCode(tl)) 
        {
            super.write(b, off, len);
            return;
        }

        int addedToAppMap = 0;
        boolean addedConcurrentWriter = false;
        try 
        {
            AgentShim.setThreadInAgentCode(tl);
            addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters("write(byte, int, int)");
            if(agentSocketOutputStream.getCache().isClientConnection())
            {                
                agentSocketOutputStream.annotateBlameStack();
                addedToAppMap = agentSocketOutputStream.addToAppMap("write(byte, int, int)");
                agentSocketOutputStream.suggestStackTraceRecording();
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
                AgentShim.handleError("Exception preparing write(byte[],int,int) in " + 
                                      "High Performance Output Stream ", t);
            }
            catch (ThreadDeath td2) 
            {
                throw(td2);
            } 
            catch (Throwable t2) 
            {
                // ignore any other type of throwable
            }         
        }
        finally
        {
            AgentShim.clearThreadInAgentCode(tl);
        }
        try
        {
            super.write(b, off, len);
            AgentShim.setThreadInAgentCode(tl);
            // len is counted rather than b.length: write(buf, 16, 64) adds 64 however large buf
            // is.
            agentSocketOutputStream.addToOutputBandwidth(len);
        }
        catch (ThreadDeath td)
        {
            throw(td);
        }                
        finally
        {
            agentSocketOutputStream.removeFromAppMap(addedToAppMap,"write(byte, int, int)");
            agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter,"write(byte, int, int)");
            AgentShim.clearThreadInAgentCode(tl);
        }
    }
}
