/*
 * Wraps socket reads with agent metrics when a cache is bound to the socket and the overhead mode
 * is neither LOW_WITH_ONLY_FRONTEND_BACKEND nor ABSOLUTE_LOW; otherwise it reads straight through.
 * An instrumented read first registers as a concurrent reader. For a client connection it then
 * annotates the blame stack, adds an app-map entry and asks for stack trace recording. After the
 * read it reports bandwidth, and in finally removes the app-map entry and then the reader count.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketInputStream;

public final class ManagedSocketInputStreamAPSIHighPerformance extends SocketInputStream
{
	private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();
	
	public ManagedSocketInputStreamAPSIHighPerformance(AbstractPlainSocketImpl impl) throws IOException
	{
		super(impl);
		// Binds the helper to the impl's socket; if no cache exists yet, reads stay uninstrumented
		// until postFlight supplies one.
		managedSocketInputStream.setCache(impl.socket);
	}

   public int read() throws IOException
   {
	   // Rechecked on every call because the cache can appear after construction and the overhead
	   // mode can change at any time.
	   if ((managedSocketInputStream.getCache() != null) && !checkWithOverheadMgr())
	   {
	      // Stays 0 for server connections, which is the value removeFromAppMap receives in that
	      // case.
	      int addedToAppMap = 0;
	      boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read()");
	      if (managedSocketInputStream.getCache().isClientConnection() )
	      {
	         managedSocketInputStream.annotateBlameStack();
	         addedToAppMap = managedSocketInputStream.addToAppMap();
	         
	         managedSocketInputStream.suggestStackTraceRecording();
	      }

	      int byteRead;
	      try {
	    	  byteRead = super.read();
	    	  // read() returns the byte value, not a count; one byte was read unless at end of stream
	    	  if (byteRead != -1)
	    	  {
	    		  managedSocketInputStream.addToInputBandwidth(1);
	    	  }
	      }
	      catch (ThreadDeath td)
	      {
	         throw td;
	      }
	      finally
	      {
	    	  // Runs even when the read throws, so the app-map entry and reader count never
	    	  // outlive the call.
	    	  managedSocketInputStream.removeFromAppMap(addedToAppMap, "read()");
	    	  managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read()");
	      }

	      return byteRead;
	   }
	   else
	   {
	      return super.read();
	   }
	}
   
   
   /**
    * True means the current overhead mode asks for no per-read instrumentation.
    */
   private boolean checkWithOverheadMgr()
	{
		if ((OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()) || (OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode()))
		{
			return true;
		}
		return false;
	}
   // an input stream of the wily socket
   public int read(byte[] b, int off, int length) throws IOException
   {
	   if ((managedSocketInputStream.getCache() != null) && !checkWithOverheadMgr())
	   {
	      int addedToAppMap = 0;

	      boolean addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders("read(byte[],int,int)");
	      if (managedSocketInputStream.getCache().isClientConnection() )
	      {
	         managedSocketInputStream.annotateBlameStack();
	         addedToAppMap = managedSocketInputStream.addToAppMap();
	         managedSocketInputStream.suggestStackTraceRecording();
	      }

	      int numberOfBytesRead;
	      try
	      {
	    	  numberOfBytesRead = super.read(b, off, length);
	          // The count returned by the underlying read is reported unchanged.
	          managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
	      }
	      catch (ThreadDeath td)
	      {
	         throw td;
	      }
	      finally
	      {
	    	  managedSocketInputStream.removeFromAppMap(addedToAppMap, "read(byte[],int,int)");

	    	  managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, "read(byte[],int,int)");
	      }

	      return numberOfBytesRead;
	   }
	   else
	   {
	      return super.read(b, off, length);
	   }
	}

}
