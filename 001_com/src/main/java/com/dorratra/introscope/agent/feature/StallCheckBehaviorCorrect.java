/*
 * Periodic stall check that reports stalled components and aborts overlong transactions for the
 * threads tracked in StallFeatureBase's stall points. Each run first settles finished stalls and
 * the async stack, then visits every live tracked thread. If the thread's transaction should be
 * aborted, it is; otherwise the top stack element, or failing that its nearest stalled ancestor,
 * is counted as a stall in its own repositories and in upstream ones that subscribed. A per-thread
 * set keeps any one repository from being incremented twice for the same thread in one run.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.async.AsyncVirtualStack;
import com.dorratra.introscope.agent.remote.RemoteThread;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final class StallCheckBehaviorCorrect  implements ITimestampedRunnable
    {
        /**
         * True in either of the two lowest overhead modes, in which the whole check is skipped for
         * this tick.
         */
        private static boolean checkWithOverheadMgr() {
            return OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode() || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode();
        }

        /**
         * Runs once per heartbeat with the tick time; every threshold comparison below uses this
         * one timestamp rather than reading the clock again.
         */
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
          if (checkWithOverheadMgr()) {
            return;
          }
          // Finished stalls are settled before new ones are looked for, then async stacks are
          // checked with the stall and async abort thresholds.
          StallFeatureBase.checkAndDecrementStallsIfFinished();
          AsyncVirtualStack.runStallCheck(StallFeatureBase.sStallThreshold.get(), StallFeatureBase.sTxnAsyncAbortThreshold.get());
          // Cutoff handed to the stalled test: with now 100000 and a stall threshold of 30000 it
          // is 70000.
          long stalledStart = nowInMillis - StallFeatureBase.sStallThreshold.get();
          final WilyTransactionStructure structure = WilyTransactionStructure.getInstance();
          Iterator i = StallFeatureBase.getStallPointsEntrySet().iterator();
          while (i.hasNext())
          {
            Map.Entry entry = (Map.Entry)i.next();
            // New set per entry, so a repository shared by the top element and an ancestor is
            // counted once for this thread, but can count again for another thread.
            Set reportedRepositories = new HashSet();
            try
            {
              // Keys are weak references; a collected thread yields null, which fails both
              // instanceof tests and falls to the removal branch.
              Runnable t = (Runnable)((WeakReference)entry.getKey()).get();
              if (((((t instanceof Thread)) && (((Thread)t).isAlive())) || ((t instanceof RemoteThread) && (((RemoteThread)t).isAlive()))))
              {
                StallPoint stallPoint = (StallPoint)entry.getValue();
                if (stallPoint == null) {
                  continue;
                }

                IStackElement currentInvocationData = stallPoint.getData();
                if (currentInvocationData == null) {
                  continue;
                }

                // Abort takes precedence: a transaction past the abort threshold is aborted this
                // tick and not reported as stalled.
                if (StallCheckBehaviorCorrect.shouldAbortTransaction(currentInvocationData, nowInMillis)) {
                  StallCheckBehaviorCorrect.this.abortTransaction(currentInvocationData, nowInMillis);

                }
                else if ((!StallFeatureBase.hasAlreadyReported(currentInvocationData)) && (!currentInvocationData.isTransactionAborted())) {
                  boolean isTopComponentOnStackStalled = StallCheckBehaviorCorrect.isComponentStalled(currentInvocationData, stalledStart, structure);
                  if (isTopComponentOnStackStalled) {
                    StallCheckBehaviorCorrect.incrementSelfRepositories(reportedRepositories, currentInvocationData, nowInMillis);
                    StallCheckBehaviorCorrect.incrementUpStreamRepositoriesIfSubscribed(reportedRepositories, currentInvocationData, nowInMillis);
                    // A successful report skips straight to the next entry; the debug lines below
                    // run only when reportStall returns false.
                    if (StallFeatureBase.reportStall(currentInvocationData)) continue;
                    structure.getAgent().IAgent_getModuleFeedback().debug("Top of the stack stalled, but no root component.");
                    structure.getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("InvocationData: ").append(currentInvocationData.getComponentName()).toString());


                  }
                  else
                  {
                    // When the top element is not stalled, the search starts at its parent and the
                    // first stalled ancestor, if not already reported, is counted instead.
                    IStackElement stalledParent = StallCheckBehaviorCorrect.findStalledParentIfAny(currentInvocationData.getParent(), nowInMillis, stalledStart, structure);
                    if ((stalledParent != null) && (!StallFeatureBase.hasAlreadyReported(stalledParent))) {
                      StallCheckBehaviorCorrect.incrementSelfRepositories(reportedRepositories, stalledParent, nowInMillis);
                      StallCheckBehaviorCorrect.incrementUpStreamRepositoriesIfSubscribed(reportedRepositories, stalledParent, nowInMillis);
                      if (!StallFeatureBase.reportStall(stalledParent)) {
                        structure.getAgent().IAgent_getModuleFeedback().debug("Thousand paper cuts stall, but no top component.");
                        structure.getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("InvocationData: ").append(currentInvocationData.getComponentName()).toString());
                      }
                    }
                  }
                }
              } else {
                // Threads that are no longer alive, or were collected, are dropped from the stall
                // points so later runs skip them.
                StallFeatureBase.getStallPoints().removeWeak(t);
              }
            } catch (NoSuchElementException e) {
            } catch (IllegalStateException e1) {
            } catch (TransactionTransitionException tte) {
            }
            catch (Exception e) {
              structure.getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("Unexpected error in handling stall check for thread ").append(entry.getKey()).toString(), e);
              if (structure.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
                structure.getAgent().IAgent_getModuleFeedback().debug(e.getMessage(), e);
            } finally {
              // Runs whether the entry succeeded or threw, so no repository carries over into the
              // next thread's dedup set.
              reportedRepositories.clear();
            }
          }
        }

        /**
         * Delegates to StallFeatureBase with only the element and the cutoff.
         */
        private static boolean isComponentStalled(IStackElement currentInvocationData, long stallStart, WilyTransactionStructure structure)
        {
          return StallFeatureBase.isComponentStalled(currentInvocationData, stallStart);
        }

        /**
         * Elements marked INotAnOldModeStallSubscriber are left untouched, not even flagged as
         * stalled. Old-mode subscribers count in their own accumulator; all others count in the
         * repository of each start cursor's stall subscriber.
         */
        private static void incrementSelfRepositories(Set vetoedRepositories, IStackElement currentInvocationData, long nowInMillis)
        {
          if (!(currentInvocationData instanceof INotAnOldModeStallSubscriber)) {
            if ((currentInvocationData instanceof IOldModeStallSubscriber)) {
              IOldModeStallSubscriber oldSubscriber = (IOldModeStallSubscriber)currentInvocationData;
              StallCheckBehaviorCorrect.updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis, oldSubscriber, false);
            } else {
              for (int j = 0; j < currentInvocationData.getStartCursorsCount(); j++) {
                ITransactionElement wte = currentInvocationData.getStartCursorAt(j);
                if (wte != null) {
                  IStallSubscriber stallSub = wte.getStallSubscriber();
                  if (stallSub != null) {
                    StallCheckBehaviorCorrect.updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis, stallSub, false);
                  }
                }
              }
            }
            // Marks the element stalled even when none of its cursors had a subscriber or a
            // repository to count in.
            currentInvocationData.setStalled();
          }
        }

        /**
         * Returns the closest stalled element at or above parentInvocationData, or null if none is
         * found before the chain ends.
         */
        private static IStackElement findStalledParentIfAny(IStackElement parentInvocationData, long nowInMillis, long stallStart, WilyTransactionStructure structure)
        {
          int stackRecursionCounter = 0;
          IStackElement pivot = parentInvocationData;
          while (pivot != null) {
            boolean isComponentStalled = StallCheckBehaviorCorrect.isComponentStalled(pivot, stallStart, structure);
            if (isComponentStalled) {
              return pivot;
            }
            pivot = pivot.getParent();
            // Throws once more than kMaxRecursive plus one ancestors have been tested without a
            // hit, treating the chain as corrupted.
            if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
              throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
            }

          }

          return null;
        }

        /**
         * Walks every ancestor above the stalled element. Old-mode ancestors are always counted,
         * and InvocationData ancestors only through subscribers that opted into downstream stalls.
         */
        private static void incrementUpStreamRepositoriesIfSubscribed(Set vetoedRepositories, IStackElement currentInvocationData, long nowInMillis)
        {
          IStackElement pivot = currentInvocationData.getParent();
          int stackRecursionCounter = 0;
          while (pivot != null) {
            // Already reported ancestors are skipped but still count toward the depth limit, so a
            // long run of them can trigger the corrupted-stack exception.
            if (StallFeatureBase.hasAlreadyReported(pivot)) {
              pivot = pivot.getParent();
              if (stackRecursionCounter++ <= StackRecursionHelper.kMaxRecursive) continue;
              throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
            }
          
            // Ancestors that are neither old-mode subscribers nor InvocationData fall through here
            // without being counted, and the walk moves to their parent.
            if (!(pivot instanceof INotAnOldModeStallSubscriber)) {
              if ((pivot instanceof IOldModeStallSubscriber)) {
                IOldModeStallSubscriber oldSubscriber = (IOldModeStallSubscriber)pivot;
                StallCheckBehaviorCorrect.updateStallRepository(vetoedRepositories, pivot, nowInMillis, oldSubscriber, true);
              }
              else if ((pivot instanceof InvocationData)) {
                for (int j = 0; j < pivot.getStartCursorsCount(); j++) {
                  ITransactionElement wte = pivot.getStartCursorAt(j);
                  if (wte != null) {
                    IStallSubscriber stallSub = wte.getStallSubscriber();
                    if ((stallSub != null) && 
                      (stallSub.subscribeToDownstreamStalls())) {
                      StallCheckBehaviorCorrect.updateStallRepository(vetoedRepositories, pivot, nowInMillis, stallSub, true);
                    }
                  }
                }
              }
            }
            pivot = pivot.getParent();
            if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
              throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
          }
        }

        /**
         * The accumulator is picked with the inverse of isSubscriber, so the self path asks with
         * true and the upstream path with false. A null accumulator is only logged.
         */
        private static void updateStallRepository(Set vetoedRepositories, IStackElement invocationData, long nowInMillis, IOldModeStallSubscriber stallSub, boolean isSubscriber)
        {
          IIntegerFluctuatingCounterDataAccumulatorWrapper sds = stallSub.getSubscriptionStallAccumulator(!isSubscriber);
          if (sds != null) {
            // The set keeps one accumulator from being incremented twice within one thread's
            // check; a repeat leaves the element's stalled flag as it is.
            if (!vetoedRepositories.contains(sds)) {
              sds.getAccumulator().IIntegerFluctuatingCounterDataAccumulator_increment(sds.getSnapshot());
              vetoedRepositories.add(sds);
              // Records which element reported into this accumulator in StallFeatureBase,
              // alongside the increment.
              StallFeatureBase.addReportingInvocationData(invocationData, sds);
              invocationData.setStalled();
            } 
          } else WilyTransactionStructure.getInstance().getAgent().IAgent_getModuleFeedback().debug(new StringBuilder().append("startsub ").append(stallSub.toString()).append(" does not have a local stall repository").toString());
        }

        /**
         * Counts one stall in the subscriber's local repository, stamped with the tick time rather
         * than an element time; a null or already used repository is skipped without logging.
         */
        private static void updateStallRepository(Set vetoedRepositories, IStackElement invocationData, long nowInMillis, IStallSubscriber stallSub, boolean isSubscriber)
        {
          IRepository sds = stallSub.getLocalStallRepository();
          if ((sds != null) && (!vetoedRepositories.contains(sds))) {
            int hashcode = invocationData.hashCode();
            sds.update(UpdaterFactory.getIncreasingUpdater(), 0L, nowInMillis, hashcode);

            vetoedRepositories.add(sds);
            StallFeatureBase.addReportingInvocationData(invocationData, sds);
            invocationData.setStalled();
          }
        }

        /**
         * Aborting applies only when the cache helper uses external thread ids and the threshold
         * is positive; e.g. threshold 60000, now 200000 and start 130000 give 130000 < 140000, so
         * abort.
         */
        private static boolean shouldAbortTransaction(IStackElement data, long nowInMillis) {
          ITransactionCacheProviderFactory stack = InvocationData.getCacheHelper();
          if (stack.isUseExternalThreadId()) {
            long th = StallFeatureBase.sTxnAbortThreshold.get();
            return (th > 0L) && (data.getWallClockStartTime() < nowInMillis - th);
          }
          return false;
        }

        /**
         * Reports the elapsed time in the exception text, e.g. start 130000 at now 200000 gives
         * 70000 ms, and hands the element to the structure's asynchronous abort.
         */
        private void abortTransaction(IStackElement data, long nowInMillis) {
          long timeTaken = nowInMillis - data.getWallClockStartTime();
          WilyTransactionStructure.getInstance().abortTransactionAsync(new TransactionTransitionException(String.format("Transaction took %d ms which is more than threshold %d ms set for aborting transaction", new Object[] { Long.valueOf(timeTaken), Long.valueOf(StallFeatureBase.sTxnAbortThreshold.get()) })), data);
        }
    }
