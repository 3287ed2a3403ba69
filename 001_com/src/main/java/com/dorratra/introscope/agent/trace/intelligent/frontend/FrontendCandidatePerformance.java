package com.dorratra.introscope.agent.trace.intelligent.frontend;

import com.dorratra.util.clock.MasterClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * How an entry point candidate has done since it was tracked: the transactions it completed, and
 * when it was tracked or its state last changed.
 */
public class FrontendCandidatePerformance {

     private final AtomicInteger fCompletedTransactionCount = new AtomicInteger(0);
     private final AtomicLong fTimeStamp = new AtomicLong(MasterClock.currentTimeMillis());

     /**
      * @param probeInfoIndex the candidate's probe index, which the analyzer keeps it under.
      */
     public FrontendCandidatePerformance(int probeInfoIndex)
     {
     }

     public int getCompletedTransactionCount()
     {
          return fCompletedTransactionCount.get();
     }

     public void incrementCompletedTransactionCount()
     {
          fCompletedTransactionCount.incrementAndGet();
     }

     public long getTimeStamp()
     {
          return fTimeStamp.get();
     }

     /**
      * Restarts the time only; the completed transactions stay counted.
      */
     public void resetTime()
     {
          fTimeStamp.set(MasterClock.currentTimeMillis());
     }
}
