package java.net;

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
import java.util.Iterator;

/**
 * This class manages the agent's input stream.
 */
public final class AgentSocketInputStream {
	/**
	 * Null when the agent or its map factory is unavailable; every queueing path checks it and
	 * then does nothing.
	 */
	private static IWeakIdentityMap kMap;
	private static final int kDefaultMaxSize = 256;
	/**
	 * Capacity of each per-socket queue, read from
	 * concurrentMapPolicy.managedSocketInput.maxqueuesize and falling back to 256.
	 */
	private static final int kMaxQueueSize;
	static {
		// Failures are logged, never thrown: an exception leaving a static initializer would make
		// this class unusable for the rest of the run.
		try {
            ManagedSocketMapHelper.initializeIfNeccessary();
		} catch (Throwable t) {
			
			AgentShim.handleError("Exception in initializing ManagedSocketMapHelper", t);
		}
		IWeakIdentityMap LRUHighConcurrencyMap = null;
		int valueForMaxQueue = kDefaultMaxSize;
		try {
            IAgent agent = ManagedSocketMapHelper.getAgent();
			if (agent != null) {
				IConcurrentMapFactory factory = agent
						.IAgent_getConcurrentMapFactory();
				if (factory != null)
					LRUHighConcurrencyMap = factory.getConcurrentCappedWeakIdentityMap
							("managedSocketInput");
				 valueForMaxQueue = 
					            agent.IAgent_getIndexedProperties().getIntProperty(
                        "concurrentMapPolicy.managedSocketInput.maxqueuesize",
					            kDefaultMaxSize );
			}
		} catch (Throwable t) {
			AgentShim.handleError(
					"Exception in initializing ManagedSocketInputStreamHighPerformanceNew",
					t);
		}
		if (LRUHighConcurrencyMap != null)
			kMap = LRUHighConcurrencyMap;
		else {
			AgentShim
					.handleDebug(
							"Exception in initializing ManagedSocketInputStreamHighPerformanceNew. No map for handling matching of stream with sockets.",
							new Exception());
			kMap = null;
		}
		// Assigned once, after the try, so the final field is set even when reading the property
		// failed.
		kMaxQueueSize = valueForMaxQueue;		                         
	}

	/**
	 * Weak, so the stream does not keep its socket reachable; null until setCache runs.
	 */
	private WeakReference<Socket> fWilySocket;
	/**
	 * Volatile because postFlight may fill it from a different thread than the one reading the
	 * stream.
	 */
	private volatile SocketFormatMetricsCache fCache;

	/**
	 * Associates the perf metrics cache with the streams waiting on the
	 * given socket.
	 *@param socket
	 */
	public static void postFlight(Socket socket, SocketFormatMetricsCache cache) {

		if (kMap != null) {
            // Streams queued by setCache before a cache existed for this socket.
            QueueWrapper list = (QueueWrapper) kMap.getWeak(socket);
            if (list != null) {
                Iterator<WeakReference<AgentSocketInputStream>> i = (Iterator<WeakReference<AgentSocketInputStream>>) list.iterator();
				// find the InputStream elements of this socket and associate
				// the perf metrics with them
                while (i.hasNext()) {
                    WeakReference<AgentSocketInputStream> wr = i
                            .next();
                    AgentSocketInputStream element = wr.get();
                    if (element != null) {
                        Socket s = element.getWilySocket();
                        // Identity comparison; a stream whose socket was collected is skipped.
                        if (s != null && s == socket) {
                            // Only a stream with no cache yet is bound and removed from the queue.
                            if (element.fCache == null) {
                                element.fCache = cache;
                                list.removeCurrentInIterator(i);
                            }
                        }
                    }
				}
			}

		}

	}



    /**
     * This method is used for setting up the cache
     */
    protected void setCache(Socket socket) {
		// Stored before queueing, since postFlight matches queued streams through getWilySocket.
		fWilySocket = new WeakReference<Socket>(socket);
		/*
		 * The cache is set up if the information is already available.
		 */
		ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> map = SocketFormatterCache.kSocketMetricCache;
		fCache = map.getWeak(socket);
		/*
		 * No cache yet. Queue this stream for the socket so that postFlight
		 * can make the association later.
		 */

		if ((fCache == null) && (kMap != null)) {
            // Lookup, insert and re-check below are separate map calls, not one atomic step.
            QueueWrapper listInMap = (QueueWrapper) kMap
                    .getWeak(socket);
			/*
			 * The map does not contain the socket value.
			 */
            
            if (listInMap == null) {
				// This is the first time
                listInMap = new QueueWrapper(kMaxQueueSize); 
			}
            listInMap.offer(new WeakReference<AgentSocketInputStream>(this));

            // If another thread mapped a different queue after the lookup above, this stream is
            // offered to that queue too. postFlight then finds it whichever queue stays mapped.
            if (kMap.containsWeakKey(socket)) {
                QueueWrapper existingList = (QueueWrapper) kMap
                        .getWeak(socket);
                if (existingList != listInMap) {
                    existingList.offer(new WeakReference<AgentSocketInputStream>(this));
                }
			} else {
				/*
				 * The mapping was never created. Create it with the appropriate
				 * data. If some other thread creates and adds that is fine
				 */
				kMap.putWeak(socket, listInMap);
			}
		}

	}

	/**
	 * The socket and cache are set up later through setCache.
	 */
	AgentSocketInputStream() {
	}

	/**
	 * Return the saved Wily Socket
	 */
    public final Socket getWilySocket() {
		// Throws NullPointerException if setCache has not run; returns null once the socket is
		// collected.
		return fWilySocket.get();

	}

    /**
	 * Add to the concurrent reader count. We make sure that if there
	 * is an exception we do not want it to propagate to the original caller.
	 * @return
	 */
    public boolean addToConcurrentReaders(String methodName) {

		// True only when the increment succeeded. Pass it to removeFromConcurrentReaders so that a
		// decrement always pairs with an increment. A null cache is caught here and gives false.
		boolean addedToConcurrentReaders = false;
		try {
			fCache.addToConcurrentReaders();
			addedToConcurrentReaders = true;
		} catch (ThreadDeath td) {
			// ThreadDeath is rethrown so stopping the thread still works; every other failure is
			// kept out of the caller's read.
			throw td;
		} catch (Throwable t) {

			try {
                AgentShim.handleError("Exception in preparing " + methodName
                        + " from High Performance socket input stream", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t2) {
				// dont let this escape
			}
		}

		return addedToConcurrentReaders;
	}

    
    /**
     * This method returns the SocketFormatMetricsCache
     * @return
     */
    public SocketFormatMetricsCache getCache() {
        return fCache;
    }
    
	/**
	 * Add to the input bandwidth. We make sure that if there is an
	 * exception we do not want it to propagate to the original caller.
	 */
	public void addToInputBandwidth(int numberOfBytesRead) {
		try {
			// Failures, including a null cache, are dropped without logging.
			fCache.addToInputBandwidth(numberOfBytesRead);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			// dont let this escape
		}

		return;
	}

	/**
	 * Remove from the concurrent reader count.
	 * 
	 * @param addedToConcurrentReaders
	 */
    public void removeFromConcurrentReaders(boolean addedToConcurrentReaders, String MethodName) {
		try {
			if (addedToConcurrentReaders)
				fCache.removeFromConcurrentReaders();
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
                AgentShim.handleError("Exception in " + MethodName
                        + " from High Performance socket input stream", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t2) {
				// We ensure that an error donot propagate to caller
			}
		}
	}

    /**
     * Removes the component from the app map for client connections.
     * 
     * @param addedComponentInfo
     * @param methodName
     */
    public final void removeFromAppMap(int addedComponentInfo, String methodName) {
        try {
            if (fCache.isClientConnection()) {
                // Uses the same argument as addToAppMap so the component removed is the one that
                // was added.
                String component = fCache.getFormattedMetrics(10);
                if (component != null) {
                    ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, component);
                }
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception in completing " + methodName
                        + " from High Performance socket input stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // We ensure that an error donot propagate to caller
            }
        }
    }

    /**
     * Add to the app map
     */
    public final int addToAppMap() {
        // Unlike the other methods, nothing is caught here: any failure, including a null cache,
        // reaches the caller.
        int result = 0;
        String component = fCache.getFormattedMetrics(10);
        if (component != null) {
            result = ManagedSocketMapHelper.addToAppMapIfEnabled(component);
        }
        return result;
    }

	public final void annotateBlameStack(SocketInputStream socketIStream) {

		// Annotates only when there is a new stack element for this stream and it has a cursor.
		IStackElement currentData = VirtualStack.peekIfNew(socketIStream);
		if (currentData == null) {
			return;
		}
		ITransactionElement currentCursor = currentData.getCursor();
		if (currentCursor == null) {
			return;
		}
		IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper
				.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
		if (defaultBackendBlameStackAnnotator != null) {
			String formattedMetricName = fCache
					.getFormattedMetrics(9);
			defaultBackendBlameStackAnnotator.annotateBlameStack(
					formattedMetricName, fCache.getLocalAddress(), fCache
							.getHostName(), fCache.getHostAddress(), fCache
							.getPort(), currentCursor, currentData, true);
		}

	}

	private static final String kAnnotateTitle = "Socket Read";

    public final void annotateBlameStack() {
        String formattedMetricName = fCache
                .getFormattedMetrics(9);
        SocketBackendTracer.annotateBlameStack(formattedMetricName,
                kAnnotateTitle, fCache);

    }

    public final boolean suggestStackTraceRecording() {
		return AutomaticBoundaryDetectionAdmin.getInstance()
				.getStrackTraceRecorder().record();
	}
}
