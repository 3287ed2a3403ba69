/*
 * Declares what a factory offers: it hands out the ITransactionCacheProvider, switches on external
 * thread ids, binds and clears external thread associations (per thread, current thread or
 * connection), and gets or sets objects kept per external thread under the ThreadLocalFactories
 * constants.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionCacheProviderFactory
{
	public ITransactionCacheProvider getProvider();
	
	public void setUseExternalThreadId();
	
	public boolean setExternalThreadId(String externalThreadId, Object thread, boolean useThread);
	
	public void clearExternalThread();
	
	public void clearExternalThread(Runnable thread);
	
	public void invalidateThreadsFromConnection(Object connection);
	
	public int getExternalThreadCount();
	
	public boolean isUseExternalThreadId();
	
	public <T> T getExternalThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories factory);
	
	/**
	 * @see #getExternalThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories)
	 */
	public <T> T getExternalThreadLocalObjectOrNull(IThreadLocalObjectFactory.ThreadLocalFactories factory);

	public Object setExternalThreadLocalObject(final IThreadLocalObjectFactory.ThreadLocalFactories factory, final Object data);
}
