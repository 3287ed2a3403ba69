/*
 * Replaces the "{drivername}" placeholder in metric names with the JDBC driver name of the traced
 * object. The name is found by reflectively calling getConnection on a Statement and reading the
 * connection's metadata. Results are cached per runtime class name in a static table, and the slow
 * lookup runs under one shared lock with a second check inside it. A per-thread flag turns nested
 * calls made during that lookup into an immediate "Unknown Driver" answer.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.Hashtable;

public final class DriverNameFormatter implements ICachedNameFormatter {
    public static final String kDriverNamePlaceHolder = "{drivername}";
    
    private static final String kGetConnectionMethodName = "getConnection";

    private static class DriverNameFormatterLock {    	
    }
    private final static DriverNameFormatterLock sLock = new DriverNameFormatterLock();
    
    private static DriverNameFormatterLock getDriverNameFormatterLock() {
        return sLock;
    }
    
    /**
     * Maps a runtime class name to the driver name chosen for it. A failed lookup is stored too,
     * as the class name itself, so that class is not queried again.
     */
    private static final Hashtable sDriverLookup = new Hashtable();

    /**
     * One-element array per thread, set to 1 while getDriverName is working on that thread and
     * reset to 0 in its finally block.
     */
    private static ThreadLocal reentrancyMonitor = new ThreadLocal() {
        protected Object initialValue() {
            return new int[] { 0 };
        }
    };
        
    private static String getDriverName(IAgent agent, Object sampleTracedObject) {
        String driverName = "Unknown Driver";
        int[] reentrancyAccess = (int[]) reentrancyMonitor.get();

        try {
            // A nested call on the same thread, for example from an instrumented getConnection or
            // getMetaData, gets "Unknown Driver" at once and never touches the cache.
            if (reentrancyAccess[0] != 0) {
                return driverName;
            }

            reentrancyAccess[0] = 1;
        
            // A null object returns "Unknown Driver" and is not cached.
            if (sampleTracedObject == null) {
            	agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] Driver name requested for null object");               
            	return driverName;
            }

	        Class runtimeClass = sampleTracedObject.getClass();
	        String runtimeClassName = runtimeClass.getName();
	        // Fallback result: the class name stays in place if no usable driver name is found
	        // below.
	        driverName = runtimeClassName;
	        
	        // First see if we've already looked up the driver name for this class
	        Object obj = sDriverLookup.get(runtimeClassName);
	        if (obj != null) {
	        	driverName = (String) obj;
	        } else {
		        // A second check under the lock keeps two threads that both missed the cache from
		        // querying the same class twice.
		        synchronized (getDriverNameFormatterLock()) {
		            // After getting the lock, check again to see if someone else looked it up
		            obj = sDriverLookup.get(runtimeClassName);
		            if (obj == null) {
		                try {
		                	// Only Statement objects are queried for their connection
		                	if (sampleTracedObject instanceof Statement) {
		                		boolean isStatement = true;
		                		
	                			// Only public methods are found here, and Class.getMethod throws
	                			// NoSuchMethodException instead of returning null, which the
	                			// Throwable handler below logs.
	                			Method getConnectionMethod = runtimeClass.getMethod(kGetConnectionMethodName);
	                			if (getConnectionMethod != null) {
	                				int modifiers = getConnectionMethod.getModifiers();
	                				// An abstract getConnection cannot be invoked, so the
	                				// class-name fallback is kept.
	                				if (Modifier.isAbstract(modifiers)) {
	                					isStatement = false;
	                					
	                                	agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" 
	                	        				+ runtimeClassName + "] " + kGetConnectionMethodName + " method is abstract");
	                				}
				                } else {
				                    isStatement = false;
				                	agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + runtimeClassName + "] Object does not have a " + kGetConnectionMethodName + " method");
				                }

			                	if (isStatement) {
		                			// Use the connection to get the DB Metadata
					                Connection connection = (Connection) getConnectionMethod.invoke(sampleTracedObject, new Object[0]);
					                if (connection != null) {
						                DatabaseMetaData metaData = connection.getMetaData();
						                if (metaData != null) {
						                    String tempDriverName = metaData.getDriverName();
						                    // A null or empty driver name from the metadata leaves
						                    // the class-name fallback in place.
						                    if (tempDriverName != null && !tempDriverName.equalsIgnoreCase("")) {
						                    	driverName = tempDriverName;
						                    }
						                } else {
						                	agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" 
			                    				+ runtimeClassName + "] Connection returned null metadata");	
						                }
					                } else {	
					                	agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" 
				                				+ runtimeClassName + "] " + kGetConnectionMethodName + " method returned a null connection");	
					                }
		                		}
		                	} else {
		        				agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + runtimeClassName + 
		        						"] Object is not a Statement");
		                	}
		                } catch (ThreadDeath td) {
		                    throw td;
		                } catch (Throwable t) {
		                	agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + runtimeClassName + "] Caught an exception", t);
		                }
		            } else {
		                driverName = (String) obj;
		            }
		        }
            }

	        agent.IAgent_getModuleFeedback().debug("[DriverNameFormatter] [" + runtimeClassName + "] Setting driver name to '" + driverName + "'");
	        // Runs after both the cached path and the lookup path, so a cached value is simply
	        // written again unchanged.
	        sDriverLookup.put(runtimeClassName, driverName);
	    } finally {
	        reentrancyAccess[0] = 0;
	    }

        return driverName;
    }

    private final IAgent fAgent;
    
    public DriverNameFormatter(IAgent agent) {
        fAgent = agent;
    }

    public final String INameFormatter_format(final String metricName, final InvocationData invocationData) {
        // Uses the invocation's target object as the sample for the driver lookup.
        return ICachedNameFormatter_format(metricName, invocationData.getProbeInformation().getProbeIdentification(), invocationData.getInvocationObject());
    }
    
    public final String ICachedNameFormatter_format(final String metricName, final ProbeIdentification probeIdentification,
            									    final Object sampleTracedObject) {
    	String returnMetricName = metricName;
        // The lookup runs only when the placeholder is present. For example, "JDBC|{drivername}"
        // with a cached name "X" gives "JDBC|X" through StringUtils.replace.
        if (returnMetricName.indexOf(kDriverNamePlaceHolder, 0) >= 0) {
            String driverName = getDriverName(fAgent, sampleTracedObject);
            returnMetricName = StringUtils.replace(returnMetricName, kDriverNamePlaceHolder, driverName);
        }    
        return returnMetricName;
    }

    /*
     * Debug methods.
     */
    static void debug_addDriverLookup(String runtimeClassName, String driverName) {
    	// Lets the cache be seeded directly, so formatting can be exercised without a live
    	// Statement.
    	sDriverLookup.put(runtimeClassName, driverName);
    }
    
    static void debug_clearDriverLookup() {
    	sDriverLookup.clear();
    }
}
