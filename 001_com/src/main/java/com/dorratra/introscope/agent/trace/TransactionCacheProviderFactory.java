/*
 * Hands out one shared TransactionCacheProvider, held in a static final field and created once
 * when the class is initialised; getProvider returns that same instance on every call. The
 * external thread id methods keep no state: the void ones do nothing and the queries return false,
 * 0 or null.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;

/**
 * This is a non-functional implementation of temporal caches.
 */
public class TransactionCacheProviderFactory implements ITransactionCacheProviderFactory {
  private static final ITransactionCacheProvider kTransactionCacheProvider = new TransactionCacheProvider();

  public ITransactionCacheProvider getProvider() { return kTransactionCacheProvider; }

  public void    setUseExternalThreadId() { }
  /**
   * This reports false for every thread id, connection and needNew value.
   */
  public boolean setExternalThreadId(String threadId, Object connection, boolean needNew) { return false; }
  public void    invalidateThreadsFromConnection(Object connection) { }
  public int     getExternalThreadCount() { return 0; }
  public boolean isUseExternalThreadId() { return false; }

  /**
   * Both lookup variants return null for every factory id. The OrNull form therefore behaves
   * exactly like the plain one.
   */
  public <T> T   getExternalThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories factoryId) { return null; }
  public <T> T   getExternalThreadLocalObjectOrNull(IThreadLocalObjectFactory.ThreadLocalFactories factoryId) { return null; }
  public Object  setExternalThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories factoryId, Object value) { return null; }
  public void    clearExternalThread() { }
  public void    clearExternalThread(Runnable myThread) { }
}
