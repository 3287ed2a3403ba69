/*
 * Transformer that adds a fixed integer to a numeric reading and always returns a Long.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

public class ValueAdder<T extends Number>
    implements MetricValueTransformer<T,Number>
{
    private int addition;
    
    public ValueAdder(int value)
    {
        this.addition = value;
    }

    @Override
    public Number transform(T value, Map info)
    {
        // The value is cut to a long before the addition: a Double 2.9 with addition 5 gives 7.
        return Long.valueOf(value.longValue() + addition);
    }

    @Override
    public boolean validate(Object value)
    {
        return value instanceof Number;
    }

    /**
     * Equal adders share the same addition, so the addition can serve directly as the hash.
     */
    @Override
    public int hashCode()
    {
        return this.addition;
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
        ValueAdder<?> other = (ValueAdder<?>) obj;
        return (this.addition == other.addition);
    }

}
