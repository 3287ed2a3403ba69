/*
 * Caches, per class name, which tracers matched a class and which tracers' groups skip it, so
 * repeat requests read bits instead of rerunning the matchers. getCacheLine returns either a
 * stored finished line or a new builder that computes answers on demand and sets one bit per true
 * result. commitCacheLine then freezes that builder and stores it. Finished lines only read those
 * bits, so a tracer index never queried before commit reads as false.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.MethodSettingsApplier;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.adt.ConcurrentHighPerformanceLRUHashMap;
import com.dorratra.util.adt.IFlushable;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class MethodSpanningCache implements IFlushable {
  private final ICompilerLog fLog;

  /**
   * Holds only committed lines keyed by IClassName; commitCacheLine is the only code that adds
   * entries.
   */
  private final Map fCache;

  public MethodSpanningCache(ICompilerLog aLog, int aLimit) {
    fLog = aLog;
    fCache = new ConcurrentHighPerformanceLRUHashMap(aLimit);
  }

  /**
   * The size is read before clearing so the log reports how many lines were dropped; the shared
   * bit-set list in FinishedCacheLine is left as it is.
   */
  public void IFlushable_flush() {
    int x = fCache.size();
    fCache.clear();
    fLog.ICompilerLog_logMessage("Method spanning cache was flushed:::" + x + " elements removed");
  }

  private long fHit;

  private long fMiss;

  /**
   * A new builder is not stored on a miss; the caller must hand it to commitCacheLine after
   * querying each tracer, or the next call for this class misses again.
   */
  public IMethodSpanningCacheLine getCacheLine(IModeledClass aClass, int tracerCount) {
    IClassName key = aClass.getClassName();
    IMethodSpanningCacheLine cacheLine = (IMethodSpanningCacheLine)fCache.get(key);
    if (cacheLine == null) {
      fMiss++;
      cacheLine = new CacheLineBuilder(fLog, aClass, tracerCount);
    } else {
      fHit++;
    }
    return cacheLine;
  }

  /**
   * A line taken from the cache reports needsCommit false and is left alone; a builder is frozen
   * and replaces any earlier line for this class name.
   */
  public void commitCacheLine(IModeledClass aClass, IMethodSpanningCacheLine cacheLine) {
    if (cacheLine.needsCommit()) {
      IMethodSpanningCacheLine commitedCopy = cacheLine.commit();
      fCache.put(aClass.getClassName(), commitedCopy);
    }
  }

  public void invalidateMethodSpanningCache() {
    fCache.clear();
  }

  private static class CacheLineBuilder implements IMethodSpanningCacheLine {
    private final ICompilerLog fLog;

    private final IModeledClass fModeledClass;

    private BitSet fTracerGroupSkips;

    private BitSet fTracerMatches;

    /**
     * Memoizes the applier's skip decision per TracerGroup: with tracers 2 and 5 in group G, the
     * call for 2 asks the applier and the call for 5 reuses the stored answer, setting both bits
     * if it was true.
     */
    private final HashMap fMap;

    private boolean fCommitted;

    public CacheLineBuilder(ICompilerLog log, IModeledClass targetClass, int tracerCount) {
      fLog = log;
      fModeledClass = targetClass;
      fMap = new HashMap();
      fTracerGroupSkips = new BitSet(tracerCount);
      fTracerMatches = new BitSet(tracerCount);
    }

    private void cleanupBits() {
      fTracerGroupSkips = null;
      fTracerMatches = null;
    }

    public boolean doesTracerMatchClass(MethodTracer t, int tracerIndex) {
      Assertion.wilyAssert(false);
      Assertion.wilyAssert(false);
      boolean result = t.getClassMatcher().IClassMatcher_matches(fModeledClass);
      if (result) fTracerMatches.set(tracerIndex);
      return result;
    }

    public boolean shouldSkipClassForTracerGroup(TracerGroup group, MethodSettingsApplier applier, int tracerIndex) {
      Assertion.wilyAssert(false);

      Assertion.wilyAssert(false);

      Boolean wrappedResult = (Boolean)fMap.get(group);

      if (wrappedResult == null) {
        boolean result = applier.shouldSkipClassForTracerGroup(group);
        wrappedResult = result ? Boolean.TRUE : Boolean.FALSE;
        fMap.put(group, wrappedResult);
      }
      boolean finalAnswer = wrappedResult == Boolean.TRUE;
      if (finalAnswer) fTracerGroupSkips.set(tracerIndex);
      return finalAnswer;
    }

    public boolean needsCommit() {
      return !fCommitted;
    }

    /**
     * The bit sets pass to the finished line and are then dropped, so a committed builder must not
     * be queried again; a second commit throws IllegalStateException.
     */
    public IMethodSpanningCacheLine commit() {
      if (!needsCommit()) throw new IllegalStateException();
      FinishedCacheLine finishedLine = new FinishedCacheLine(fTracerGroupSkips, fTracerMatches, fLog);
      cleanupBits();
      fCommitted = true;
      return finishedLine;
    }
  }

  private static class FinishedCacheLine implements IMethodSpanningCacheLine {
    private final ICompilerLog fLog;

    private final static ArrayList fBitSetCache = new ArrayList();

    private static int kHitCount;

    private static int kMissCount;

    public FinishedCacheLine(BitSet tracerGroupSkips, BitSet tracerMatches, ICompilerLog log) {
      Assertion.wilyAssert(false);
      Assertion.wilyAssert(false);
      fLog = log;
      fTracerGroupSkips = retrieveCachedCopyIfExists(tracerGroupSkips);
      fTracerMatches = retrieveCachedCopyIfExists(tracerMatches);
      tracerGroupSkips = null;
      tracerMatches = null;
    }

    /**
     * Linear scan using BitSet.equals, which compares set bits and ignores the size hint: if two
     * classes both matched tracers 0 and 3, the second line reuses the first line's BitSet, so
     * shared sets must never be modified.
     */
    BitSet retrieveCachedCopyIfExists(BitSet bits) {
      for (int x = 0; x < fBitSetCache.size(); x++) {
        BitSet cache = (BitSet)fBitSetCache.get(x);
        if (bits.equals(cache)) {
          return cache;
        }
      }
      fBitSetCache.add(bits);
      return bits;
    }

    public boolean doesTracerMatchClass(MethodTracer t, int tracerIndex) {
      return fTracerMatches.get(tracerIndex);
    }

    public boolean shouldSkipClassForTracerGroup(TracerGroup group, MethodSettingsApplier applier, int tracerIndex) {
      return fTracerGroupSkips.get(tracerIndex);
    }

    public boolean needsCommit() {
      return false;
    }

    public IMethodSpanningCacheLine commit() {
      return this;
    }

    private final BitSet fTracerGroupSkips;

    private final BitSet fTracerMatches;
  }
}
