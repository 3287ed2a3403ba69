/*
 * Tracks per-socket read metrics for an instrumented socket input stream by binding each instance
 * to the SocketFormatMetricsCache of its socket. setCache looks the cache up in
 * SocketFormatterCache. When there is none yet, the instance is parked by weak reference in a
 * per-socket queue inside the static kMap, and postFlight later hands the cache to the queued
 * instances of that socket. A read wrapper calls addToConcurrentReaders and keeps the returned
 * flag, then does its bandwidth, app-map and blame-stack calls. It finishes with
 * removeFromConcurrentReaders using that flag. All of these go through fCache, so callers test
 * getCache for null first.
 */
package com.dorratra.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.io.SocketBackendTracer;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.SocketFormatterCache;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.QueueWrapper;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketInputStream;
import java.util.Iterator;

public final class AgentSocketInputStream 
{
	/**
	 * Shared by every instance: a weak identity map from a socket to a QueueWrapper of weak
	 * references to instances still waiting for a cache. It stays null when the agent or its map
	 * factory is unavailable, and then setCache and postFlight skip queuing entirely.
	 */
	private static IWeakIdentityMap kMap;

	private static final int kDefaultMaxSize = 256;

	/**
	 * Capacity of each per-socket queue, taken from
	 * concurrentMapPolicy.managedSocketInput.maxqueuesize, or 256 when the agent is missing or the
	 * lookup fails.
	 */
	private static final int kMaxQueueSize;

	private static final String kAnnotateTitle = "Socket Read";

	/**
	 * Held weakly so this helper does not keep the socket reachable; getWilySocket returns null
	 * once the socket has been collected.
	 */
	private WeakReference<Socket> fWilySocket;

	/**
	 * Volatile because postFlight can assign it from another thread while reads on this stream are
	 * testing it for null.
	 */
	private volatile SocketFormatMetricsCache fCache;

	/**
	 * Each step catches Throwable, so a failing agent leaves kMap null and the queue size at 256
	 * instead of failing class initialization.
	 */
	static 
	{
		try 
		{
			// The helper is initialized before getAgent is asked for the agent below.
			ManagedSocketMapHelper.initializeIfNeccessary();
		} 
		catch (Throwable t) 
		{
			AgentShim.handleError("Exception in initializing ManagedSocketMapHelper", t);
		}
		IWeakIdentityMap LRUHighConcurrencyMap = null;
		int valueForMaxQueue = kDefaultMaxSize;
		try 
		{
			IAgent agent = ManagedSocketMapHelper.getAgent();
			if (agent != null) 
			{
				IConcurrentMapFactory factory = agent
						.IAgent_getConcurrentMapFactory();
				if (factory != null) 
				{
					LRUHighConcurrencyMap = factory
							.getConcurrentCappedWeakIdentityMap("managedSocketInput");
				}
				valueForMaxQueue = agent
						.IAgent_getIndexedProperties().getIntProperty(
								"concurrentMapPolicy.managedSocketInput.maxqueuesize",
								kDefaultMaxSize);
			}
		} 
		catch (Throwable t) 
		{
			AgentShim.handleError("Exception in initializing ManagedSocketInputStreamHighPerformanceNew",t);
		}
		if (LRUHighConcurrencyMap != null) 
		{
			kMap = LRUHighConcurrencyMap;
		} 
		else 
		{
			// The new Exception is created only to carry a stack trace into the debug log.
			AgentShim.handleDebug("Exception in initializing ManagedSocketInputStreamHighPerformanceNew. No map for handling matching of stream with sockets.",new Exception());
			kMap = null;
		}
		kMaxQueueSize = valueForMaxQueue;
	}

	/**
	 * For each instance in the socket's queue that is still reachable, points at this same socket
	 * object and has no cache yet, this assigns the given cache and removes the entry through the
	 * iterator. Entries whose instance was already collected stay in the queue. Nothing happens
	 * when kMap is null or the socket has no queue.
	 */
	public static void postFlight(Socket socket,
			SocketFormatMetricsCache cache) 
	{
		if (kMap != null) 
		{
			QueueWrapper list = (QueueWrapper) kMap.getWeak(socket);
			if (list != null) 
			{
				Iterator<WeakReference<AgentSocketInputStream>> i = list
						.iterator();
				while (i.hasNext()) 
				{
					WeakReference<AgentSocketInputStream> wr = i.next();
					AgentSocketInputStream element = wr.get();
					if (element != null) 
					{
						Socket s = element.getWilySocket();
						// Identity comparison matches the identity keying of kMap; the null test
						// keeps a cache that was already assigned from being replaced.
						if (s != null
								&& s == socket && element.fCache == null) 
						{
							element.fCache = cache;
							list.removeCurrentInIterator(i);
						}
					}
				}
			}
		}
	}

	/**
	 * Must run before any other instance method, since getWilySocket dereferences fWilySocket and
	 * the metric methods dereference fCache.
	 */
	protected void setCache(Socket socket) 
	{
		fWilySocket = new WeakReference<Socket>(socket);
		ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> map = SocketFormatterCache.kSocketMetricCache;
		fCache = map.getWeak(socket);
		// No cache for this socket yet: queue this stream so postFlight can hand it the cache later
		if (fCache == null && kMap != null) 
		{
			QueueWrapper listInMap = (QueueWrapper) kMap.getWeak(socket);
			// A queue is built here only when the socket has none; the putWeak call below stores
			// it.
			if (listInMap == null) 
			{
				listInMap = new QueueWrapper(kMaxQueueSize);
			}
			listInMap.offer(new WeakReference<AgentSocketInputStream>(this));
			// When the map already holds a queue for the socket, the reference is offered to that
			// stored queue; otherwise the queue built above is put into the map.
			if (kMap.containsWeakKey(socket)) 
			{
				QueueWrapper existingList = (QueueWrapper) kMap
						.getWeak(socket);
				existingList.offer(new WeakReference<AgentSocketInputStream>(
						this));
			} 
			else 
			{
				kMap.putWeak(socket, listInMap);
			}
		}
	}

	public final Socket getWilySocket() 
	{
		return (Socket) fWilySocket.get();
	}
	
	/**
	 * Returns true only when the cache accepted the reader; the caller passes this flag to
	 * removeFromConcurrentReaders so the count is lowered only if it was raised. A null fCache
	 * lands in the Throwable branch and yields false.
	 */
	public boolean addToConcurrentReaders(String MethodName) 
	{
	   boolean addedToConcurrentReaders = false;

		try 
		{
		   fCache.addToConcurrentReaders();
		   addedToConcurrentReaders = true;
		} 
		catch (ThreadDeath td) 
		{
			throw td;
		} 
		catch (Throwable t) 
		{
			// Reporting can itself fail; such failures are dropped so only ThreadDeath escapes
			// into the application's read.
			try 
			{
				AgentShim.handleError("Exception in preparing "+ MethodName + " from High Performance socket input stream",t);
			} 
			catch (ThreadDeath td2) 
			{
				throw td2;
			} 
			catch (Throwable e) 
			{
				// ignore
			}
		}
		return addedToConcurrentReaders;
	}
	
	   public SocketFormatMetricsCache getCache()
	   {
		   return fCache;
	   }

	/**
	 * Any failure, including a null cache, is dropped without logging.
	 */
	public void addToInputBandwidth(int numberOfBytesRead) 
	{
		try 
		{
			fCache.addToInputBandwidth(numberOfBytesRead);
		} 
		catch (ThreadDeath td) 
		{
			throw td;
		} 
		catch (Throwable e) 
		{
			// nothing to log or do in case of exception
		}
	}
	/**
	 * With a false flag nothing is decremented, which matches a failed addToConcurrentReaders.
	 */
	public void removeFromConcurrentReaders(boolean addedToConcurrentReaders,
			String MethodName) 
	{
		try 
		{
			if (addedToConcurrentReaders) 
			{
				fCache.removeFromConcurrentReaders();
			}
		}  
		catch (ThreadDeath td) 
		{
			throw td;
		} 
		catch (Throwable t) 
		{
			try 
			{
				AgentShim.handleError("Exception in " + MethodName+ " from High Performance socket input stream",t);
			} 
			catch (ThreadDeath td2) 
			{
				throw td2;
			} 
			catch (Throwable e) 
			{
				// ignore
			}
		}
	}

	/**
	 * Undoes addToAppMap for client connections, passing back the int that addToAppMap returned
	 * together with the same format-10 metric name; nothing happens when no name is produced.
	 */
	public final void removeFromAppMap(int addedComponentInfo,String methodName) 
	{
		try 
		{
			if (fCache.isClientConnection()) 
			{
				String component = fCache.getFormattedMetrics(10);
				if (component != null) 
				{
					ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo,component);
				}
			}
		} 
		catch (ThreadDeath td) 
		{
			throw td;
		} 
		catch (Throwable t) 
		{
			try 
			{
				AgentShim.handleError("Exception in completing " + methodName+ " from High Performance socket input stream",t);
			} 
			catch (ThreadDeath td2) 
			{
				throw td2;
			} 
			catch (Throwable e) 
			{
				// do nothing in case of an exception
			}
		}
	}

	   /**
	    * Returns 0 when the format-10 metric name is null, otherwise the value from
	    * ManagedSocketMapHelper. Exceptions from fCache or the helper are not caught here and
	    * propagate to the caller.
	    */
	   public final int addToAppMap()
	    {
	        int result = 0;

	        String component = fCache
	                .getFormattedMetrics(10);

	        if (component != null)
	        {
	            result = ManagedSocketMapHelper.addToAppMapIfEnabled(component);
	        }
	        
	        return result;
	    }
	   /**
	    * Annotates only when VirtualStack.peekIfNew yields an element for this stream, that
	    * element has a cursor, and the default backend annotator is registered. It passes the
	    * format-9 metric name and the local address, host name, host address and port from the
	    * cache.
	    */
	   public final void annotateBlameStack(SocketInputStream socketIStream)
	    {
	        IStackElement currentData = VirtualStack.peekIfNew(socketIStream);
	        if (currentData == null)
	        {
	            return;
	        }

	        ITransactionElement currentCursor = currentData.getCursor();
	        if (currentCursor != null)
	        {
	            IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);

	            if (defaultBackendBlameStackAnnotator != null)
	            {
	                String formattedMetricName = fCache
	                        .getFormattedMetrics(9);

	                defaultBackendBlameStackAnnotator
	                        .annotateBlameStack(formattedMetricName,fCache.getLocalAddress(),fCache.getHostName(), fCache.getHostAddress(),
	                                            fCache.getPort(), currentCursor,
	                                            currentData, true);
	            }
	        }
	    }
	   /**
	    * Hands the format-9 metric name, the "Socket Read" title and the cache to
	    * SocketBackendTracer.
	    */
	   public final void annotateBlameStack()
	    {
	        String formattedMetricName = fCache.getFormattedMetrics(9);
	        SocketBackendTracer.annotateBlameStack(formattedMetricName,kAnnotateTitle, fCache);
	    }
	   /**
	    * Returns the result of the stack trace recorder's record(); the read wrappers ignore it.
	    */
	   public final boolean suggestStackTraceRecording()
	    {
	        return AutomaticBoundaryDetectionAdmin.getInstance()
	                .getStrackTraceRecorder().record();
	    }
}
