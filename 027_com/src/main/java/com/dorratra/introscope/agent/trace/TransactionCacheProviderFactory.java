/*
 * Hands out one shared TransactionCacheProvider held in a static field, so every factory instance
 * returns the same provider and, through it, the same per-thread placeholder caches. The external
 * thread id members keep no state: they report the feature as unused, count zero threads, return
 * null or false, and clearing does nothing.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;

public class TransactionCacheProviderFactory implements ITransactionCacheProviderFactory
{
    /**
     * Created when the class is loaded and returned by getProvider on each call.
     */
    private static final ITransactionCacheProvider kTransactionCacheProvider = new TransactionCacheProvider();
    
    public ITransactionCacheProvider getProvider()
    {
        return kTransactionCacheProvider;
    }

    /**
     * Dummy implementation that doesn't require any external thread Id's
     */
	@Override
	public void setUseExternalThreadId() {		
	}

	@Override
	public boolean setExternalThreadId(String threadId, Object env, boolean addIfNew) {
		// Returns false and records nothing, whatever the value of addIfNew.
		return false;
	}

	@Override
	public void invalidateThreadsFromConnection(Object env) {
		// nothing, in this implementation env does not have any info on thread 
	}
	
	@Override
	public int getExternalThreadCount()
	{
		return 0;
	}

	
	@Override
	public boolean isUseExternalThreadId() {
		return false;
	}		
	
	@Override
	public Object getExternalThreadLocalObject(int i, IThreadLocalObjectFactory objectFactory)
	{
		// Returns null without calling objectFactory, so no object is ever created here.
		return null;
	}
	
	@Override
	public void clearExternalThread()
	{
		
	}
	
	@Override
	public void clearExternalThread(Runnable thread)
	{
		
	}

}
