package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ManagedSocketOutputStream is a FilterOutputStream that reports
 * the writes of a socket connection to a SocketMonitor.
 *        
 */
public class ManagedSocketOutputStream extends FilterOutputStream {
  
  /**
   * Receives a start event before, and exactly one stop event after, every write through this
   * stream.
   */
  private final SocketMonitor fMonitor;
  
  /**
   * ManagedSocketOutputStream constructor
   * 
   * This method wraps an OutputStream and reports its writes to the monitor
   * 
   * @param out - an OutputStream to monitor
   * @param monitor - the monitor object to use
   * 
   * @exception throws ManagedStreamCreationException in the case the monitor
   * is null
   */
  public ManagedSocketOutputStream(OutputStream out, SocketMonitor monitor) throws IOException, ManagedStreamCreationException
  {
    // The superclass constructor must run first, so a null monitor is rejected only after
    // wrapping, and the caller gets ManagedStreamCreationException.
    super(out);
    if (monitor == null) {
      throw new ManagedStreamCreationException();
    }
    fMonitor = monitor;
  }
  
  /**
   * write(byte[], int, int) -
   * 
   * This method writes length bytes from the specified byte array
   * starting at offset off to this output stream.  The general
   * contract for <code>write(b, off, length)</code> is that some of 
   * the bytes in the array <code>b</code> are written to the 
   * output stream in order; element <code>b[off]</code> is the 
   * first byte written and <code>b[off+length-1]</code> is the 
   * last byte written by this operation.
   * <p>
   * @param b  the data
   * @param off offset in array b
   * @param length the number of bytes to write
   * @throws  IOException if an I/O error occurs.
   */
  public void write(byte[] b, int off, int length) throws IOException {
    int addedComponentInfo = 0;
    
    // Monitor failures are logged and swallowed so they never alter the write, while ThreadDeath
    // is always rethrown. On failure addedComponentInfo stays 0 and is still passed to the stop
    // event.
    try{
      addedComponentInfo = fMonitor.eventStartWrite();
    } catch (ThreadDeath td) {throw td;}
    catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStartWrite in write(byte[],int,int) ",t);
      } catch (ThreadDeath td) {throw td;} 
      catch (Throwable t2) {}
    }
    
    try {
      // Calls the wrapped stream directly. FilterOutputStream's version writes byte by byte
      // through write(int), which would emit one start/stop pair per byte.
      out.write(b, off, length);
    } catch(IOException ioe) {
      try {
        // Each failure kind gets the exception stop event, then the original throwable is rethrown
        // unchanged.
        fMonitor.eventStopWriteWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } 
      catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopWriteWithException in write(byte[],int,int) ",t);
        } catch (ThreadDeath td2) { throw td2; } 
        catch (Throwable t2) {}
      }
      throw ioe;
    } catch (RuntimeException rte) {
      try {
        fMonitor.eventStopWriteWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } 
      catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopWriteWithException in write(byte[],int,int) ",t);
        } catch (ThreadDeath td2) { throw td2; } 
        catch (Throwable t2) {}
      }
      throw rte;
    } catch (Error e) {
      try {
        fMonitor.eventStopWriteWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } 
      catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopWriteWithException in write(byte[],int,int) ",t);
        } catch (ThreadDeath td2) { throw td2; } 
        catch (Throwable t2) {}
      }
      throw e;
    }
    
    try{
      // write returns no count, so the requested length is reported. This runs only when the write
      // completed without throwing.
      fMonitor.eventStopWrite(addedComponentInfo, length);
    } catch (ThreadDeath td) {throw td;} 
    catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStopWrite in write(byte[],int,int) ",t);
      } catch (ThreadDeath td2) {throw td2;} 
      catch (Throwable t2) {}
    }
  }
  
  /**
   * write(int) -
   * 
   * This method writes the specified byte to this output stream.
   * The general contract for write is that one byte is written
   * to the output stream. The byte to be written is the eight 
   * low-order bits of the argument b. The 24 high-order bits
   * of b are ignored.
   * <p>
   * @param b  the data
   * @throws  IOException if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    int addedComponentInfo = 0;
    
    try{
      addedComponentInfo = fMonitor.eventStartWrite();
    } catch (ThreadDeath td) {throw td;} 
    catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStartWrite in write(int) ",t);
      } catch (ThreadDeath td) {throw td;}
      catch (Throwable t2) {}
    }
    
    try {
      // FilterOutputStream.write(int) forwards the single byte to the wrapped stream without
      // calling back into this class.
      super.write(b);
    } catch(IOException ioe) {
      try {
        fMonitor.eventStopWriteWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopWriteWithException in write(int) ",t);
        } catch (ThreadDeath td2) { throw td2; } 
        catch (Throwable t2) {}
      }
      throw ioe;
    } catch (RuntimeException rte) {
      try {
        fMonitor.eventStopWriteWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } 
      catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopWriteWithException in write(int) ",t);
        } catch (ThreadDeath td2) { throw td2; } 
        catch (Throwable t2) {}
      }
      throw rte;
    } catch (Error e) {
      try {
        fMonitor.eventStopWriteWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } 
      catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopWriteWithException in write(int) ",t);
        } catch (ThreadDeath td2) { throw td2; } 
        catch (Throwable t2) {}
      }
      throw e;
    }
            
    try{
      // One byte per call, reported only after a write that did not throw.
      fMonitor.eventStopWrite(addedComponentInfo,1);
    } catch (ThreadDeath td) {throw td;} 
    catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStopWrite in write(int) ",t);
      } catch (ThreadDeath td2) {throw td2;} 
      catch (Throwable t2) {}
    }
  }
}
