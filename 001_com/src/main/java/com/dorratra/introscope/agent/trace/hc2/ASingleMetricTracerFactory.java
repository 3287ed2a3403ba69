/*
 * Records each traced call against a single metric per probe, choosing one of two paths at both
 * start and finish. When blame is off and caching is allowed, the first start trace builds a
 * metric holder and lets the subclass fill it through getRepository. It caches that holder in an
 * atomic reference and hands it to doOnStartTrace and doOnEndTrace on every later call. Otherwise
 * calls go to the transaction structure, which calls back through the ITransactionElementProvider
 * methods to build blame elements, each carrying a fresh holder. Subclasses supply the repository
 * lookup and the start and end metric work.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactoryHC implements ITransactionElementProvider {
	/**
	 * View handed to the subclass hooks: the one metric and the repository it was registered into.
	 */
	public interface ISingleMetricHolder {
		AgentMetric getSingleMetric();

		IRepository getRepository();
	}

	/**
	 * Receives the metric and repository that the subclass's getRepository registers through
	 * addMetric. The fields are package-visible so the copy constructor and the private iterator
	 * can read them directly, and getSingleMetric returns null until addMetric has run.
	 */
	class ASingleSharedMetricHolder implements ISharedMetricHolder, ISingleMetricHolder {
		AAgentMetricArray metric;
		IRepository rep;

		public AgentMetric getSingleMetric() {
			if (metric == null) {
				return null;
			}
			// Only the first element is exposed, so with the array form of addMetric any further
			// metrics are not reachable through this method.
			return metric.getMetrics()[0];
		}

		/**
		 * Each addMetric call replaces both the repository and the metric; a second call
		 * overwrites the first rather than accumulating.
		 */
		public void addMetric(AgentMetric addedMetric, IRepository structure) {
			rep = structure;
			metric = AAgentMetricArray.getInstance(addedMetric);
		}

		public void addMetric(AgentMetric[] addedMetric, IRepository structure) {
			rep = structure;
			metric = AAgentMetricArray.getInstance(addedMetric);
		}

		public IRepository getRepository() {
			return rep;
		}

		/**
		 * Builds a new IMetricHolder on every call from the metric and repository current at that
		 * moment.
		 */
		public IMetricHolder getCorrespondingMetricHolder() {
			return new ASingleSharedMetricMetricHolder(this);
		}

	}

	/**
	 * Snapshot of a shared holder that also satisfies IMetricHolder but reports no metrics when
	 * iterated.
	 */
	class ASingleSharedMetricMetricHolder extends ASingleSharedMetricHolder implements IMetricHolder {

		ASingleSharedMetricMetricHolder(ASingleSharedMetricHolder seed) {
			super();
			// Copies only the seed's first metric and its repository at construction, so later
			// addMetric calls on the seed are not seen here.
			addMetric(seed.getSingleMetric(), seed.rep);
		}

		public Iterator getMetrics() {
			// Always an empty iterator, whatever metric this holder carries.
			return Collections.EMPTY_MAP.entrySet().iterator();
		}

	}

	/**
	 * Holder used when metrics are not shared; iterating it yields its metric array keyed by its
	 * repository.
	 */
	class ASinglePrivateMetricHolder extends ASingleSharedMetricHolder implements IMetricHolder {
		ASinglePrivateMetricHolder() {
			super();
		}

		public Iterator getMetrics() {
			return new ASinglePrivateMetricHolderIterator(this);
		}
	}

	/**
	 * Single-entry iterator whose entry has the repository as key and the whole metric array as
	 * value.
	 */
	static class ASinglePrivateMetricHolderIterator implements Iterator {
		ASinglePrivateMetricHolder holder;

		ASinglePrivateMetricHolderIterator(ASinglePrivateMetricHolder holder) {
			super();
			this.holder = holder;
		}

		/**
		 * Cleared by the first next(), after which hasNext reports false; getMetrics creates a
		 * fresh iterator on each call.
		 */
		boolean hasNext = true;

		public boolean hasNext() {
			// Reports no entries while the holder has no metric, even before next has been called.
			if (holder.metric == null) {
				return false;
			}
			return hasNext;
		}

		public Object next() {
			// Yields null while the holder has no metric; otherwise returns the entry and marks
			// the iterator exhausted without checking the flag first.
			if (holder.metric == null) {
				return null;
			}
			hasNext = false;
			return new Map.Entry() {

				public Object getKey() {
					return holder.rep;
				}

				public Object getValue() {
					return holder.metric.getMetrics();
				}

				// The argument is ignored and the current array returned, so the entry cannot
				// change the holder.
				public Object setValue(Object value) {
					return holder.metric.getMetrics();
				}

			};
		}

		/**
		 * Removal does nothing; the holder keeps its metric.
		 */
		public void remove() {
		}

	}

	/**
	 * Parameter name read once in the constructor for fHighConcurrency, defaulting to false.
	 */
	private static final String kHighConcurrency = "highconcurrency";
	private final ReentrancyLevel fReentrancyLevel;
	// cached metric holder, set once by the first start trace
	private final AtomicReference fPrivateMetrics = new AtomicReference(null);
	protected final boolean fHighConcurrency;

	private final boolean fUseBlame;

	public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super( agent, parameters, probe, sampleTracedObject);
		// Reentrancy level, blame use and high concurrency are computed once from the parameters
		// with the defaults shown, and stay fixed for the factory's life.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
		fUseBlame = calculateUseBlame(false);
		fHighConcurrency = calculateBooleanParameter(kHighConcurrency, false);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int,
	 *      com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// ITracer_finishTrace makes the same test, so a call's start and end take the same path as
		// long as canUseCaching answers the same both times.
		if ((!useBlame()) && (canUseCaching())) {
			try {
				ASingleSharedMetricHolder mh = (ASingleSharedMetricHolder) fPrivateMetrics.get();
				// Several threads can build a holder at once; compareAndSet keeps the first, and a
				// thread that loses still passes its own holder to doOnStartTrace for this call,
				// while later calls receive the winner.
				if (mh == null) {
					if (fShouldUseSharedMetrics) {
						mh = new ASingleSharedMetricHolder();
						getRepository(data, mh);
					} else {
						mh = new ASinglePrivateMetricHolder();
						getRepository(data, mh);
					}
					boolean succededSet = fPrivateMetrics.compareAndSet(null, mh);
					// Only the winning private holder is added to the transaction structure's
					// privateMetricHolder collection, so it is registered once.
					if (!fShouldUseSharedMetrics && succededSet) {
						getWilyTransactionStructureInstance().privateMetricHolder.add(mh);
					}
				}
				doOnStartTrace(tracerIndex, data, mh);
			} catch (TransactionTransitionException e) {
				// Transition failures are logged at debug level and swallowed, so they never
				// propagate into the traced code.
				getAgent().IAgent_getModuleFeedback().debug(e);
			}
		} else {
			// The invocation's thread is set to the current one only when it is not already set.
			if (data.getMyThread() == null) {
				data.setMyThread(Thread.currentThread());
			}
			// Passes this factory as the provider the transaction structure calls back into.
			submitToTransactionStructureOnStartTrace(tracerIndex, data, this);
		}
	}

	protected abstract IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder);

	protected abstract void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder metricHolder);

	protected abstract void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder metricHolder);

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int,
	 *      com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if ((!useBlame()) && (canUseCaching())) {
			try {
				// Uses whatever holder is cached; if no start trace has cached one yet,
				// doOnEndTrace receives null.
				doOnEndTrace(tracerIndex, data, (ISingleMetricHolder) fPrivateMetrics.get());
			} catch (TransactionTransitionException e) {
				getAgent().IAgent_getModuleFeedback().debug(e);
			}
		} else {
			submitToTransactionStructureOnEndTrace(tracerIndex, data, this);
		}
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// False until a caching-path start trace has stored a holder with a repository; the blame
		// path never fills this reference, so in blame mode the factory reports not shut off.
		ASingleSharedMetricHolder mh = (ASingleSharedMetricHolder) fPrivateMetrics.get();
		if (mh != null) {
			IRepository rep = mh.getRepository();
			if (rep != null) {
				return rep.isShutOff();
			}
		}
		return false;
	}

	protected boolean useBlame() {
		return fUseBlame;
	}

	/** ITransactionElementProvider methods */
	/**
	 * Used when getting a blame transaction element without a stack element
	 */
	public ITransactionElement getElement(Object key, ITransactionElement parent) {
		// Passes tracer index 0 and a null stack element; null is not an InvocationData, so this
		// call ends in TransactionTransitionException.
		return getElementOnStartTrace(key, 0, null, parent);
	}

	/**
	 * Used when getting a blame transaction element on start trace
	 */
	public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement stackElement,
			ITransactionElement parent) {
		// A new holder is built and filled on every call rather than cached, wrapped in a start
		// BlameTransactionElement, and stored as the start cursor so the end trace can find it.
		if (stackElement instanceof InvocationData) {
			InvocationData data = (InvocationData) stackElement;
			BlameTransactionElement result = null;
			if (fShouldUseSharedMetrics) {
				ASingleSharedMetricHolder mh = new ASingleSharedMetricHolder();
				getRepository(data, mh);
				// In shared mode the element gets the snapshot holder, whose getMetrics iterator
				// is empty.
				IMetricHolder correspondingMetricHolderForBlameElement = mh.getCorrespondingMetricHolder();
				result = new BlameTransactionElement(getComponentName(data), true, 0, parent, null, null,
						correspondingMetricHolderForBlameElement);
			} else {
				IMetricHolder mh = new ASinglePrivateMetricHolder();
				getRepository(data, mh);
				result = new BlameTransactionElement(getComponentName(data), true, 0, parent, null, null, mh);
			}
			data.setStartCursorAt(result, tracerIndex);
			return result;
		} else {
			// Any stack element other than an InvocationData, including null, ends here.
			throw new TransactionTransitionException("Element is not a invocation data");
		}

	}

	/**
	 * Used when getting a blame transaction element on end trace
	 */
	public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data,
			ITransactionElement parent) {
		// Reads back the start element stored at this tracer index; the cast needs that cursor to
		// be a BlameTransactionElement, and the end element links to it and reuses its holder so
		// both ends record into the same repository.
		BlameTransactionElement result = (BlameTransactionElement) data.getStartCursorAt(tracerIndex);
		BlameTransactionElement startTrace = result;
		result = new BlameTransactionElement(startTrace.getComponentName(), false, 0, parent, null, startTrace,
				startTrace.getMetricHolder());
		return result;
	}

	/**
	 * Metric Registering on the blame transaction element for start trace
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
		((InvocationData) data).setStartCursorAt(element, tracerIndex);
		// The cast to ISingleMetricHolder holds for holders built in getElementOnStartTrace, since
		// both holder classes extend ASingleSharedMetricHolder.
		doOnStartTrace(tracerIndex, data, (ISingleMetricHolder) ((BlameTransactionElement) element).getMetricHolder());
	}

	/**
	 * Metric Registering on the blame transaction element for end trace
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
		doOnEndTrace(tracerIndex, data, (ISingleMetricHolder) ((BlameTransactionElement) element).getMetricHolder());
	}

	public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data,
			ITransactionElement newElement) {
		// Offers are forwarded only in blame mode and dropped otherwise.
		if (useBlame()) {
			super.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, newElement);
		}
	}

	public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data,
			ITransactionElement newElement) {
		if (useBlame()) {
			super.offerNewTransactionInstanceElementOnEndTrace(tracerIndex, data, newElement);
		}
	}

	/**
	 * Aborted transactions leave the metrics untouched at end trace.
	 */
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
		//Do nothing
	}

}
