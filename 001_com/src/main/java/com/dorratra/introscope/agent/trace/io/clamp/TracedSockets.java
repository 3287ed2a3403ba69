package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.Iterator;

/**
 * Class holds a list of sockets that are traced.
 * Once the number of traced sockets crosses the clamp level, no further sockets are added.
 */
public class TracedSockets {

	private static final String kDelimiter = ":";
    private static final String kClampLevelPropertyKey = "com.dorratra.introscope.agent.sockets.clamp.level";
    private static final String kSocketClampMessage = "Socket clamping applied. Sockets crossed clamp level :";
    private static final int kDefaultClampLevelValue = 100;

    /**
     * Must be initialized before sClampLevel, because getSocketClampLevel may call slog.warn while
     * the static fields are initialized in order.
     */
    private static IModuleFeedbackChannel slog = getModuleFeedbackChannel();
    /**
     * Read once at class load, so later property changes have no effect.
     */
    private static int sClampLevel = getSocketClampLevel();
	// Thread local map is used.
    private static ConcurrentThreadLocalHashMap sTracedSockets = getCache ("TracedSockets");
    /**
     * Ensures the clamp warning is logged once, on the first rejected add, rather than on every
     * rejection.
     */
    private static volatile boolean sClampMsgLogged  = false;

    private static final String kServerSocketAddress = "0.0.0.0";

    private static int getSocketClampLevel() {
        int value = 0;
        try {
            IAgent agent = AgentShim.getAgent();
            value= agent.IAgent_getIndexedProperties().getIntProperty(
            		kClampLevelPropertyKey, 
                    kDefaultClampLevelValue);
            // Zero is accepted. A negative value falls through to the warning and the default of
            // 100, and so does a missing property.
            if (value >= 0) return value;

            slog.warn("Invalid value was set for property " +  kClampLevelPropertyKey + ", agent will use the default value of " + kDefaultClampLevelValue);
        } 
        catch (AgentNotAvailableException e) {
            // Use default value.
        }
       
        return kDefaultClampLevelValue;
    }
    
	private static final ConcurrentThreadLocalHashMap getCache(String name) {
		try {
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory();
			return mapFactory.getConcurrentHashMap (name);	
		} catch (AgentNotAvailableException e) {
			return null;
		}

	}
  
    private static IModuleFeedbackChannel getModuleFeedbackChannel() {
    	try {
        	IAgent agent = AgentShim.getAgent();
			return agent.IAgent_getModuleFeedback();
		} catch (AgentNotAvailableException e) {
		}
    	return new SimpleModuleFeedbackChannel("Socket Clamp");
	}

    /**
     * Adds the <code>SocketAddress</code> to the list, if it doesn't exist already
     * @param endPoint
     */
	public static boolean add(final InetSocketAddress endPoint) {
		if (endPoint == null) return false;
		
    	// Keys use the numeric host address, so a host name and its IP form give the same key.
    	return add (endPoint.getAddress().getHostAddress(), endPoint.getPort());
	}
		
    /**
     * Adds <code>kServerSocketAddress:port</code> to the list, if it doesnt exist already
     * @param port the server socket port
     */
    public static boolean add(int port) {
    	// Server sockets are keyed by the wildcard address, so each listening port counts once
    	// whatever interface it binds.
    	return add (kServerSocketAddress, port);
    }
    /**
     * Adds <code>host:port</code> to the list, if it doesnt exit already
     */
    public static boolean  add(final String host, final int port) {
    	if (host == null) return false;
    	
    	String key = generateKey(host, port);
    	
    	// The size is checked before inserting, and the test is strictly greater than. With a
    	// level of 100, adds succeed while the map holds 0 to 100 keys, so up to 101 keys can be
    	// stored. With a level of 0, exactly one key fits.
    	int count = sTracedSockets.size();
    	if (count > sClampLevel) {
    		if (sClampMsgLogged == false) {
    			//TODO: make msg internationalized.
    			slog.warn (kSocketClampMessage + count);
    			sClampMsgLogged = true;
                if (slog.isTraceEnabled()) {
                	slog.trace("Traced Sockets: " + getTracedSockets());
                }
    		}
    		return false;
    	} else {
    		// A key that is already present leaves the map unchanged and still reports true, so
    		// repeated adds of a traced endpoint succeed until the clamp is reached.
    		sTracedSockets.putIfAbsent (key, true);
    	}
	    return true;
	}

    private static String getTracedSockets() {
        StringBuilder buffer = new StringBuilder ();
    	// Builds the key list only for the trace log. Each key is followed by " , ", including the
    	// last.
    	for (Iterator I = ((AbstractMap) sTracedSockets).keySet().iterator();I.hasNext();) {
    		buffer.append ( I.next() );
    		buffer.append (" , ");
    	}
    	return buffer.toString();
	}

	public static void clearTracedSocketList() {
	}

	/**
	 * If this is server socket, check if <code>"0.0.0.0:port"</code> exists in listener list  or not
	 * @param port
	 */
	public static boolean isTraced(int port) {
		// Must use the same wildcard address as add(int), or lookups for server sockets would
		// never match.
		return isTraced (kServerSocketAddress, port);
	}

	/**
	 * check whether the endpoint address is already traced or not.
	 * 
	 * @param address
	 */
	public static boolean isTraced(final InetSocketAddress address){
		if (address == null) return false;
		InetAddress addr = address.getAddress();
		return isTraced (addr, address.getPort());
	}
	
	public static boolean isTraced(final InetAddress addr, int port) {
		if (addr == null) return false;
		
		return isTraced(addr.getHostAddress(), port);
	}
	
	public static boolean isTraced(Socket socket) {
		if (socket == null) return false;
		InetAddress addr = socket.getInetAddress();
		return isTraced (addr, socket.getPort());
	}

	public static boolean isTraced(final String address, final int port) {
		String key = generateKey(address, port);
		return 	sTracedSockets.containsKey(key);
	}
    
    protected static String generateKey(final String address, final int port) {
        return (port + kDelimiter + address.trim());
    }
}
