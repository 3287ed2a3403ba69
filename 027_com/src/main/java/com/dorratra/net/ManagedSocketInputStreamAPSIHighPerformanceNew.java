/*
 * Instruments socket reads in the same way as the high-performance input stream, but without
 * app-map entries. For client connections it annotates the blame stack through
 * annotateBlameStack(this), which acts only when VirtualStack has a new element for this stream,
 * and it asks for stack trace recording. Reads are instrumented only when a cache is bound to the
 * socket and the overhead mode is neither LOW_WITH_ONLY_FRONTEND_BACKEND nor ABSOLUTE_LOW. Each
 * read's reader registration is undone in a finally block.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketInputStream;

public class ManagedSocketInputStreamAPSIHighPerformanceNew extends SocketInputStream
{
	private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();
	
	
	
	
	public ManagedSocketInputStreamAPSIHighPerformanceNew(
			AbstractPlainSocketImpl impl) throws IOException 
	{
		super(impl);
		// If the socket has no cache yet, the helper is queued and reads pass straight through
		// until postFlight binds one.
		managedSocketInputStream.setCache(impl.socket);
	}
	
 public int read() throws IOException
   {
	   // Evaluated per call, since both the cache and the overhead mode can change between reads.
	   if ((managedSocketInputStream.getCache() != null) && !checkWithOverheadMgr())
	   {
	      boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");
	      
	      if (managedSocketInputStream.getCache().isClientConnection() )
	      {
	         managedSocketInputStream.annotateBlameStack(this);
	         managedSocketInputStream.suggestStackTraceRecording();
	      }

	      int byteRead;
	      try 
	      {
	    	  byteRead = super.read();
	    	  managedSocketInputStream.addToInputBandwidth(1);
	      }
	      catch (ThreadDeath td)
	      {
	         throw td;
	      }
	      finally
	      {
	    	  // In finally so that a read that throws still lowers the reader count, but only when
	    	  // it was raised.
	    	  managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read()");
	      }

	      return byteRead;
	   }
	   else
	   {
	      return super.read();
	   }
	}
 
 // an input stream of the wily socket
 public int read(byte[] b, int off, int length) throws IOException
 {
	   if ((managedSocketInputStream.getCache() != null) && !checkWithOverheadMgr())
	   {
	      boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)");
	      
	      if (managedSocketInputStream.getCache().isClientConnection() )
	      {
	         managedSocketInputStream.annotateBlameStack(this);
	         managedSocketInputStream.suggestStackTraceRecording();
	      }

	      int numberOfBytesRead;
	      try 
	      {
	    	  numberOfBytesRead = super.read(b, off, length);
	    	  // The result of the underlying read is passed on unchanged as the byte count.
	    	  managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
	      }
	      catch (ThreadDeath td)
	      {
	         throw td;
	      }
	      finally
	      {
	    	   managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
	      }

	      return numberOfBytesRead;
	   }
	   else
	   {
	      return super.read(b, off, length);
	   }
 }
      
 /**
  * True for the two low-overhead modes, in which reads bypass all instrumentation.
  */
 private boolean checkWithOverheadMgr()
	{
		if ((OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()) || (OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode()))
		{
			return true;
		}
		return false;
	}
}
