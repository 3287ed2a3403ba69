/*
 * Collects the factories that turn a metric name into a MetricValueListener, plus the adaptor
 * factory that puts a value transformer in front of another listener. The listener factories kept
 * as shared constants hold only their accepted class. IntegerPercentageMetricFactory needs an
 * executor and a polling interval, so callers construct it themselves. A caller can first ask
 * isSupportedType whether a factory accepts the value's class, then call createMetricListener with
 * the metric name to get a new listener.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.api.TaskExecutor;

public class ListenerFactoriesRepo {
    /**
     * Each counter factory is bound to Number, so it accepts Integer, Long, Double and any other
     * Number subclass.
     */
    public static final MetricValueListenerFactory<Number> PER_INTERVAL_COUNTER_FACTORY = new PerIntervalCounterMetricFactory<>(
        Number.class);
    public static final MetricValueListenerFactory<Number> FLUCTUATING_COUNTER_FACTORY = new FluctuatingCounterMetricFactory<>(
        Number.class);
    public static final MetricValueListenerFactory<Number> FLUCTUATING_INTEGER_COUNTER_FACTORY = new FluctuatingIntegerCounterMetricFactory<>(
        Number.class);
    public static final MetricValueListenerFactory<Number> RATE_FACTORY = new RateMetricFactory<>(Number.class);
    public static final MetricValueListenerFactory<String> STRING_FACTORY = new StringMetricFactory<>(String.class);
    public static final MetricValueListenerFactory<Boolean> BOOLEAN_FACTORY = new BooleanMetricFactory<>(Boolean.class);

    /**
     * The three adaptor constants are instances of the same stateless class and differ only in
     * their generic types, which fix what the transformer must produce for the wrapped listener.
     */
    public static final AdaptorFactory<Number, Number> NUMERIC_OP_ADAPTOR_FACTORY = new AdaptorFactory<>();
    public static final AdaptorFactory<?, Number> GENERIC_NUMERIC_ADAPTOR_FACTORY = new AdaptorFactory<>();
    public static final AdaptorFactory<?, String> GENERIC_STRING_ADAPTOR_FACTORY = new AdaptorFactory<>();

    public interface MetricValueListenerFactory<T> {

        /**
         * Each shown implementation builds a new listener on every call and keeps no reference to
         * it.
         */
        MetricValueListener<T> createMetricListener(String name);

        boolean isSupportedType(Class<?> valType);
    }

    abstract static class BaseMetricFactory<T> implements MetricValueListenerFactory<T> {

        private Class<T> cls;

        public BaseMetricFactory(Class<T> cls) {
            this.cls = cls;
        }

        @Override
        public boolean isSupportedType(Class<?> valType) {
            // isAssignableFrom accepts the class itself and its subclasses: a Number factory
            // accepts Integer.class, while the Boolean factory rejects the primitive boolean.class
            // because no boxing applies here.
            return cls.isAssignableFrom(valType);
        }
    }

    public static abstract class BaseCounterMetricFactory<T extends Number> extends BaseMetricFactory<T> {
        public BaseCounterMetricFactory(Class<T> cls) {
            super(cls);
        }
    }

    public static class IntegerPercentageMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

        private TaskExecutor executor;
        private long pollingIntervaInMs;

        public IntegerPercentageMetricFactory(Class<T> cls, TaskExecutor executor, long pollingIntervaInMs) {
            super(cls);

            this.executor = executor;
            this.pollingIntervaInMs = pollingIntervaInMs;
        }

        @Override
        public MetricValueListener<T> createMetricListener(String name) {
            // Every listener from this factory shares the same executor for its delayed data
            // points and the same interval that sets how many points it records.
            return new IntegerPercentageMetric<T>(name, this.executor, this.pollingIntervaInMs);
        }
    }

    static class PerIntervalCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

        PerIntervalCounterMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String name) {
            return new IntervalCounterMetric<T>(name);
        }
    }

    static class FluctuatingCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

        FluctuatingCounterMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String name) {
            return new FluctuatingCounterMetric<T>(name);
        }
    }

    static class FluctuatingIntegerCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

        FluctuatingIntegerCounterMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String name) {
            return new IntegerFluctuatingCounterMetric<T>(name);
        }
    }

    static class RateMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {
        RateMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String name) {
            return new RateMetric<T>(name);
        }
    }

    /**
     * Since String is final, isSupportedType here is true only for String.class.
     */
    static class StringMetricFactory<R> extends BaseMetricFactory<String> {

        public StringMetricFactory(Class<String> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<String> createMetricListener(String name) {
            return new StringMetric(name);
        }
    }

    /**
     * Since Boolean is final, isSupportedType here is true only for Boolean.class.
     */
    static class BooleanMetricFactory<R> extends BaseMetricFactory<Boolean> {

        public BooleanMetricFactory(Class<Boolean> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<Boolean> createMetricListener(String name) {
            return new BooleanMetric(name);
        }
    }

    public static class AdaptorFactory<T, R> {
        public MetricValueListener<T> createMetricListener(MetricValueTransformer<T, R> transformer,
                                                           MetricValueListener<R> listener) {
            // Wraps the pair in a new ValueAdaptor that is typed to take T values and to pass R
            // values on to the given listener.
            return new ValueAdaptor<T, R>(transformer, listener);
        }
    }
}
