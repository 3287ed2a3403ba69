package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.remote.RemoteThread;
import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the per-thread objects used by the agent for tracking purposes: invocation stacks, app
 * maps etc. All of them are created lazily on demand.
 */
public final class ThreadLocals {
  final RemoteThread thread;
  final Object connection;
  /**
   * One slot per factory enum constant; each slot is addressed by the constant's ordinal.
   */
  static final int TLO_COUNT = IThreadLocalObjectFactory.ThreadLocalFactories.values().length;
  private final Object[] tlo = new Object[TLO_COUNT];

  ThreadLocals(RemoteThread thread, Object connection) {
    this.thread = thread;
    this.connection = connection;
  }

  /*
   * Returns the stored object without creating it. Agent code should use getThreadLocalObject,
   * which obtains thread-local objects either from the real thread or from remote thread locals.
   */
  final <T> T rawGet(IThreadLocalObjectFactory.ThreadLocalFactories factory) {
    // Unchecked cast; returns null if the object was never created, and never creates it.
    return (T) tlo[factory.ordinal()];
  }

  static final class ExternalThreadId {
    public String tid;
    public Object conn;
  }

  /**
   * Once set, no code here clears it, so every later lookup on every thread goes through the
   * external id first.
   */
  private static volatile boolean sUseExternalThreadId = false;
  /**
   * Per real thread, this records which external id and connection it is currently acting for. The
   * initial value has a null id, which makes lookups fall back to real thread locals.
   */
  private static final ThreadLocal<ExternalThreadId> sExternalThreadId =
      new ThreadLocal<ExternalThreadId>() {
        @Override
        public ExternalThreadId initialValue() {
          return new ExternalThreadId();
        }
      };

  /**
   * Shared across real threads and keyed by external id, so several real threads can work on one
   * entry in turn.
   */
  private static final Map<String, ThreadLocals> sExternalThreadMap =
      new ConcurrentHashMap<String, ThreadLocals>();

  private static final ThreadLocal<ThreadLocals> sThreadLocals =
      new ThreadLocal<ThreadLocals>() {
        @Override
        protected ThreadLocals initialValue() {
          // Real-thread entries carry a null thread and a null connection, so factories receive a
          // null Runnable for them.
          return new ThreadLocals(null, null);
        }
      };

  static {
    // initialize handlers to create instances of thread local objects on demand
    IThreadLocalObjectFactory.ThreadLocalFactories.VirtualStackFactory.setFactory(
        new IThreadLocalObjectFactory() {
          public Object makeNewThreadLocalObject(Runnable myThread) {
            return new VirtualStackCursor(myThread);
          }
        });
    IThreadLocalObjectFactory.ThreadLocalFactories.AppMapStackFactory.setFactory(
        new IThreadLocalObjectFactory() {
          public Object makeNewThreadLocalObject(Runnable myThread) {
            return new VirtualStack.AppMapCursor();
          }
        });
  }

  /** Public provider of transaction caches and external thread handling backed by these thread locals */
  public static final ITransactionCacheProviderFactory sCacheProviderFactory =
      new ITransactionCacheProviderFactory() {
        public ITransactionCacheProvider getProvider() {
          return getStack();
        }

        public void setUseExternalThreadId() {
          sUseExternalThreadId = true;
        }

        public boolean isUseExternalThreadId() {
          return sUseExternalThreadId;
        }

        public int getExternalThreadCount() {
          return sExternalThreadMap.size();
        }

        public final <T> T getExternalThreadLocalObject(
            IThreadLocalObjectFactory.ThreadLocalFactories factory) {
          return ThreadLocals.getThreadLocalObject(factory);
        }

        public final <T> T getExternalThreadLocalObjectOrNull(
            IThreadLocalObjectFactory.ThreadLocalFactories factory) {
          return ThreadLocals.getThreadLocalObjectOrNull(factory);
        }

        // Swaps the slot in whichever entry getThreadLocals resolves at this moment. Returns the
        // previous value, which may be null.
        public final Object setExternalThreadLocalObject(
            IThreadLocalObjectFactory.ThreadLocalFactories factory, Object replacement) {
          final int idx = factory.ordinal();
          final ThreadLocals threadLocals = ThreadLocals.getThreadLocals();
          Object previousValue = threadLocals.tlo[idx];
          threadLocals.tlo[idx] = replacement;
          return previousValue;
        }

        // An existing entry is reused as is, and true is returned even when createIfNew is false.
        // Its stored connection is not updated, but this thread's recorded connection is.
        public boolean setExternalThreadId(String id, Object conn, boolean createIfNew) {
          boolean retval = true;
          // The get and the put are not atomic. Two threads registering the same new id may both
          // create an entry, and the last put wins.
          ThreadLocals e = sExternalThreadMap.get(id);
          if (e == null) {
            if (createIfNew) {
              e = new ThreadLocals(new RemoteThread(id), conn);
            } else {
              // make pseudo thread locals only to do temporary thread wrap
              // make sure, the remote thread will be disposed
              e = new ThreadLocals(new RemoteThread(id), null);
              // The entry is still put into the map below, so later lookups of this id find a
              // killed RemoteThread.
              e.thread.kill();

              retval = false;
            }
            sExternalThreadMap.put(id, e);
          }
          ExternalThreadId etl = sExternalThreadId.get();
          etl.tid = id;
          etl.conn = conn;
          return retval;
        }

        // Works on the id this real thread last set. A null id makes ConcurrentHashMap.get throw
        // NullPointerException. The recorded id and connection are cleared afterwards, so later
        // lookups fall back to real thread locals.
        public void clearExternalThread() {
          final ExternalThreadId etl = sExternalThreadId.get();
          ThreadLocals ee = sExternalThreadMap.get(etl.tid);

          if (ee != null) {
            final VirtualStackCursor vc =
                ee.rawGet(IThreadLocalObjectFactory.ThreadLocalFactories.VirtualStackFactory);
            if (vc != null && vc.data != null) {
              WilyTransactionStructure.getInstance()
                  .abortTransaction(new TransactionTransitionException(""), vc.data);
            }
          }

          // Also false when ee is null.
          if (ee != null && ee.thread instanceof RemoteThread) {
            ee.thread.kill();
          }

          sExternalThreadMap.remove(etl.tid);
          etl.tid = null;
          etl.conn = null;
        }

        // Matches entries by equals on the thread, so every entry holding that thread is killed
        // and removed. Removal through a ConcurrentHashMap iterator is allowed while other threads
        // modify the map.
        public void clearExternalThread(Runnable thread) {
          if (!(thread instanceof RemoteThread)) {
            return;
          }

          java.util.Iterator<java.util.Map.Entry<String, ThreadLocals>> i =
              sExternalThreadMap.entrySet().iterator();
          while (i.hasNext()) {
            java.util.Map.Entry<String, ThreadLocals> e = i.next();
            ThreadLocals ee = e.getValue();
            if (ee != null && thread.equals(ee.thread)) {
              ((RemoteThread) thread).kill();
              i.remove();
            }
          }
        }

        public void invalidateThreadsFromConnection(Object conn) {
          java.util.Iterator<java.util.Map.Entry<String, ThreadLocals>> i =
              sExternalThreadMap.entrySet().iterator();
          while (i.hasNext()) {
            java.util.Map.Entry<String, ThreadLocals> e = i.next();
            ThreadLocals ee = e.getValue();
            // Connections are compared by identity, not equals.
            if (ee != null && ee.connection == conn) {
              VirtualStackCursor vc =
                  ee.rawGet(IThreadLocalObjectFactory.ThreadLocalFactories.VirtualStackFactory);
              if (vc != null && vc.data != null) {
                WilyTransactionStructure.getInstance()
                    .abortTransaction(new TransactionTransitionException(""), vc.data);
              } else {
                VirtualStack.abortTransaction();
              }

              if (ee.thread instanceof RemoteThread) {
                ee.thread.kill();
              }

              i.remove();
            }
          }
        }
      };

  /**
   * With the flag set and a non-empty id, an entry is created on demand using this thread's
   * recorded connection. A null or empty id logs a debug stack trace and uses the real thread's
   * own entry.
   */
  private static final ThreadLocals getThreadLocals() {
    if (sUseExternalThreadId) {
      ExternalThreadId etl = sExternalThreadId.get();
      String tid = etl.tid;
      if (tid == null || tid.length() == 0) {
        VirtualStack.fAgent
            .IAgent_getModuleFeedback()
            .debug(
                VirtualStack.kModule,
                "Using external thread id, but empty thread ID. Wil use real thread locals",
                new Throwable());
      } else {
        ThreadLocals e = sExternalThreadMap.get(tid);
        if (e == null) {
          e = new ThreadLocals(new RemoteThread(tid), etl.conn);
          sExternalThreadMap.put(tid, e);
        }
        return e;
      }
    }

    return sThreadLocals.get();
  }

  /**
   * Creates lazily and stores the result, so later calls return the same object. If a factory
   * returns null, it is called again on every request.
   */
  static final <T> T getThreadLocalObject(
      IThreadLocalObjectFactory.ThreadLocalFactories factory) {
    final ThreadLocals threadLocals = getThreadLocals();
    final int idx = factory.ordinal();
    final T obj = (T) threadLocals.tlo[idx];
    if (obj != null) return obj;

    // use specific factory to create that object on demand
    return (T) (threadLocals.tlo[idx] = factory.getFactory().makeNewThreadLocalObject(threadLocals.thread));
  }
  
  /**
   * Never creates; returns null for an empty slot.
   */
  static final <T> T getThreadLocalObjectOrNull(IThreadLocalObjectFactory.ThreadLocalFactories factory) {
    final ThreadLocals threadLocals = getThreadLocals();
    final int idx = factory.ordinal();
    return (T) threadLocals.tlo[idx];
  }

  /**
   * This object represents backed up collection of thread local object for replacement during
   * processing, and discarded after it
   */
  public static final class Backup {
    /**
     * One-shot: exactly one of finishProcessing or discard may succeed.
     */
    private final AtomicBoolean valid = new AtomicBoolean(true);
    private final Object[] tlo = new Object[TLO_COUNT];

    /**
     * Copies references only; the objects themselves are shared with the source.
     */
    private Backup(ThreadLocals tlo) {
      System.arraycopy(tlo.tlo, 0, this.tlo, 0, TLO_COUNT);
    }

    public boolean isValid() {
      return valid.get();
    }
    
    /**
     * Must run on the same thread and external id as saveAside, because the target entry is
     * resolved at call time. The job sees the saved objects. Afterwards the objects in use before
     * this call are put back, and anything the job stored into the slots is dropped.
     */
    public final void finishProcessing(Runnable job) {
      // CAS to invalidate
      if (valid.compareAndSet(/*expect*/ true, /*set false*/false) == false) {
        // A second call, or a call after discard, lands here.
        throw new IllegalArgumentException(
            "Backup was already processed/discarded, cannot process it second time");
      }

      // swap backed up and released collection of objects
      Object[] temp = new Object[TLO_COUNT];
      ThreadLocals threadLocals = getThreadLocals();
      System.arraycopy(threadLocals.tlo, 0, temp, 0, TLO_COUNT);
      System.arraycopy(tlo, 0, threadLocals.tlo, 0, TLO_COUNT);
      try {
        job.run();
      } finally {
        // return released array, and make backup hold empty array
        System.arraycopy(temp, 0, threadLocals.tlo, 0, TLO_COUNT);
        // Leaves the backup holding no references, even when the job throws.
        java.util.Arrays.fill(tlo, null);
      }
    }

    public final void discard() {
      if (valid.compareAndSet(/*expect*/ true, /*set false*/false) == false) {
        throw new IllegalArgumentException(
            "Backup was already processed/discarded, cannot discard it second time");
      }

      // clean collection to make it hold no objects
      java.util.Arrays.fill(tlo, null);
    }
  }

  /**
   * This operation saves existing collection of thread local objects into backup, and makes they
   * all empty. This is to temporarily hide thread intiialized objects form agent, and allow agent
   * to work with fresh objects. Be careful to pass backup object to finishProcessing() call to
   * restore saved state. It must be done anyway, even if exception occurs in agent.
   */
  public static Backup saveAside() {
    // Hides all slots, so the next getThreadLocalObject calls create fresh objects.
    ThreadLocals threadLocals = getThreadLocals();

    // backup it
    Backup backup = new Backup(threadLocals);
    // and hide from agent
    java.util.Arrays.fill(threadLocals.tlo, null);

    return backup;
  }

  static final VirtualStackCursor getStack() {
    return getThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories.VirtualStackFactory);
  }
  
  static final VirtualStackCursor getStackOrNull() {
    return getThreadLocalObjectOrNull(IThreadLocalObjectFactory.ThreadLocalFactories.VirtualStackFactory);
  }

  static final VirtualStack.AppMapCursor getAppMapStack() {
    return getThreadLocalObject(IThreadLocalObjectFactory.ThreadLocalFactories.AppMapStackFactory);
  }
  
  static final VirtualStack.AppMapCursor getAppMapStackOrNull() {
    return getThreadLocalObjectOrNull(IThreadLocalObjectFactory.ThreadLocalFactories.AppMapStackFactory);
  }

}
