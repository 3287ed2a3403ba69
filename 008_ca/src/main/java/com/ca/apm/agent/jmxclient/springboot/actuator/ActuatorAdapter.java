/*
 * Turns values read from a Spring Boot actuator endpoint into metrics. A Map payload becomes one
 * fluctuating counter per key. A list payload is read as per-thread records: each record's
 * threadName picks a metric folder, and its other entries become metrics in that folder. Listeners
 * are created the first time a name is seen, cached, and closed together by close.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.api.JmxMetricInfo;
import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActuatorAdapter<R,T>
    implements MetricValueListener<R>
{
    
    private Map<String, MetricValueListener<T>> metricListeners;
    private final String rootMetricName;
    /**
     * Names of the threads to report. An empty list means every thread is reported.
     */
    private List<String> springbootThreads;

    public ActuatorAdapter(String rootMetricName, JmxMetricInfo jmxMetricInfo)
    {
        this.rootMetricName = rootMetricName;
        this.metricListeners = new HashMap<String, MetricValueListener<T>>(); 
        springbootThreads = jmxMetricInfo.getConfigThreads();        
    }
    
    @Override
    public void update(R value)
    {
        MetricValueListener<T> delagate;
        if (value instanceof Map) {
            for (Object key: ((Map)value).keySet()) {
                delagate = metricListeners.get(key);
                Object val = ((Map)value).get(key);
                if (delagate == null)
                {
                    // Example: root "Actuator" and key "heap" give "Actuator:heap".
                    String metricName = rootMetricName + ":" + key;
                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY
                        .createMetricListener(metricName);
                    metricListeners.put((String) key, delagate);
                }
                delagate.update((T)val);
            }
        }else if (value instanceof ArrayList) {
            for (Object o: (ArrayList)value) {
                if (o instanceof Map) {
                    // These are set only when the threadName entry is reached. Entries iterated
                    // before it in the record therefore see empty names.
                    String threadName="";
                    String prettyName="";
                    for (Object name:((Map)o).keySet()) {
                        if (((String)name).equalsIgnoreCase("threadName")) {
                            threadName = (String) ((Map)o).get(name);

                            // '#', '|' and ':' are replaced with '_' because '|' and ':' separate
                            // the path from the metric name. For example, "exec#1" becomes
                            // "exec_1".
                            prettyName = threadName.replace('#', '_');
                            prettyName = prettyName.replace('|', '_');
                            prettyName = prettyName.replace(':', '_');
                          
                        } else {
                            // The filter checks the raw thread name, not the cleaned one.
                            if(!springbootThreads.isEmpty() && ! springbootThreads.contains(threadName))
                            	continue;
                            Object keyVal = (Object)((Map)o).get(name);
                            // Entries seen with no thread name are filed under UnknownThread.
                            if(prettyName.equals(""))
                                prettyName="UnknownThread";
                            // The cache key joins the cleaned thread name and the entry name with
                            // no separator, for example "exec_1blockedCount".
                            delagate = metricListeners.get(prettyName+name);
                            if (delagate == null)
                            {
                                String metricName = rootMetricName + "|" + prettyName + ":" + name;
                                // Strings get a string metric and Longs a fluctuating counter.
                                // Values of any other type get no listener and are not reported.
                                if (keyVal instanceof String) {
                                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.STRING_FACTORY
                                        .createMetricListener(metricName);
                                    keyVal = ((String)keyVal).replace('#', '_');
                                } else if (keyVal instanceof Long){
                                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY
                                        .createMetricListener(metricName);
                                }
                                metricListeners.put(prettyName+name, delagate);
                            }
                            if (delagate!=null){
                                delagate.update((T)keyVal);
                            }
                        }
                    }
                }
            }
            
        }
        
    }

    @Override
    public boolean validate(Object value)
    {
        // Accepts exactly the two payload shapes that update handles.
        return (value instanceof Map || value instanceof ArrayList); 
    }

    @Override
    public void close()
    {
        for (MetricValueListener<T> delagate : metricListeners.values())
        {
            delagate.close();
        }
        
    }
    
}
