package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

/**
 * Makes the metrics of the transaction structure and repositories that record straight into the
 * agent's data accumulators, for the tracers that keep one metric per name.
 */
public class RepositoryFactory {

	/**
	 * Told whether the metric of safeGetMetricOfType could be made.
	 */
	public interface ISafeGetMetricOfTypeResultCallBack {

		void onSuccess(AgentMetric metric);

		/**
		 * @param metric
		 *            the fallback metric, or null if that could not be made either
		 */
		void onFailure(AgentMetric metric);
	}

	private final DataAccumulatorFactory fFactory;

	/**
	 * @param factory
	 *            the agent's accumulator factory
	 * @param highConcurrency
	 *            whether the tracer expects many threads; the accumulators are safe for
	 *            concurrent updates either way
	 */
	public RepositoryFactory(DataAccumulatorFactory factory, boolean highConcurrency) {
		fFactory = factory;
	}

	/**
	 * The metric of the name and type, made if it does not exist yet. A name that is badly formed
	 * or already used with another type gives the metric of the fallback name (with the same type)
	 * instead, and the problem is logged.
	 * 
	 * @throws TransactionTransitionException
	 *             if the fallback name cannot be used either
	 */
	public static AgentMetric unSafeGetMetricOfType(IAgent agent, String metricName, int typeCookie,
			String fallbackMetricName) {
		try {
			return AgentMetric.getUniqueNameAgentMetric(metricName, typeCookie);
		} catch (BadlyFormedNameException e) {
			log(agent, metricName, e);
		} catch (ConflictingTypesException e) {
			log(agent, metricName, e);
		}
		try {
			return AgentMetric.getUniqueNameAgentMetric(fallbackMetricName, typeCookie);
		} catch (BadlyFormedNameException e) {
			throw new TransactionTransitionException("Cannot make the metric " + metricName + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ConflictingTypesException e) {
			throw new TransactionTransitionException("Cannot make the metric " + metricName + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Like unSafeGetMetricOfType, but the result goes to the callback: onSuccess with the metric
	 * of the name, else onFailure with the fallback metric (null if that failed too).
	 */
	public static void safeGetMetricOfType(IAgent agent, String metricName, int typeCookie,
			String fallbackMetricName, ISafeGetMetricOfTypeResultCallBack callback) {
		AgentMetric metric = null;
		try {
			metric = AgentMetric.getUniqueNameAgentMetric(metricName, typeCookie);
		} catch (BadlyFormedNameException e) {
			log(agent, metricName, e);
		} catch (ConflictingTypesException e) {
			log(agent, metricName, e);
		}
		if (metric != null) {
			callback.onSuccess(metric);
			return;
		}
		AgentMetric fallback = null;
		try {
			fallback = unSafeGetMetricOfType(agent, fallbackMetricName, typeCookie, fallbackMetricName);
		} catch (TransactionTransitionException e) {
			log(agent, fallbackMetricName, e);
		}
		callback.onFailure(fallback);
	}

	private static void log(IAgent agent, String metricName, Exception e) {
		if (agent != null) {
			agent.IAgent_getModuleFeedback().debug("Invalid metric name " + metricName + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public IRepository safeGetIntegerAverageDataAccumulator(String metricName, ISharedMetricHolder holder) {
		final IIntegerAverageDataAccumulator accumulator = fFactory.safeGetIntegerAverageDataAccumulator(metricName);
		return register(holder, new AccumulatorRepository(accumulator) {
			void record(long value) {
				accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint((int) value);
			}
		});
	}

	public IRepository safeGetLongAverageDataAccumulator(String metricName, ISharedMetricHolder holder) {
		final ILongAverageDataAccumulator accumulator = fFactory.safeGetLongAverageDataAccumulator(metricName);
		return register(holder, new AccumulatorRepository(accumulator) {
			void record(long value) {
				accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value);
			}
		});
	}

	public IRepository safeGetLongIntervalCounterDataAccumulator(String metricName, ISharedMetricHolder holder) {
		final ILongIntervalCounterDataAccumulator accumulator = fFactory
				.safeGetLongIntervalCounterDataAccumulator(metricName);
		return register(holder, new AccumulatorRepository(accumulator) {
			void record(long value) {
				accumulator.ILongIntervalCounterDataAccumulator_addBatchIncidents(value);
			}

			void step(boolean up) {
				if (up) {
					accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
			}
		});
	}

	public IRepository safeGetIntegerFluctuatingCounterDataAccumulator(String metricName, ISharedMetricHolder holder) {
		final IIntegerFluctuatingCounterDataAccumulator accumulator = fFactory
				.safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
		return register(holder, new AccumulatorRepository(accumulator) {
			void record(long value) {
				accumulator.IIntegerFluctuatingCounterDataAccumulator_add((int) value);
			}

			void set(long value) {
				accumulator.IIntegerCounterDataAccumulator_setValue((int) value);
			}

			void step(boolean up) {
				if (up) {
					accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
				} else {
					accumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
				}
			}

			long value() {
				return accumulator.IIntegerFluctuatingCounterDataAccumulator_getIntValue();
			}
		});
	}

	private static IRepository register(ISharedMetricHolder holder, AccumulatorRepository repository) {
		if (holder != null) {
			holder.addMetric(repository.fAccumulator.IDataAccumulator_getMetric(), repository);
		}
		return repository;
	}

	/**
	 * A repository whose one element records each update straight into an accumulator. The agent
	 * harvests the accumulator itself, so the repository has nothing to be harvested.
	 */
	abstract static class AccumulatorRepository implements IRepository, ISharedElement {

		final IDataAccumulator fAccumulator;

		AccumulatorRepository(IDataAccumulator accumulator) {
			fAccumulator = accumulator;
		}

		/**
		 * Records a data point (combining updaters).
		 */
		abstract void record(long value);

		/**
		 * Sets the value (replacing updaters); a data point where there is no value to set.
		 */
		void set(long value) {
			record(value);
		}

		/**
		 * One step up or down (counting updaters); a data point of 1 where there is no counter.
		 */
		void step(boolean up) {
			if (up) {
				record(1);
			}
		}

		/**
		 * The current value where the accumulator keeps one, else 0.
		 */
		long value() {
			return 0;
		}

		// IRepository

		public ISharedElement get() {
			return this;
		}

		public void offer(ISharedElement offered) {
		}

		public ISharedElement read() {
			return this;
		}

		public ISharedElement read(ISharedElement result) {
			return result;
		}

		public ISharedElement read(IRepositorySustainabilityCallback callback) {
			return this;
		}

		public void update(IUpdater updater, long value, long startTime, int hashcode) {
			if (!isShutOff()) {
				updater.update(this, value, startTime);
			}
		}

		public void update(IUpdater updater, long value, long startTime, long endTime) {
			if (!isShutOff()) {
				updater.update(this, value, startTime, endTime);
			}
		}

		public boolean hasNotChanged() {
			return false;
		}

		public boolean shouldBeHarvested() {
			return false;
		}

		public void cleanup(boolean hasJustBeenOfferedBack) {
		}

		public void setShutOff(boolean shutOff) {
			fAccumulator.IDataAccumulator_setShutOff(shutOff);
		}

		public boolean isShutOff() {
			return fAccumulator.IDataAccumulator_isShutOff();
		}

		// ISharedElement

		public void combineValue(long value) {
			record(value);
		}

		public void combineTime(long time) {
		}

		public void setValue(long value) {
			set(value);
		}

		public long getValue() {
			return value();
		}

		public long getCount() {
			return 0;
		}

		public long getMinimum() {
			return value();
		}

		public long getMaximum() {
			return value();
		}

		public void merge(IGathererElement other) {
		}

		public IGathererElement getInstance() {
			return this;
		}

		public ISharedElement getSharedElementInstance() {
			return this;
		}

		public void reset() {
		}

		public void resetMinMax() {
		}

		public boolean shouldBeConsumendOnRead() {
			return false;
		}

		public void increase(long startTime) {
			step(true);
		}

		public void increase(long endTime, long startTime) {
			step(true);
		}

		public void decrease(long startTime) {
			step(false);
		}

		public void decrease(long endTime, long startTime) {
			step(false);
		}

		public String toString() {
			return String.valueOf(fAccumulator.IDataAccumulator_getMetric());
		}
	}
}
