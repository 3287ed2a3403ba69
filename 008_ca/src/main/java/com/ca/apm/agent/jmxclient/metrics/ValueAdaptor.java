/*
 * Wraps one listener behind a transformer, so raw values are converted before the listener sees
 * them. Validation goes to the transformer, and close goes to the listener.
 */
package com.ca.apm.agent.jmxclient.metrics;

public class ValueAdaptor<R,T>
    implements MetricValueListener<R>
{
    
    private final MetricValueListener<T> delagate;
    private final MetricValueTransformer<R,T> transformer;
    
    public ValueAdaptor(MetricValueTransformer<R, T> transformer, MetricValueListener<T> metricValueListener)
    {
        this.transformer = transformer;
        this.delagate = metricValueListener;
    }
    
    @Override
    public void update(R value)
    {
        // Passes a null info map. ValueAdder and ValueMultiplier ignore that argument.
        delagate.update(transformer.transform(value, null));
    }
    
    @Override
    public boolean validate(Object value)
    {
        return transformer.validate(value);
    }
    
    @Override
    public void close()
    {
        delagate.close();
    }

    /**
     * Combines the same two parts that equals compares, so adaptors built from equal listeners and
     * transformers get equal hashes.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        return prime * delagate.hashCode() + transformer.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ValueAdaptor<?,?> other = (ValueAdaptor<?,?>) obj;
        return (delagate.equals(other.delagate) && (transformer.equals(other.transformer)));
    }
    
}
