/*
 * Base for socket tracers that finds or builds a SocketFormatMetricsCache for each traced socket
 * and keeps it in three static maps: a weak map keyed by Socket, a capped two-level map keyed by
 * remote host name and then remote port for client connections, and a map keyed by local port for
 * server sockets. Subclasses call allocateTracerAndCache, which tries these maps in that order,
 * formats a new entry only on a miss and registers it under each key that applies. A behavior
 * added to the agent's common heartbeat at class load runs ConcurrentMetricPoller, which calls
 * pollConcurrentMetrics on the caches in the address and server maps so counts gathered on I/O
 * paths reach their accumulators.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.util.JavaVersion;
import com.dorratra.util.adt.ConcurrentHighPerformanceLRUHashMap;
import com.dorratra.util.adt.ConcurrentThreadLocalHashMap;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.ICappedMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;

import java.net.AgentSocketInputStream;
import java.net.AgentSocketOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class SocketFormatterCache extends ASocketCounter implements ITracer
{

	/**
	 * Registered in a static block ahead of the map fields below; null when no agent is available,
	 * and then nothing polls the caches.
	 */
	private static final IRegisteredBehavior kBehavior; static {
		kBehavior = initPoller();
	}

	/**
	 * All three maps come from the agent's map factory under a policy name and are null when the
	 * agent cannot be reached.
	 */
	public static final ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> kSocketMetricCache = getWeakCache("SocketMetricCache");
	/**
	 * The outer key is the remote host name from AddressHostNameHelper and the inner key the
	 * remote port; each inner map is a capped map made under the policy name
	 * "AddressMetricCacheL2".
	 */
	public static final ConcurrentHighPerformanceLRUHashMap<String, ConcurrentHighPerformanceLRUHashMap<Integer, SocketFormatMetricsCache>> kAddressMetricCache = getCappedCache("AddressMetricCache");
	/**
	 * Server connections on one local port share a single cache here.
	 */
	public static final ConcurrentThreadLocalHashMap<Integer, SocketFormatMetricsCache> kServerAddressMetricCache = getCache("ServerAddressMetricCache");

	/**
	 * Each of the three factory helpers returns null instead of throwing when AgentShim reports no
	 * agent, so callers receive a null map.
	 */
	private static final <K, V> ConcurrentThreadLocalHashMap<K, V> getCache(String policyName) 
	{
		try 
		{
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory(); 
			return mapFactory.getConcurrentHashMap(policyName);
		}
		catch (AgentNotAvailableException ignor) 
		{
			return null;
		}		
	}

	private static final <K, V> ConcurrentWeakThreadLocalHashMap<K, V> getWeakCache(String policyName) 
	{
		try 
		{
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory(); 
			return mapFactory.getConcurrentWeakHashMap(policyName);
		}
		catch (AgentNotAvailableException ignor) 
		{
			return null;
		}		
	}
	
	/**
	 * Also called from SocketFormatMetricsCache to build per-host inner maps.
	 */
	public static final <K, V> ConcurrentHighPerformanceLRUHashMap<K, V> getCappedCache(String policyName) 
	{
		try 
		{
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory(); 
			return mapFactory.getConcurrentCappedHashMap(policyName);
		}
		catch (AgentNotAvailableException ignor) 
		{
			return null;
		}		
	}

	/**
	 * Returns null when the agent is missing or null; otherwise the handle the heartbeat returns
	 * for the new ConcurrentMetricPoller.
	 */
	private static final IRegisteredBehavior initPoller() 
	{
		try 
		{
			IAgent agent = AgentShim.getAgent();
			if (agent == null) return null;
			return agent.IAgent_getCommonHeartbeat().addBehavior(new ConcurrentMetricPoller(agent), ConcurrentMetricPoller.kName, true, 7500L, false);
		}
		catch (AgentNotAvailableException ignore)
		{
			return null;
		}
	}

	private static final class ConcurrentMetricPoller implements ITimestampedRunnable
	{
		public static final String kName = "TracedSocketMetricPoller";
		private final IAgent fAgent;

		public ConcurrentMetricPoller(IAgent agent) 
		{
			fAgent = agent;
		}

		/**
		 * Polls client caches through the nested capped maps, then server caches, skipping a null
		 * inner map, cache or server collection. ThreadDeath is rethrown; any other throwable is
		 * reported through the agent and ends this run, so when the address pass fails the server
		 * caches wait for the next run. Errors raised while reporting are dropped.
		 */
		public void ITimestampedRunnable_execute(long nowInMillis) 
		{
			try 
			{
				kAddressMetricCache.iterateThrougEntries(new ICappedMap.IOperateOnEntry() {
					public void doOnEntry(final Map.Entry entry) 
					{
						ConcurrentHighPerformanceLRUHashMap<Integer,SocketFormatMetricsCache> hostMap = (ConcurrentHighPerformanceLRUHashMap<Integer,SocketFormatMetricsCache>) entry.getValue();
						if(hostMap != null){
							hostMap.iterateThrougEntries(new ICappedMap.IOperateOnEntry(){
								public void doOnEntry(final Map.Entry cacheEntry){
									SocketFormatMetricsCache cache = (SocketFormatMetricsCache) cacheEntry.getValue();
									if(cache != null)
										cache.pollConcurrentMetrics();
								}
							});
						}
						
					}				
				});
				
				Collection<SocketFormatMetricsCache> serverValues = kServerAddressMetricCache.values();
				if(serverValues==null) return;
				Iterator<SocketFormatMetricsCache> iterator = serverValues.iterator();

				while(iterator.hasNext()){
					SocketFormatMetricsCache cache = iterator.next();
					cache.pollConcurrentMetrics();
				}
			}
			catch(ThreadDeath td){
				throw td;
			}
			catch (Throwable ignore) 
			{
				try 
				{
					if (fAgent != null)
					{
						fAgent.IAgent_safeReportError("A problem occurred while reporting concurrent socket metrics", ignore);
					}
				}
				catch (ThreadDeath td){
					throw td;
				}
				catch (Throwable ignor) {}
			}
		}
	}

	public SocketFormatterCache(IAgent agent, AttributeListing parameters, ProbeIdentification probeID, Object sampleTracedObject)
	{
		super(agent, parameters, probeID, sampleTracedObject);
	}

	/* No need to do anything in the default case */
	protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(InvocationData invocationData)
	{
		return null;
	}

	/*
	 * Helper for subclasses: resolves the cached metric names for the socket, creating and caching them when needed.
	 */
	protected final void allocateTracerAndCache(InvocationData invocationData, Object invocationObject, Socket socket)
	{
		// Sockets that SocketMap rejects are marked not required and skipped. Lookup order is the
		// weak socket map, then the host-and-port or local-port map, and only then quickFormat; a
		// hit in the second step is also put into the weak map so later calls for this socket stop
		// at the first step.
		if (SocketMap.isRequired(socket, getAgent()))
		{
			invocationData.setSocketRequired(true);

			SocketFormatMetricsCache partialFormattedName = kSocketMetricCache.getWeak(socket); // fast look-up
			if (partialFormattedName != null)
			{
				invocationData.setPartialSocketFormattedName(partialFormattedName);
				invocationData.setHasSocketResource(partialFormattedName.getResourceName() != null);
				doPostFlight(socket, partialFormattedName);
			}
			else // ok, this socket is new, try as best as possible, still, to do the less work
			{
				// Client connections need the remote address for the host key;
				// Socket.getRemoteSocketAddress gives null for an unconnected socket, which is
				// then marked not required.
				boolean isClientConnection = SocketMap.isClientConnection(socket);
				String hostName = null;
				int port = 0;		
				ConcurrentHighPerformanceLRUHashMap<Integer,SocketFormatMetricsCache> map = null;
				
				if(isClientConnection) // next best look-up is by address-port combination
				{
					InetSocketAddress address = (InetSocketAddress) socket.getRemoteSocketAddress();
					if (address == null)
					{
						invocationData.setSocketRequired(false);
						invocationData.setHasSocketResource(false);
						return; // no point in further processing, if the remote address is `null`.
					}

					hostName = AddressHostNameHelper.getHostName(address);
					map = kAddressMetricCache.get(hostName);
					if(map!=null) {
						port = address.getPort();
						partialFormattedName = map.get(port);
					}
				}
				else								// next best look-up is by local port
				{
					port = socket.getLocalPort();
					partialFormattedName = kServerAddressMetricCache.get(port);
				}
				
				if (partialFormattedName != null)
				{
					invocationData.setPartialSocketFormattedName(partialFormattedName);
					invocationData.setHasSocketResource(partialFormattedName.getResourceName() != null);
					
					kSocketMetricCache.putWeak(socket, partialFormattedName); // also add socket as key for fast look-up
					doPostFlight(socket, partialFormattedName);
				}
				else // something was not found, so need to cache, see if cache will work or fail `fast`
				{
					// A null name means the socket is bypassed for the rest of the call; otherwise
					// the new cache is taken from invocationData rather than from the returned
					// name.
					String formattedName = quickFormat(invocationData, getMetricPosition());
					if (formattedName == null) // something was not found to format right, so bypass this Socket
					{
						invocationData.setSocketRequired(false); // by-pass the remaining of the processing at runtime
						invocationData.setHasSocketResource(false);
					}
					else // "optimistically" add the `Socket` partially formatted in cache for future reference
					{
						String resourceName = SocketMap.getResourceName(socket);
						invocationData.setHasSocketResource(resourceName != null);
						partialFormattedName = (SocketFormatMetricsCache)invocationData.getPartialSocketFormattedName(); // grab the updated "cache"
						if (partialFormattedName != null) 
						{
							partialFormattedName.setResourceName(resourceName);
							partialFormattedName.setClientConnection(isClientConnection);
							kSocketMetricCache.putWeak(socket , partialFormattedName); // ... add socket as key for fast look-up
							if(isClientConnection){
								// Same race handling as in loopMetricPoller: if another thread
								// stored a per-host map first, putIfAbsent returns it and the
								// cache is put there as well.
								if(map==null){
									map = SocketFormatterCache.getCappedCache("AddressMetricCacheL2");
									map.put(port, partialFormattedName);
									ConcurrentHighPerformanceLRUHashMap<Integer,SocketFormatMetricsCache> mapInMap = kAddressMetricCache.putIfAbsent(hostName, map);
									if(mapInMap != null){
										mapInMap.put(port,partialFormattedName);
									}
								}else{
									map.put(port,partialFormattedName);
								}								
							}else{
								kServerAddressMetricCache.put(port, partialFormattedName); // ... add local port as key for look-up
							}
							
							// Hits in any of the maps skip completeMetricsAndAccumulators; it runs
							// only on this path, after a new cache has been registered.
							doPostFlight(socket, partialFormattedName);
							completeMetricsAndAccumulators(partialFormattedName);
						}
					}
				}
			}
		}
		else
		{
			invocationData.setSocketRequired(false); // unactionable
		}
	}

	/**
	 * Empty by default; subclasses can fill in the names and accumulators of a cache that
	 * allocateTracerAndCache has just built and registered.
	 */
	protected void completeMetricsAndAccumulators(SocketFormatMetricsCache sampled)
	{
	}

	/**
	 *  Hands the cache to the agent socket streams when running on a Java version before 9.
	 */
	private void doPostFlight(Socket socket, SocketFormatMetricsCache partialFormattedName)
	{
		if (JavaVersion.CURRENT.satisfies("<9")){
			AgentSocketOutputStream.postFlight(socket, partialFormattedName);
			AgentSocketInputStream.postFlight(socket, partialFormattedName);
		}
	}

	public final void ITracer_startTrace(int fluffConstant, InvocationData invocationData) { /* intentionally does nothing */ }

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	/**
	 * Always false, so these tracers report that they are never shut off.
	 */
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public final void ITracerFactory_releaseTracer(int fluffConstant, ITracer tracer)
	{
		/* intentionally does nothing */
	}
}
