/*
 * A trace node holding the repositories that a probe records into: timer, per-interval, errors,
 * stalls and concurrent invocations. It also serves as its own error and stall subscriber. The
 * constructors pick one of two concurrent-invocation layouts depending on whether a metric map is
 * given: with a map, a growable set mirrored into a volatile array; without one, a single counter
 * repository plus a shared empty set. notifyPublished and notifyRemoved register or drop this
 * element as referrer of its non-null repositories through WilyTransactionStructure, and
 * addConcurrentInvocation registers newly added repositories the same way.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class WilyTransactionElement extends BlameTransactionElement implements IErrorSubscriber,IStallSubscriber,IStringRepresentable

{
	/**
	 * Shared empty set marking elements built without a metric map; addConcurrentInvocation
	 * compares against it by identity and never adds to it, so all such elements can share this
	 * one instance.
	 */
	static final CopyOnWriteArraySet kStaticRepository = new CopyOnWriteArraySet();
	final IRepository fTimerDataStructure;
	final IRepository fPerIntervalDataStructure;
	/**
	 * Set only when no metric map is given and null otherwise; notifyPublished and notifyRemoved
	 * test it for null to choose between it and the array.
	 */
	final ICounterRepository fConcurrentInvocationDataStructure;
	/**
	 * With a metric map, holds every concurrent-invocation repository added so far, starting with
	 * the one passed to the constructor; otherwise it is kStaticRepository.
	 */
	final CopyOnWriteArraySet fConcurrentInvocationSet;
	/**
	 * Array copy of fConcurrentInvocationSet that addConcurrentInvocation replaces as a whole
	 * rather than editing, so a reader of this volatile field always sees a complete array; it is
	 * empty when no metric map was given.
	 */
	volatile ICounterRepository[] fConcurrentInvocation;
	volatile int invocationSetSize;
	final IRepository fErrorsDataStructure;
	public final IRepository fStallsDataStructure;
	/**
	 * Returned by subscribeToDownstreamErrors and subscribeToDownstreamStalls; the constructor
	 * taking node and boundary type strings sets both to false.
	 */
	final boolean isSubscribedForDownstreamErrors, isSubscribedForDownstreamStalls;
	
	/**
	 * Volatile so a write from one thread is seen by others; isHasCalledBackendMetrics reads this
	 * field on the start-trace blame point instead when one exists.
	 */
	private volatile boolean hasCalledBackendMetrics = false;
	
	// Bit mask identifying which published metrics this element may create; all bits are set by default
	private long fFilterEnablerBit = Long.MAX_VALUE;
	
	public WilyTransactionElement(Object id, String componentName, int blame, boolean isFrontEnd, ITransactionElement parent, IBlameTransactionElement blamePoint, IBlameTransactionElement exceptionBlamePoint, Map metric, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, ProbeInformation probeInformation,boolean isErrorSubscriber,boolean isStallsSubscriber)
	{
		super(componentName,isFrontEnd,blame,parent,blamePoint,exceptionBlamePoint,metric);
		fTimerDataStructure = timerDataStructure;
		fPerIntervalDataStructure = perIntervalDataStructure;
		// With a metric map, the concurrent repository becomes the sole entry of a fresh set and a
		// one-element array, and the single-counter field stays null. Without a map, the array is
		// empty, the shared static set is used, and the repository is kept in
		// fConcurrentInvocationDataStructure. In both branches the repository is cast to
		// ICounterRepository.
		if (metric != null)
		{
			fConcurrentInvocation = new ICounterRepository[1];
			this.fConcurrentInvocation[0] = (ICounterRepository)concurrentInvocationDataStructure;
			fConcurrentInvocationSet = new CopyOnWriteArraySet();
			this.fConcurrentInvocationSet.add(concurrentInvocationDataStructure);
			this.fConcurrentInvocationDataStructure = null;
		}
		else
		{
			fConcurrentInvocation = new ICounterRepository[0];
			fConcurrentInvocationSet = kStaticRepository;
			this.fConcurrentInvocationDataStructure = (ICounterRepository) concurrentInvocationDataStructure;			
		}
		fErrorsDataStructure = errorDataStructure;
		fStallsDataStructure = stallsDataStructure;
		isSubscribedForDownstreamErrors = isErrorSubscriber;
		isSubscribedForDownstreamStalls = isStallsSubscriber;
	}
	
	
	/**
	 * Delegates to the base constructor, then replaces the default all-bits filter mask.
	 */
	public WilyTransactionElement(Object id, String componentName, int blame, boolean isFrontEnd, ITransactionElement parent, IBlameTransactionElement blamePoint, IBlameTransactionElement exceptionBlamePoint, Map metric, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, ProbeInformation probeInformation,boolean isErrorSubscriber,boolean isStallsSubscriber, long filterEnablerBit)
	{
		this(id, componentName, blame, isFrontEnd, parent, blamePoint, exceptionBlamePoint, metric, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorDataStructure, stallsDataStructure, probeInformation, isErrorSubscriber, isStallsSubscriber);
		fFilterEnablerBit = filterEnablerBit;
	}

	/**
	 * Delegates with both downstream subscriptions off; the six trailing string arguments are not
	 * used.
	 */
	public WilyTransactionElement(Object id, String componentName, int blame, boolean isFrontEnd, ITransactionElement parent, IBlameTransactionElement blamePoint, IBlameTransactionElement exceptionBlamePoint, java.util.Map metric, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorDataStructure, IRepository stallsDataStructure, ProbeInformation probeInformation,String nodeType, String ownerType, String appMapName, String btcMapName, String nodeLevel, String boundaryType)
	{
		this(id,
			componentName,
			blame,
			isFrontEnd,
			parent,
			blamePoint,
			exceptionBlamePoint,
			metric,
			timerDataStructure,
			perIntervalDataStructure,
			concurrentInvocationDataStructure,
			errorDataStructure,
			stallsDataStructure,
			probeInformation,
			false,
			false);
	}

	/**
	 * Prefixes the parent's string form; if the parent is also a WilyTransactionElement, this
	 * repeats up the chain, giving the ancestors followed by this element.
	 */
	public String toString()
	{
		return getParent()+ getStringRepresentation();
	}
	
	/**
	 * The ternary's else branch holds the whole concatenation, so backend elements show only "[B]"
	 * with no child count or map flag. For example, a start-trace front-end element "Servlets"
	 * with 2 children and the map flag on gives "(WTE-S)Servlets;[F][2]+".
	 */
	public String getStringRepresentation()
	{
		return "(WTE"+(isStartTrace()?"-S)":"-E)")+fComponentName+";"+
		(isBackend()?
			"[B]"
			:(isFrontend()?
				"[F]"
				:"[N]"
			)+"["+countChildren()+"]"+(fUseMap?
				"+"
				:"-"
			)
		);
	}
	
	public String getBlameName()
	{
		return fComponentName;
	}

	/**
	 * Does nothing for elements without a metric map. The referrer is registered only when the set
	 * reports a new entry, so a duplicate is not registered twice, but the array is rebuilt on
	 * every call. The loop repeats if the set size changed during the copy, for example going from
	 * 2 to 3 because of another thread's add. The index guard keeps the copy inside the array if
	 * the set holds more entries than the size read earlier.
	 */
	public void addConcurrentInvocation(IRepository concurrentSds)
	{
		if (fConcurrentInvocationSet!=kStaticRepository)
		{
			if (fConcurrentInvocationSet.add(concurrentSds))
				WilyTransactionStructure.addTransactionElementReferrer(concurrentSds, this);
			int newSize;
			ICounterRepository[] newRepository;
			// Rebuild the array until the set size is stable across the copy
			do
			{
				newSize = fConcurrentInvocationSet.size();
				newRepository = new ICounterRepository[newSize];
				int i = 0;
				Iterator iter = fConcurrentInvocationSet.iterator();
				while (iter.hasNext())
				{
					Object next = iter.next();
					if (i<newRepository.length)
						newRepository[i++] = (ICounterRepository)next;
				}
			}
			while (newSize != fConcurrentInvocationSet.size());
			fConcurrentInvocation = newRepository;
		}
	}
	
	public String getComponentName()
	{
		return fComponentName;
	}

	public IRepository getPerIntervalRepository()
	{
		return fPerIntervalDataStructure;
	}

	public IRepository getTimerRepository()
	{
		return fTimerDataStructure;
	}
	
	public IRepository getErrorsRepository()
	{
		return fErrorsDataStructure;
	}
	
	public IRepository getStallsRepository()
	{
	  return fStallsDataStructure;
	}

	public CopyOnWriteArraySet getConcurrentInvocationsRepository()
	{
		return fConcurrentInvocationSet;
	}
	
	public ICounterRepository[] getConcurrentInvocationsRepositoryAsArray()
	{
		return fConcurrentInvocation;
	}


	public int getPosition()
	{
		return 0;
	}
	
    public boolean subscribeToDownstreamStalls()
    {
      return isSubscribedForDownstreamStalls;
    }

    public IRepository getLocalStallRepository()
    {
      return fStallsDataStructure;
    }	

    public boolean subscribeToDownstreamErrors()
    {
      return isSubscribedForDownstreamErrors;
    }

    public IRepository getLocalErrorRepository()
    {
      return fErrorsDataStructure;
    }
	
	/**
	 * Null when a metric map was given; concurrent counters then come from
	 * getConcurrentInvocationsRepositoryAsArray.
	 */
	public ICounterRepository getConcurrentInvocations()
	{
		return fConcurrentInvocationDataStructure;
	}

    public IErrorSubscriber getErrorSubscriber()
    {
      return this;
    }

    public IStallSubscriber getStallSubscriber()
    {
      return this;
    }


	public long getFilterEnablerBit()
	{
		return fFilterEnablerBit;
	}

	// Register this element as referrer of its repositories
	public void notifyPublished()
	{
		// The timer, per-interval, stall and error repositories are registered only for elements
		// without a metric map, while concurrent repositories are registered in either case.
		if (getMetrics() == null)
		{
			// Timer
			if (fTimerDataStructure != null)
			{
				WilyTransactionStructure.addTransactionElementReferrer(fTimerDataStructure, this);
			}
			// Per Interval
			if (fPerIntervalDataStructure != null)
			{
				WilyTransactionStructure.addTransactionElementReferrer(fPerIntervalDataStructure, this);
			}
			// Stalls
			if (fStallsDataStructure != null)
			{
				WilyTransactionStructure.addTransactionElementReferrer(fStallsDataStructure, this);
			}
			// Errors
			if (fErrorsDataStructure != null)
			{
				WilyTransactionStructure.addTransactionElementReferrer(fErrorsDataStructure, this);
			}
		}
		// Concurrent
		if (fConcurrentInvocationDataStructure != null)
		{
			WilyTransactionStructure.addTransactionElementReferrer(fConcurrentInvocationDataStructure, this);
		}
		else
		{
			// With a metric map, each non-null entry of the current array is registered, including
			// those added through addConcurrentInvocation.
			for (int i = 0; i < fConcurrentInvocation.length; i++)
			{
				if (fConcurrentInvocation[i] != null)
				{
					WilyTransactionStructure.addTransactionElementReferrer(fConcurrentInvocation[i], this);
				}
			}
		}
	}

	/**
	 * Invalidates the element first, then drops the same referrer links that notifyPublished adds,
	 * under the same conditions.
	 */
	public void notifyRemoved()
	{
		invalidate();
		if (getMetrics() == null)
		{
			// Timer
			if (fTimerDataStructure != null)
			{
				WilyTransactionStructure.removeTransactionElementReferrer(fTimerDataStructure, this);
			}
			// Per Interval
			if (fPerIntervalDataStructure != null)
			{
				WilyTransactionStructure.removeTransactionElementReferrer(fPerIntervalDataStructure, this);
			}
			// Stalls
			if (fStallsDataStructure != null)
			{
				WilyTransactionStructure.removeTransactionElementReferrer(fStallsDataStructure, this);
			}
			// Errors
			if (fErrorsDataStructure != null)
			{
				WilyTransactionStructure.removeTransactionElementReferrer(fErrorsDataStructure, this);
			}
		}
		// Concurrent
		if (fConcurrentInvocationDataStructure != null)
		{
			WilyTransactionStructure.removeTransactionElementReferrer(fConcurrentInvocationDataStructure, this);
		}
		else
		{
			for (int i = 0; i < fConcurrentInvocation.length; i++)
			{
				if (fConcurrentInvocation[i] != null)
				{
					WilyTransactionStructure.removeTransactionElementReferrer(fConcurrentInvocation[i], this);
				}
			}
		}
	}
	
	public WilyTransactionElement getWilyStartTraceBlamePoint()
	{
		// Throws ClassCastException if the start-trace blame point is of another element type.
		return (WilyTransactionElement)getStartTraceBlamePoint();
	}

	public void setHasCalledBackendMetrics(boolean pHasCalledBackendMetrics) 
	{
		hasCalledBackendMetrics = pHasCalledBackendMetrics;
	}

	/**
	 * Note that the flag is always retrieved from the node with the start trace flag.
	 */
	public boolean isHasCalledBackendMetrics() 
	{
		// When a start-trace blame point exists, the flag set on this element is ignored in favour
		// of the one on that point, which is cast to WilyTransactionElement.
		ITransactionElement startTrace = this.getStartTraceBlamePoint();
		if (startTrace != null) return ((WilyTransactionElement)startTrace).hasCalledBackendMetrics;
		return hasCalledBackendMetrics;
	}
}
