/*
 * Gives each thread its own placeholder transaction cache through a ThreadLocal: getCurrentCache
 * returns the calling thread's instance, which initialValue creates on that thread's first access.
 * The placeholder keeps no transaction data. Its setters discard their arguments, most getters
 * return null, false or zero, and isTransactionAborted reports true. The one piece of real state
 * is an InvocationDataThreadLocal that each cache creates when it is constructed. getTopOfStack
 * returns null, so this provider never exposes a stack element.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TransactionCacheProvider implements ITransactionCacheProvider
{
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider#getCurrentCache()
     */
    public ITransactionCache getCurrentCache()
    {
        // This class never calls set on stack, so each thread gets the MyTransactionCache made by
        // initialValue on its first call and the same object on every later call from that thread.
        return (ITransactionCache) stack.get();
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider#getTopOfStack()
     */
    public IStackElement getTopOfStack()
    {
        // Returns null unconditionally, so a caller of this provider must handle the absence of a
        // top stack element.
        return null;
    }
    
    /**
     * Static and package-visible, so every TransactionCacheProvider instance shares this one
     * ThreadLocal and therefore the same cache for a given thread.
     */
    final static ThreadLocal stack = new ThreadLocal()
    {
        // ThreadLocal calls this lazily, once per thread, on the first get; caches are therefore
        // never shared between threads.
        public Object initialValue()
        {
            return new MyTransactionCache();
        }
    };

    /**
     * Supplies a dummy cache.
     */
    private static class MyTransactionCache implements ITransactionCache
    {

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#getTransactionInstanceList()
         */
        public List getTransactionInstanceList()
        {
            // Returns null rather than an empty list, so a caller must check for null before
            // iterating.
            return null;
        }

        public boolean isTransactionAborted()
        {
            // Reports true for every thread's cache, since no transaction is tracked here.
            return true;
        }

        /**
         * The value is dropped and null is returned as if no earlier mapping existed; a later
         * getFromCache for the same key still returns null.
         */
        public Object putInCache(Object key, Object value)
        {
            return null;
        }

        public Object getFromCache(Object key)
        {
            return null;
        }

        public TransactionCollectStatus getTransactionCollectionStatus()
        {
            return null;
        }

        /**
         * Does nothing, so getTransactionCollectionStatus keeps returning null after this call.
         */
        public void setTransactionCollectStatus(TransactionCollectStatus tcs)
        {
            
        }

        public ITransactionElement getStartTransactionElement()
        {
            return null;
        }

        public void setStartTransactionElement(ITransactionElement element)
        {
            
        }

        public Map.Entry[] getfPendingFilterArray()
        {
            return null;
        }

        public void setfPendingFilterArray(Map.Entry[] fPendingFilterArray)
        {
            
        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#getfTailFilterArray()
         */
        public ITransactionTraceFilter[] getfTailFilterArray()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#setfTailFilterArray(com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter[])
         */
        public void setfTailFilterArray(ITransactionTraceFilter[] fTailFilterArray)
        {
            
        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#getStallPoint()
         */
        public IStallPoint getStallPoint()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#getThreadHashCode()
         */
        public int getThreadHashCode()
        {
            // Returns 0 for every thread rather than a hash of the current thread.
            return 0;
        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#getErrorsSeenInThisTxn()
         */
        public HashSet getErrorsSeenInThisTxn()
        {
            return null;
        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#setFrontBoundary(java.lang.String)
         */
        public void setFrontBoundary(String frontendName)
        {

        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#getFrontend()
         */
        public String getFrontend()
        {
        	return null;
        }

        public String getBackend()
        {
        	return null;
        }

        public void setEndBoundary(String backendName)
        {

        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#incrementErrorMetric()
         */
        public void incrementErrorMetric()
        {

        }

        /* (non-Javadoc)
         * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#unsetFrontBoundary(java.lang.String)
         */
        public void unsetFrontBoundary(String frontendName)
        {

        }

        public void unsetEndBoundary(String backendName)
        {

        }

        /**
         * Unlike the other members, this returns real state: the same InvocationDataThreadLocal
         * object on each call for this cache.
         */
        public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal()
        {
        	return fInvocationDataThreadLocal;
        }

		public void setServletSupport(InvocationData.ServletSupportClass servletSupport) {
			
		}

		public InvocationData.ServletSupportClass getServletSupport() {
			return null;
		}

        /**
         * Initialized when each MyTransactionCache is constructed, so each thread's cache holds
         * its own InvocationDataThreadLocal.
         */
        private final InvocationData.InvocationDataThreadLocal fInvocationDataThreadLocal = new InvocationData.InvocationDataThreadLocal();

		public Map.Entry[] getPendingFilterArray() {
			return null;
		}

		public Object[] getPendingFilterStatusArray() {
			return null;
		}

		public void setPendingFilterArray(Map.Entry[] pendingFilterArray,
				Object[] pendingFilterStatusArray) {
			
		}

		public void notifyStackElementOfNewCrossCorrelation(Object id) {
		}

		public void addStackElementForNotificationOnCrossCorrelation(
				InvocationData id) {
			
		}

		public boolean isCorrelationIdWasInvoked() {
			// Always false, because cross-correlation notifications are ignored above.
			return false;
		}

		public AutoTracingCollectStatus getAutoTracingCollectStatus() {
			return null;
		}

		public void setAutoTracingCollectStatus(AutoTracingCollectStatus aTCS) {
			
		}

		/**
		 * The runnable is discarded, so getThread keeps returning null.
		 */
		public void setThread(Runnable t) {
			
		}

		public Runnable getThread() {
			return null;
		}

		public boolean isMarkedForDiscoveryTrace() {
			// Always false, because setMarkedForDiscoveryTrace discards its flag.
			return false;
		}

		public void setMarkedForDiscoveryTrace(boolean setDiscoveryTrace) {
			
		}

		/**
         * Not implemented.
         */
		@Override
		public void setEntryPointBoundary(String entryPointName) {
			
		}

		/**
         * Not implemented.
         */
		@Override
		public void unsetEntryPointBoundary(String entryPointName) {
			
		}

		@Override
		public String getEntryPoint() {
			return null;
		}

		/**
		 * No count is kept, so this returns 0 however many increments came before.
		 */
		@Override
		public int decrementAndGetBackendsCount() {
			return 0;
		}

		/**
		 * Returns 0 on every call rather than a running total.
		 */
		@Override
		public int incrementAndGetBackendsCount() {
			return 0;
		}
    }
}
