package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* ManagedSocketInputStream is a subclass of FilterInputStream
* so we can wrap TCP connections with a ManagedSocketInputStream 
* and manage the data that's inputted
* 
*/
public class ManagedSocketInputStream extends FilterInputStream {

  /**
   * Receives a start event before, and exactly one stop event after, every read through this
   * stream.
   */
  private final SocketMonitor fMonitor;

  /** 
   * ManagedSocketInputStream constructor
   * @param in is the inputstream you want to monitor
   * @param monitor is the SocketMonitor notified about the reads
   * of this stream; must not be null
   */
  public ManagedSocketInputStream(InputStream in, SocketMonitor monitor) throws IOException, ManagedStreamCreationException {
    // The superclass constructor must run first, so a null monitor is rejected only after the
    // stream is wrapped, and the caller gets ManagedStreamCreationException instead of a usable
    // wrapper.
    super(in);
    if (monitor == null) {
      throw new ManagedStreamCreationException();
    }
    fMonitor = monitor;
  }
 
  public int read() throws IOException {
    /**
    * When an instance of managed socket input stream needs to perform the 
    * read operation, it should do the following steps
    */

    int addedComponentInfo = 0;

    // Monitor failures are reported and swallowed so they never change what the read returns or
    // throws. ThreadDeath is always rethrown so that stopping the thread still works.
    try {
      /* call eventStartRead on the monitor.
      * the returned addedComponentInfo is handed back to the monitor
      * when the read stops
      */
      addedComponentInfo = fMonitor.eventStartRead();
    } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStartRead in read() from socket input stream",t);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t2) {}
    }

    // If eventStartRead failed, addedComponentInfo is still 0, and that 0 is handed to the stop
    // event as is.
    int byteRead = 0;

    try {
      /**
      * calls the FilterInputStream version of this method, which reads
      * from the wrapped stream
      */
      byteRead = super.read();
    } catch(IOException ioe) {
      // Every failure of the underlying read gets the exception stop event, then the original
      // throwable is rethrown unchanged.
      try {
        fMonitor.eventStopReadWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream",t);
        } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
      }
      throw ioe;
    } catch (RuntimeException rte) {
      try {
        fMonitor.eventStopReadWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream",t);
        } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
      }
      throw rte;
    } catch (Error e) {
      try {
        fMonitor.eventStopReadWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream",t);
        } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
      }
      throw e;
    }

    try {
      // Reached only when the read returned normally; one byte is counted per call.
      fMonitor.eventStopRead(addedComponentInfo,1);
    } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStopRead in read() from socket input stream",t);
      } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
    }

    return byteRead;
  }

  /**
  * Same read method as above except that this one is based on
  * a set of byte arrays
  */
  public int read(byte[] b, int off, int length) throws IOException {
    int addedComponentInfo = 0;

    // Same event sequence and error handling as read().
    try {
      addedComponentInfo = fMonitor.eventStartRead();
    } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStartRead in read(byte[],int,int) from socket input stream",t);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t2) {}
    }

    int numberOfBytesRead = 0;

    try {
      // FilterInputStream passes this straight to the wrapped stream. read(byte[]) also lands
      // here, so each array read yields a single start/stop pair.
      numberOfBytesRead = super.read(b, off, length);
    } catch(IOException ioe) {
      try {
        fMonitor.eventStopReadWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopReadWithException in read(byte[],int,int) from socket input stream",t);
        } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
      }
      throw ioe;
    } catch (RuntimeException rte) {
      try {
        fMonitor.eventStopReadWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopReadWithException in read(byte[],int,int) from socket input stream",t);
        } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
      }
      throw rte;
    } catch (Error e) {
      try {
        fMonitor.eventStopReadWithException(addedComponentInfo);
      } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
        try{
          AgentShim.handleError("Exception eventStopReadWithException in read(byte[],int,int) from socket input stream",t);
        } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
      }
      throw e;
    }

    try {
      fMonitor.eventStopRead(addedComponentInfo,numberOfBytesRead);
    } catch (ThreadDeath td) { throw td; } catch (Throwable t) {
      try{
        AgentShim.handleError("Exception eventStopRead in read(byte[],int,int) from socket input stream",t);
      } catch (ThreadDeath td2) { throw td2; } catch (Throwable t2) {}
    }

    return numberOfBytesRead;
  }
  
}
