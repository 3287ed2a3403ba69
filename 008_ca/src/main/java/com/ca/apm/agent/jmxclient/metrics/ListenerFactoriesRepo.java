package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.api.TaskExecutor;

/**
 * Holds shared factory instances. Each createMetricListener call builds a new listener, so one
 * factory serves any number of metrics.
 */
public class ListenerFactoriesRepo {

    //Base class which knows how to verify if an object is a subclass of T
    abstract static class BaseMetricFactory<T> implements MetricValueListenerFactory<T> {
        //The class used for type checking
        private Class<T> cls;

        public BaseMetricFactory(Class<T> cls) {
            super();
            this.cls = cls;
        }

        @Override
        public boolean isSupportedType(Class<?> type) {
            // Accepts cls or any subtype. The Number factories accept Integer or Long but not
            // int.class, because primitive classes are not assignable to Number. The String and
            // Boolean factories accept only their exact class.
            return cls.isAssignableFrom(type);
        }
    }

    //The public interface everyone sees and uses to create metric listeners.
    public interface MetricValueListenerFactory<T> {
        MetricValueListener<T> createMetricListener(String metricName);

        boolean isSupportedType(Class<?> type);
    }

    //This base class essentially allows for type checking of the Number class on Counter variations.
    public abstract static class BaseCounterMetricFactory<T extends Number> extends BaseMetricFactory<T> {
        public BaseCounterMetricFactory(Class<T> cls) {
            super(cls);
        }
    }

    //This factory produces a IntervalCounterMetric
    static class PerIntervalCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {
        PerIntervalCounterMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String metricName) {
            return new IntervalCounterMetric<T>(metricName);
        }
    }

    //This factory produces a FluctuatingCounterMetric
    static class FluctuatingCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {
        FluctuatingCounterMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String metricName) {
            return new FluctuatingCounterMetric<T>(metricName);
        }
    }

    //This factory produces a IntegerFluctuatingCounterMetric
    static class FluctuatingIntegerCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {
        FluctuatingIntegerCounterMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String metricName) {
            return new IntegerFluctuatingCounterMetric<T>(metricName);
        }
    }

    //This factory produces a IntegerPercentageMetric
    public static class IntegerPercentageMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {
        /**
         * This factory needs an executor and polling interval, so it has no shared constant here
         * and must be built per use.
         */
        private TaskExecutor executor;
        private long pollingIntervaInMs;

        public IntegerPercentageMetricFactory(Class<T> cls, TaskExecutor executor, long pollingIntervaInMs) {
            super(cls);
            this.executor = executor;
            this.pollingIntervaInMs = pollingIntervaInMs;
        }

        @Override
        public MetricValueListener<T> createMetricListener(String metricName) {
            return new IntegerPercentageMetric<T>(metricName, executor, pollingIntervaInMs);
        }
    }

    //This factory produces a RateMetric
    static class RateMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

        RateMetricFactory(Class<T> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<T> createMetricListener(String metricName) {
            return new RateMetric<T>(metricName);
        }
    }

    //Creates listeners that transform values before passing them to another listener
    public static class AdaptorFactory<T, R> {
        /**
         * No type check is offered here; the caller pairs the transformer's output type with the
         * listener it feeds.
         */
        public MetricValueListener<T> createMetricListener(
                MetricValueTransformer<T, R> transformer,
                MetricValueListener<R> listener) {
            return new ValueAdaptor<T, R>(transformer, listener);
        }
    }

    //This factory produces string based metrics
    static class StringMetricFactory<R> extends BaseMetricFactory<String> {
        /**
         * cls must be String.class, which is the only type this factory reports as supported.
         */
        public StringMetricFactory(Class<String> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<String> createMetricListener(String metricName) {
            return new StringMetric(metricName);
        }
    }

    //This factory produces boolean based metrics
    static class BooleanMetricFactory<R> extends BaseMetricFactory<Boolean> {
        public BooleanMetricFactory(Class<Boolean> cls) {
            super(cls);
        }

        @Override
        public MetricValueListener<Boolean> createMetricListener(String metricName) {
            return new BooleanMetric(metricName);
        }
    }

    /**
     * These instances are shared across all callers and hold only the Class used for type checks.
     */
    public static final MetricValueListenerFactory<Number> PER_INTERVAL_COUNTER_FACTORY = new PerIntervalCounterMetricFactory<Number>(Number.class);
    public static final MetricValueListenerFactory<Number> FLUCTUATING_COUNTER_FACTORY = new FluctuatingCounterMetricFactory<Number>(Number.class);
    public static final MetricValueListenerFactory<Number> FLUCTUATING_INTEGER_COUNTER_FACTORY = new FluctuatingIntegerCounterMetricFactory<Number>(Number.class);
    public static final MetricValueListenerFactory<Number> RATE_FACTORY = new RateMetricFactory<Number>(Number.class);
    public static final MetricValueListenerFactory<String> STRING_FACTORY = new StringMetricFactory<String>(String.class);
    public static final MetricValueListenerFactory<Boolean> BOOLEAN_FACTORY = new BooleanMetricFactory<Boolean>(Boolean.class);

    //This factory produces metrics that utilize numeric operations on native numbers and then supply the values to a numerical counter type metric
    public static final AdaptorFactory<Number, Number> NUMERIC_OP_ADAPTOR_FACTORY = new AdaptorFactory<Number, Number>();

    //This factory produces metrics that transform arbitrary values and supply them to a numerical counter type metric
    public static final AdaptorFactory<?, Number> GENERIC_NUMERIC_ADAPTOR_FACTORY = new AdaptorFactory<Object, Number>();

    //This factory produces metrics that transform arbitrary values and supply them to a string type metric
    public static final AdaptorFactory<?, String> GENERIC_STRING_ADAPTOR_FACTORY = new AdaptorFactory<Object, String>();

}
