/*
 * Transformer that scales a numeric reading by a fixed factor and truncates the product to a Long.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * Multiplies the value by a factor and returns the result as Long
 *
 */
public class ValueMultiplier<T extends Number>
    implements MetricValueTransformer<T,Number>
{

    private final Double factor;
    
    public ValueMultiplier(double value)
    {
        factor = Double.valueOf(value);
    }


    @Override
    public Number transform(T value, Map info)
    {
        // A Double keeps its fraction until after the multiplication, while other types are cut to
        // long first. A Double 2.5 times 2.0 gives 5, but a Float 2.5 becomes 2, and 2 times 2.0
        // gives 4.
        if (value instanceof Double) {
            return Long.valueOf((long) (value.doubleValue() * factor));
        } else {
            return Long.valueOf((long) (value.longValue() * factor));
        }
    }


    @Override
    public boolean validate(Object value)
    {
        return value instanceof Number;
    }

    @Override
    public int hashCode()
    {
        return factor.hashCode();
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
        ValueMultiplier<?> other = (ValueMultiplier<?>) obj;
        // Double.equals compares bit patterns, so two NaN factors match each other, while 0.0 and
        // -0.0 do not.
        return (factor.equals(other.factor));
    }

    
}
