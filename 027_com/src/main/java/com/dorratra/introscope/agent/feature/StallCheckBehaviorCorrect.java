/*
 * Periodic stall scan over the per-thread stall points held in StallFeatureBase. Each run first
 * skips entirely in the two lowest overhead modes, then settles finished stalls and asynchronous
 * stacks before walking every entry. For each live thread it may abort an over-age transaction.
 * Otherwise it looks for a stalled element: the top of the stack first, then the nearest stalled
 * ancestor. It increments that element's stall repositories and those of upstream subscribers,
 * using a per-entry set so each repository counts at most once. The element is then recorded
 * through reportStall so later runs skip it.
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

final class StallCheckBehaviorCorrect implements ITimestampedRunnable
{
    /**
     * Returns true only in LOW_WITH_ONLY_FRONTEND_BACKEND or ABSOLUTE_LOW mode, and execute then
     * returns before doing any stall work.
     */
    private static boolean checkWithOverheadMgr(){
        if (!(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
                || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode())){
            return false;
        }
        return true;
    }
    
    public void ITimestampedRunnable_execute(long nowInMillis)
    {
        if(checkWithOverheadMgr()){
            return;
        }
        
        // Finished stalls are settled and the asynchronous stacks are checked before the
        // synchronous scan, both using the current threshold values.
        StallFeatureBase.checkAndDecrementStallsIfFinished();
        AsyncVirtualStack.runStallCheck(StallFeatureBase.sStallThreshold.get(), StallFeatureBase.sTxnAbortThreshold.get());
         
        // Cutoff handed to the stall test, for example now 10000 with threshold 3000 gives 7000.
        long stalledStart = nowInMillis - StallFeatureBase.sStallThreshold.get();
        
        WilyTransactionStructure structure = WilyTransactionStructure.getInstance();
            
        Runnable t = null;
        
        Iterator i = StallFeatureBase.getStallPointsEntrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            
            // A new set for each thread entry limits the per-repository deduplication to one
            // thread's report in one run.
            Set reportedRepositories = new HashSet();
            
            try {
                
                // A cleared weak reference yields null, which fails both liveness tests below and
                // so takes the removal path.
                t = (Runnable) ((WeakReference) entry.getKey()).get();
                
                // Only a live Thread or a live RemoteThread keeps its entry; anything else is
                // removed and skipped.
                if (!((t instanceof Thread) && ((Thread)t).isAlive()) && !(( t instanceof RemoteThread ) && ((RemoteThread)t).isAlive()) ) {
                    StallFeatureBase.getStallPoints().removeWeak(t);
                    continue;
                }
                    
                StallPoint stallPoint = (StallPoint) entry.getValue();
                if (stallPoint == null) {
                    continue;
                }
                
                IStackElement currentInvocationData = stallPoint.getData();
                if (currentInvocationData == null) {
                    continue;
                }
                
                // The abort test runs before the already-reported test, so a stall reported in an
                // earlier run can still lead to an abort.
                if (shouldAbortTransaction(currentInvocationData, nowInMillis))
                {
                    abortTransaction(currentInvocationData, nowInMillis);
                    continue;
                }
               
                // Already reported or aborted elements are skipped so a stall is not counted twice
                // across runs.
                if (StallFeatureBase.hasAlreadyReported(currentInvocationData)
                        || currentInvocationData.isTransactionAborted()) {
                    continue;
                }
                
                // is the component stalled?
                boolean isTopComponentOnStackStalled = isComponentStalled(currentInvocationData, stalledStart, structure);
                // Self repositories are updated before upstream ones with the same set, so a
                // repository reached both ways counts once. The continue skips the parent search
                // once the top has been handled.
                if (isTopComponentOnStackStalled) {
                    incrementSelfRepositories(reportedRepositories, currentInvocationData, nowInMillis);
                    incrementUpStreamRepositoriesIfSubscribed(reportedRepositories, currentInvocationData, nowInMillis);
                    if(!StallFeatureBase.reportStall(currentInvocationData)){
                        structure.getAgent().IAgent_getModuleFeedback().debug("Top of the stack stalled, but no root component.");
                        structure.getAgent().IAgent_getModuleFeedback().debug("InvocationData: " + currentInvocationData.getComponentName());
                    }
                    continue;
                }
                
                // look for a stalled parent that has not been
                // reported yet
                IStackElement stalledParent = findStalledParentIfAny(currentInvocationData.getParent(), nowInMillis, stalledStart, structure);
                // A stalled ancestor is counted only if it has not been reported before; when the
                // search finds nothing, the entry produces no update.
                if (stalledParent != null && !StallFeatureBase.hasAlreadyReported(stalledParent)) {
                    incrementSelfRepositories(reportedRepositories, stalledParent, nowInMillis);
                    incrementUpStreamRepositoriesIfSubscribed(reportedRepositories, stalledParent, nowInMillis);
                    if(!StallFeatureBase.reportStall(stalledParent)){
                        structure.getAgent().IAgent_getModuleFeedback().debug("Thousand paper cuts stall, but no top component.");
                        structure.getAgent().IAgent_getModuleFeedback().debug("InvocationData: " + currentInvocationData.getComponentName());
                    }
                }
            } 
            catch (NoSuchElementException e) {
                /**
                 * do nothing, the thread either has an empty stack, or has no
                 * defined stall points on its stack
                 */
            } catch (TransactionTransitionException e) {
                /**
                 * do nothing, a sudden change to the stack during stall analysis can potentially cause odd behavior, a lock should not be held on the stack
                 */
            } catch (IllegalStateException e) {
                /**
                 * do nothing, a sudden change to the stack during stall analysis can potentially cause odd behavior, a lock should not be held on the stack
                 */
            } catch (Exception e) {
                // Any other failure is logged and the loop moves on to the next thread entry
                // instead of ending the run.
                structure.getAgent().IAgent_getModuleFeedback().debug("Unexpected error in handling stall check for thread " + entry.getKey(), e);
                if (structure.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                    structure.getAgent().IAgent_getModuleFeedback().debug(e.getMessage(), e);
                }
            } finally {
                reportedRepositories.clear();
            }
        }
    }
    
    private static boolean isComponentStalled(
        IStackElement currentInvocationData,
        long stallStart,
        WilyTransactionStructure structure)
    {
        // Delegates to StallFeatureBase with the cutoff computed in execute.
        return StallFeatureBase.isComponentStalled(currentInvocationData, stallStart);
    }
    
    private static void incrementSelfRepositories(
        Set vetoedRepositories,
        IStackElement currentInvocationData,
        long nowInMillis)
    {
        // Elements marked INotAnOldModeStallSubscriber return here without updates and without
        // being marked stalled.
        if (currentInvocationData instanceof INotAnOldModeStallSubscriber){
            return;
        }
        
        if (currentInvocationData instanceof IOldModeStallSubscriber) {
            IOldModeStallSubscriber old_stallSub = (IOldModeStallSubscriber) currentInvocationData;
            // An old-mode element is its own subscriber and uses the self accumulator
            // (isSubscriber false). Otherwise every start cursor's stall subscriber is updated,
            // whether or not it subscribes to downstream stalls.
            updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis, old_stallSub, false);
        } else {
            for(int j = 0; j < currentInvocationData.getStartCursorsCount(); j++){
                ITransactionElement wte = currentInvocationData.getStartCursorAt(j);
                    
                if(wte != null){
                    IStallSubscriber stallSub = wte.getStallSubscriber();
                    if (stallSub != null){
                        updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis, stallSub, false);
                    }
                }
            }
        }
        
        // Every path that reaches this point marks the element stalled, even when no repository
        // was updated.
        currentInvocationData.setStalled();
    }
    
    private static IStackElement findStalledParentIfAny(
        IStackElement parentInvocationData,
        long nowInMillis,
        long stallStart,
        WilyTransactionStructure structure)
    {
        int stackRecursionCounter = 0;
        
        // Returns the first element, starting at the given parent, that passes the stall test, or
        // null after the root. The (kMaxRecursive + 2)th element examined without a match throws
        // instead.
        for (IStackElement pivot = parentInvocationData; pivot != null; pivot = pivot.getParent()) {
            
            if (isComponentStalled(pivot, stallStart, structure)) {
                return pivot;
            }
            
            if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
                throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
            }
        }
        
        return null;
    }
    
    private static void incrementUpStreamRepositoriesIfSubscribed(
        Set vetoedRepositories,
        IStackElement currentInvocationData,
        long nowInMillis)
    {
        int stackRecursionCounter = 0;
        
        /**
         * now go up the parent hierarchy, skipping elements that were already
         * reported; old mode subscribers are updated directly, otherwise the
         * start cursors subscribed to downstream stalls
         */
        for (IStackElement pivot = currentInvocationData.getParent(); pivot != null; pivot = pivot.getParent()) {
            
            // Already reported ancestors are skipped but still count toward the depth limit.
            if (StallFeatureBase.hasAlreadyReported(pivot)) {
                if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
                    throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
                }
                continue;
            }
            
            // Old-mode ancestors are updated as subscribers (isSubscriber true). InvocationData
            // ancestors are updated only through cursors that subscribe to downstream stalls.
            // Other element types, and those marked INotAnOldModeStallSubscriber, are only counted
            // toward the depth limit.
            if (pivot instanceof INotAnOldModeStallSubscriber) {
                // not & old : do nothing
            }
            else if (pivot instanceof IOldModeStallSubscriber) {
                IOldModeStallSubscriber old_stallSub = (IOldModeStallSubscriber) pivot;
                updateStallRepository(vetoedRepositories, pivot, nowInMillis, old_stallSub, true);
            }
            else if (pivot instanceof InvocationData) {
                for (int j=0; j<pivot.getStartCursorsCount(); j++) {
                    ITransactionElement wte = pivot.getStartCursorAt(j);
                    
                    if (wte != null){
                        IStallSubscriber stallSub = wte.getStallSubscriber();
                        if (stallSub != null && stallSub.subscribeToDownstreamStalls()) {
                            updateStallRepository(vetoedRepositories, pivot, nowInMillis, stallSub, true);
                        }
                    }
                }
            }
            
            if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
                throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
            }
        }
    }
    
    private static void updateStallRepository(Set vetoedRepositories, IStackElement invocationData, long nowInMillis, IOldModeStallSubscriber stallSub, boolean isSubscriber)
    {
        // The accumulator is selected with the negated flag: the element's own stall passes true,
        // an upstream report passes false.
        IIntegerFluctuatingCounterDataAccumulatorWrapper sds = stallSub.getSubscriptionStallAccumulator(!isSubscriber);
        
        if (sds != null){
            // A repository already in the set is left alone, and the element is then neither
            // recorded nor marked stalled through this repository.
            if (!vetoedRepositories.contains(sds)){
                sds.getAccumulator().IIntegerFluctuatingCounterDataAccumulator_increment(sds.getSnapshot());
                vetoedRepositories.add(sds);
                StallFeatureBase.addReportingInvocationData(invocationData, sds);
                invocationData.setStalled();
            }
        }
        else {
            // A null accumulator is only logged and changes no state.
            WilyTransactionStructure.getInstance().getAgent().IAgent_getModuleFeedback().debug("startsub " + stallSub.toString() + " does not have a local stall repository" );
        }
    }
    
    private static void updateStallRepository(Set vetoedRepositories, IStackElement invocationData, long nowInMillis, IStallSubscriber stallSub, boolean isSubscriber)
    {
        IRepository sds = stallSub.getLocalStallRepository();
        // New-mode update: a missing or already used repository skips the increment, the recording
        // and setStalled.
        if (sds != null && !vetoedRepositories.contains(sds)){
            int hashcode = invocationData.hashCode();
            // Increments with the increasing updater, value 0, the run time and the element's hash
            // code.
            sds.update(UpdaterFactory.getIncreasingUpdater(), 0, nowInMillis, hashcode);
            vetoedRepositories.add(sds);
            StallFeatureBase.addReportingInvocationData(invocationData, sds);
            invocationData.setStalled();
        }
    }
    
    private static boolean shouldAbortTransaction(IStackElement data, long nowInMillis)
    {
        
        ITransactionCacheProviderFactory stack = InvocationData.getCacheHelper();
        
        // Aborting applies only when the cache helper uses external thread ids; otherwise stalls
        // are never aborted here.
        if (!stack.isUseExternalThreadId())
        {
            return false;
        }
        
        long th = StallFeatureBase.sTxnAbortThreshold.get();
        // A threshold of 0 or less turns aborting off. With a threshold of 60000 and now 100000,
        // any start before 40000 aborts.
        if (th > 0 && data.getWallClockStartTime() < (nowInMillis - th) )
        {
            return true;
        }
        
        return false;
    }
    
    private void abortTransaction(IStackElement data, long nowInMillis)
    {
        // Elapsed time for the message, for example start 30000 and now 100000 give 70000 ms,
        // reported with the threshold to the asynchronous abort.
        long timeTaken = nowInMillis - data.getWallClockStartTime();
        
        WilyTransactionStructure.getInstance().abortTransactionAsync(new TransactionTransitionException(String.format(
          "Transaction took %d ms which is more than threshold %d ms set for aborting transaction", timeTaken,
          StallFeatureBase.sTxnAbortThreshold.get())), data);
    }
    
}
