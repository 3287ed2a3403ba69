package com.dorratra.introscope.agent.jmx;

/**
 * An interface that can be used to intercept registration events and convert 
 * the raw retrieved values to a more readable format.  
 *
 */
public interface MBeanInterpreter {
    
    /**
     * Holder for one group. keys[i] labels values[i], so the two arrays must line up by index.
     * Implementations may leave metricPath and keys null when keys were not requested.
     */
    public static class MetricGroupDefinition {
        
        public String[] metricPath;
        public String[] keys;
        public Object[] values;
    }
    
    /**
     * Indicates that this interpreter will be called for all MBeans with the 
     * given base type.  For instance, a controlled MBean (CMBean) might always 
     * extend <code>MBeanRegistration</code>.  This class shall be registered to be called for 
     * all MBeans that extend/implement 'javax.management.MBeanRegistration'.
     * @param type The base type.
     * @return true if call should be called when MBeans of this type are registered.
     */
    public boolean isQualified(String type);
    
    /**
     * Returns true if this interpretter is available for use.  This value is used to
     * determine if this interpretter should be added into the list for a particular
     * type.
     * @return true if this interpreter is available
     */
    public boolean isAvailable();
    
    /**
     * This method is called each time a new MBean value is retrieved.
     * 
     * @param parentValue The raw value of the parent MBean
     * @param includeKeys True if the keys should be returned as well
     * @return An array of all KV pairs to be added to the system, or null if processing should stop
     */
    public MetricGroupDefinition[] retrieveValues(Object parentValue, boolean includeKeys);    
}
