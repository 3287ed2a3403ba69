/*
 * Fans one raw value out into several metrics. The transformer turns each update into a map from
 * typed keys to values, and each key gets its own listener. That listener is created the first
 * time the key is seen and reused after that. Keys have the form type:group:name, and the type
 * picks which factory in ListenerFactoriesRepo builds the listener. Listeners live until close,
 * which closes each cached one.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.HashMap;
import java.util.Map;

public class MultiValueAdaptor<R,T>
    implements MetricValueListener<R>
{
    
    private final MetricValueTransformer<R,T> transformer;
    /**
     * Cache of listeners by full transformer key. A key whose type matches no branch is never
     * stored, so it is looked up again on every update.
     */
    private Map<String, MetricValueListener<T>> metricListeners;
    private final String rootMetricName;
    
    public MultiValueAdaptor(MetricValueTransformer<R, T> transformer, String rootMetricName)
    {
        this.transformer = transformer;
        this.rootMetricName = rootMetricName;
        this.metricListeners = new HashMap<String, MetricValueListener<T>>(); 
    }
    
    @Override
    public void update(R value)
    {
        Map<String, String> info = new HashMap<String, String>();
        // The transformer must return a HashMap, because the result is cast to one.
        Map<String, T> valueArray = (HashMap<String, T>) transformer.transform(value, info);
        
        for (String key : valueArray.keySet())
        {
            MetricValueListener<T> delagate = metricListeners.get(key);
            if (delagate == null)
            {
                String[] parts = key.split(":");
                // parts[0] is upper-cased so that "counter" and "COUNTER" both name
                // MetricType.COUNTER.
                MetricType metricType = MetricType.valueOf(parts[0].toUpperCase());
                if (metricType == null)continue;
                
                // Example: root "JMX|Pool" and key "counter:Conn:Active" give
                // "JMX|Pool|Conn:Active", which the fluctuating counter factory builds.
                String metricName = rootMetricName + "|" + parts[1] + ":" + parts[2];
                MetricValueListener<?> listener = null;
                if (MetricType.COUNTER == metricType)
                {
                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY
                        .createMetricListener(metricName);
                }
                else if (MetricType.INTERVAL_COUNTER == metricType)
                {
                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY
                        .createMetricListener(metricName);
                }
                else if (MetricType.RATE == metricType)
                {
                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.RATE_FACTORY
                        .createMetricListener(metricName);
                }
                else if ((MetricType.STRING == metricType) || (MetricType.STRING_EVENT == metricType))
                {
                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.STRING_FACTORY
                        .createMetricListener(metricName);
                }
                
                // A type with no branch above leaves the delegate null, and its value is dropped
                // for this update.
                if (delagate == null) continue;
                
                metricListeners.put(key, delagate);
            }

            delagate.update(valueArray.get(key));
        }
    }
    
    
    @Override
    public boolean validate(Object value)
    {
        return transformer.validate(value);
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
