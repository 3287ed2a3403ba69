/*
 * Holds the state shared by transaction elements: the parent and depth fixed at construction,
 * touch and read timestamps, aging counters, a validity flag and one end-transaction child slot.
 * New children first pass checkCount, which asks the global structure whether another element may
 * be added. A provider then builds them, and a compare-and-set publishes them so that concurrent
 * callers converge on one instance. Per-element stamps are compared with the structure's app-map
 * aging counter to decide when a discovery trace or a new cursor must be requested again.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.AImmutableBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.trace.intelligent.DiscoveryTracingEnabledProperty;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractTransactionElement implements
		ITransactionElement {

	protected volatile boolean fIsNotValid;
	private final short fDepth;

	/**
	 * Starts at construction time while lastRead starts at 0, so a fresh element reports as
	 * touched since its last read.
	 */
	public final AtomicLong lastTouched = new AtomicLong(System
			.currentTimeMillis());

	public final AtomicLong lastRead = new AtomicLong(0);

	public static final ABlameComponent kEndKey = AImmutableBlameComponent
			.getImmutableInstance("End");

	@SuppressWarnings("nls")
	public static final String discoveryTraceText = "New transaction path discovered";

	private AtomicInteger fAgingCount = new AtomicInteger(0);

	private AtomicInteger fDiscoveryTraceAgingCounter = new AtomicInteger(0);

	private volatile int fAppMapAgingStamp = 0;

	private int fAgentFeatureIndicant;

	/**
	 * Null until goToChildEndTransaction publishes the end child.
	 */
	protected final AtomicReference fEndTransactionChild = new AtomicReference();

	/**
	 * Builds EndTransactionElement instances for plain or end-trace lookups; asking it on start
	 * trace throws an Error.
	 */
	public static final ITransactionElementProvider kEndTransactionElementProvider = new ITransactionElementProvider() {
		public ITransactionElement getElement(Object key, ITransactionElement parent) {
			return new EndTransactionElement(parent);
		}
		public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex,
				IStackElement data, ITransactionElement parent) {
			throw new Error("Cannot be invoked on start trace"); //$NON-NLS-1$
		}
		public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex,
				IStackElement data, ITransactionElement parent) {
			return new EndTransactionElement(parent);
		}
	};

	private final ITransactionElement fParent;
	private final boolean fIsStartTrace;

	/**
	 * set true when the transaction ended.
	 * 
	 */
	private volatile boolean fIsEndTrace=false;

	/**
	 * constructor for transaction elements.
	 * 
	 * @param parent
	 *            the parent transaction element
	 * @param isStartTrace
	 *            indicates whether this transaction element is the transaction
	 *            structure's root
	 */
	public AbstractTransactionElement(final ITransactionElement parent,
			final boolean isStartTrace) {
		fParent = parent;
		fIsStartTrace = isStartTrace;
		fDepth = WilyTransactionStructure.getDepth(parent);
	}

	/**
	 * getter for the parent element.
	 * 
	 * {@inheritDoc}
	 */
	public ITransactionElement getParent() {
		return fParent;
	}

	/**
	 * getter for the isStartTrace flag.
	 */
	public boolean isStartTrace() {
		return fIsStartTrace;
	}
	
	public void setEndTrace(boolean fIsEndTrace){
		this.fIsEndTrace=fIsEndTrace;
	}
	
	public boolean isEndTrace(){
		return this.fIsEndTrace;
	}

	/**
	 * {@inheritDoc}
	 */
	public final ITransactionElement touch(long now) {
		lastTouched.set(now);
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public final ITransactionElement touch() {
		lastTouched.set(System.currentTimeMillis());
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void markReadTime(long readTime) {
		lastRead.set(readTime);
	}

	/**
	 * {@inheritDoc}
	 */
	public long lastTouched() {
		return lastTouched.get();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean wasTouchedSinceLastReadTime() {
		long lastTouchedValue = lastTouched.get();
		long lastReadValue =lastRead.get();
		// Example: read at 100 and touched at 150 gives true.
		boolean result = lastReadValue < lastTouchedValue;
		// compareAndSet with identical expected and new values succeeds only if the field still
		// holds that value, so this checks that neither timestamp changed during the comparison;
		// if either did, the answer is true rather than a possibly stale false.
		if (lastTouched.compareAndSet(lastTouchedValue, lastTouchedValue)
				&& lastRead.compareAndSet(lastReadValue, lastReadValue)) {
			return result;
		} else {
			return true;
		}
	}

	public long getFilterEnablerBit() {
		return 0;
	}
	
	public void markTransactionElementForDiscoveryTrace(IStackElement data,
			ITransactionElement element) {
		if (DiscoveryTracingEnabledProperty.discoveryTracingEnabled) {
			markTransactionForDiscoveryTrace(data, element);
		}
		// The stamp follows the current aging counter even when discovery tracing is off, so
		// needToSendDiscoveryTraceAgain sees no change until the counter advances again.
		int agingCounter = WilyTransactionStructure.getInstance().getAppMapAgingCounter();
		int localCounter=fDiscoveryTraceAgingCounter.get();
		fDiscoveryTraceAgingCounter.compareAndSet(localCounter,agingCounter);
	}

	public void needToSendDiscoveryTraceAgain(IStackElement data,
			ITransactionElement element) {
		if (DiscoveryTracingEnabledProperty.discoveryTracingEnabled) {
			int agingCounter = WilyTransactionStructure.getInstance().getAppMapAgingCounter();
			int localCounter=fDiscoveryTraceAgingCounter.get();
			if (localCounter!=agingCounter){
				// Only the thread that wins this swap marks the data, so each advance of the
				// counter causes at most one re-mark per element; e.g. with stamp 3 and counter 4,
				// one caller swaps 3 to 4 and the rest read 4 and skip.
				if (fDiscoveryTraceAgingCounter.compareAndSet(localCounter,agingCounter)){
					markTransactionForDiscoveryTrace(data, element);
				}
			}
		}
	}

	private void markTransactionForDiscoveryTrace(final IStackElement data,
			ITransactionElement element) {
		// Only unmarked InvocationData paired with a blame element qualify; setting the flag
		// afterwards keeps the same data from being queued twice.
		if (data != null && !data.isMarkedForDiscoveryTrace()
				&& element instanceof IBlameTransactionElement
				&& data instanceof InvocationData) {
			AutoTracingController.markForPriorityAutoTracing(
					(InvocationData) data, discoveryTraceText,
					((IBlameTransactionElement)element).getComponentName());
			data.setMarkedForDiscoveryTrace(true);
		}
	}

	public boolean needToSendAppMapAgain(int currentCounter) {
		// Records the counter and answers true whenever the stamp differs; after resetAppMapStamp
		// sets 0, the next check against a non-zero counter answers true.
		int stamp = this.fAppMapAgingStamp;
		if (stamp != currentCounter) {
			fAppMapAgingStamp = currentCounter;
			return true;
		} else {
			return false;
		}
	}

	public void resetAppMapStamp() {
		fAppMapAgingStamp = 0;
	}

	public final ITransactionElement goToChildEndTransaction(final Object key,
			final int tracerIndex, final IStackElement data,
			final ITransactionElementProvider provider) {
		ITransactionElement e = (ITransactionElement) fEndTransactionChild
				.get();
		if (e != null) {
			// An existing end child is reused; when the aging counter has moved since the last
			// check, the invocation is told it has a new cursor.
			if (needToSendAppMapAgain(
					WilyTransactionStructure.getInstance().getAppMapAgingCounter())
					&& data instanceof InvocationData) {
				((InvocationData) data).setHasNewCursor();
			}
			return e;
		} else {

			// The count check runs before the provider builds anything, so reaching the limit
			// throws TransactionTransitionException with no element created.
			checkCount(provider, key, tracerIndex, data, (ITransactionElement) this);
			e = provider.getElementOnEndTrace(key,
					tracerIndex, data, (ITransactionElement) this);
			// Losing the race means another thread stored an end child; the recursive call returns
			// that one, and only the stored element gets notifyPublished.
			if (!fEndTransactionChild.compareAndSet(null, e)) {
				return goToChildEndTransaction(key, tracerIndex, data, provider);
			}
			e.notifyPublished();
			return e;
		}

	}

	public int increaseAgingCount() {
		// Returns the count after incrementing, so the first call after construction or
		// resetAgingCount gives 1.
		return fAgingCount.incrementAndGet();

	}

	public void resetAgingCount() {
		this.fAgingCount.set(0);
	}

	public boolean isNotValid() {
		return fIsNotValid;
	}

	protected void invalidate() {
		this.fIsNotValid = true;
	}

	public static void checkCount(ITransactionElementProvider provider,
			Object key, int tracerIndex, IStackElement data,
			ITransactionElement transactionElement) throws TransactionTransitionException {
		if (!WilyTransactionStructure.getInstance().notifyNewElement(provider, key,
				tracerIndex, data, transactionElement)) {
			throw new TransactionTransitionException(
					"Max count of Transaction element reached");
		}
	}

	public short getDepth() {
		return fDepth;
	}

	/**
	 * setter for agent feature indicant
	 * @param indicant is the value describing which agent feature is active in
	 * 				   this transaction element
	 */
	public void setAgentFeatureIndicant(int indicant){
		fAgentFeatureIndicant = indicant;
	}
	
	/*
	 * getter for agent feature indicant
	 */
	public int getAgentFeatureIndicant(){
		return fAgentFeatureIndicant;
	}
}
