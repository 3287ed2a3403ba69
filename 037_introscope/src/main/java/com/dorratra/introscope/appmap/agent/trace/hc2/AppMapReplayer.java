/*
 * Rebuilds the app-map context of an earlier point in a call stack so that work can run on an
 * app-map stack as if that context were still open, then tears the context down again. The public
 * entry points take an invocation and a tracer index. searchPreviousTracerAndExecute walks up the
 * parent invocations looking for an earlier replayer tracer that is not a name tracer, and
 * restarts it along with the application-name tracers on the path down from the root. Each
 * restarted tracer gets a shutdown callback in a singly linked chain, which the caller runs in a
 * finally block once the work is done. Failures other than ThreadDeath are swallowed and reported
 * through an optional feedback channel. replayAppNamesCrossProcess instead follows app-map parents
 * and hands each name tracer a shared cross-process cache.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SafeFeedbackWrapper;

import java.util.Stack;

public abstract class AppMapReplayer {
    private static final Module kModule = new Module("AppMapReplayer");
    /**
     * Stays null when no agent or module feedback is available, so every error report below first
     * checks it for null and otherwise drops the error silently.
     */
    private static final IModuleFeedbackChannel fFeedback;

    static {
        // Built in a local first so that the final field is assigned exactly once, even when the
        // agent lookup throws AgentNotAvailableException.
        IModuleFeedbackChannel workFeedback = null;
        try {
            IAgent agent = AgentShim.getAgent();
            if (agent != null) {
                IModuleFeedbackChannel nativeFeedback = AgentShim.getAgent().IAgent_getModuleFeedback();
                if (nativeFeedback != null) {
                    // The native channel is wrapped together with the agent's guaranteed counter
                    // and the value 20, and the wrapper's max-error hook is overridden to do
                    // nothing.
                    IModuleFeedbackChannel wrapped = new SafeFeedbackWrapper(nativeFeedback, agent.IAgent_getGuaranteedCounter(), 20) {
                        public void doOnMaxError(int kMaxReportedErrors) {
                        }
                    };
                    workFeedback = wrapped;
                }
            }
        }
        catch(AgentNotAvailableException e) {
            // ignore
        }
        fFeedback = workFeedback;
    }

    /**
     * One link in the shutdown chain: each restarted tracer gets one callback, and shutdown() runs
     * this link's action before passing on to nextCallback.
     */
    abstract static class AppMapReplayerTracerCallback {
        /**
         * Null marks the end of the chain, and searchPreviousTracerAndExecute appends name-tracer
         * callbacks here in the order they were started.
         */
        AppMapReplayerTracerCallback nextCallback;

        abstract void doShutdown();

        /**
         * Runs this link first and then recurses down the chain, so callbacks end in the order
         * they were linked, not in reverse. If one doShutdown throws, the links after it are
         * skipped.
         */
        void shutdown() {
            doShutdown();
            if (nextCallback != null) {
                nextCallback.shutdown();
            }
        }
    }

    /**
     * The work to run while the replayed tracers are active; it receives the same stack the
     * tracers were restarted on.
     */
    public abstract void executeAppMap(IAppMapStack stack);

    /**
     * Convenience overload that never skips the parent-tracer search. Its own catch only
     * duplicates the reporting already done inside the four-argument form.
     */
    public void replayAppMapOnStack(IStackType type, InvocationData data, final int tracerIndex) {
        try {
            replayAppMapOnStack(type, data, tracerIndex, false);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            if (fFeedback != null) {
                fFeedback.error(kModule, new StringBuffer("Error while replying app map ").append(t.getMessage()).toString());
                fFeedback.debug(kModule, "Error while replying app map", t);
            }
        }
    }

    /**
     * With skipParentTracer set, the search for an earlier non-name tracer is skipped and only the
     * application-name tracers are restarted before executeAppMap runs.
     */
    public void replayAppMapOnStack(IStackType type, InvocationData data, final int tracerIndex, boolean skipParentTracer) {
        try {
            if (data == null) {
                return;
            }
            // A null or aborted invocation replays nothing, and executeAppMap is not called at
            // all.
            if (data.isTransactionAborted()) {
                return;
            }
            IAppMapStack stack = AppMapService.getStack(type);
            // on va remonter la pile a partir de ce point
            AppMapReplayerTracerCallback callback = searchPreviousTracerAndExecute(type, stack, data, tracerIndex, skipParentTracer);

            // Shutting down in finally means the restarted tracers are closed even if
            // executeAppMap throws; that exception then reaches the outer catch.
            try {
                executeAppMap(stack);
            } finally {
                if (callback != null) {
                    callback.shutdown();
                }
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            if (fFeedback != null) {
                fFeedback.error(kModule, new StringBuffer("Error while replying app map ").append(t.getMessage()).toString());
                fFeedback.debug(kModule, "Error while replying app map", t);
            }
        }
    }

    /**
     * Earlier form of the search that restarts the name tracers separately for each candidate
     * through doAppNamesReplay, rather than interleaving them along the reversed stack as
     * searchPreviousTracerAndExecute does.
     */
    private static AppMapReplayerTracerCallback searchPreviousTracerAndExecuteOld(IStackType type, IAppMapStack stack, InvocationData data, int tracerIndex) {
        AppMapReplayerTracerCallback result = null;
        InvocationData pivot = data;
        // A negative tracerIndex means the current invocation has no tracer position of its own to
        // stop at, so all of its tracers are scanned.
        boolean isCurrentData = tracerIndex >= 0;

        while (pivot != null) {
            InvocationData current = pivot;

            ITracer[] tracers = current.getTracersByType(IAppMapReplayerTracer.class);
            for (int i = 0; i < (isCurrentData ? tracerIndex : tracers.length); i++) {
                if (tracers[i] == null) {
                    continue;
                }
                IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer) tracers[i];
                if (!previousAppMapTracer.actsOnStack(type)) {
                    continue;
                }
                if (previousAppMapTracer.isAppMapNameTracer()) {
                    continue;
                }

                // The name tracers are restarted before the candidate is tried and shut down again
                // if the candidate declines to start.
                AppMapReplayerTracerCallback appmapnamecallbacks = doAppNamesReplay(data, type, stack);

                if (previousAppMapTracer.replay_startTrace(i, pivot, stack)) {
                    int j = i;
                    InvocationData previousData = pivot;
                    IAppMapReplayerTracer pt = previousAppMapTracer;
                    result = new AppMapReplayerTracerCallback() {
                        void doShutdown() {
                            pt.replay_shutdown(j, previousData, stack);
                        }
                    };
                    result.nextCallback = appmapnamecallbacks;
                    break;
                }
                if (appmapnamecallbacks != null) {
                    appmapnamecallbacks.shutdown();
                }
            }

            // Only the first invocation is capped at tracerIndex; every ancestor is scanned across
            // its full tracer array.
            pivot = getParent(pivot);
            isCurrentData = false;
        }

        if (result == null) {
            return doAppNamesReplay(data, type, stack);
        }

        return result;
    }

    /**
     * Climbs IStackElement parents, skipping elements that are not InvocationData or that have no
     * replayer trace factory, and returns null at the root.
     */
    private static InvocationData getParent(InvocationData data) {
        int stackRecursionCounter = 0;
        InvocationData current = null;
        Object o = data;
        do {
            o = ((IStackElement) o).getParent();
            if (o != null && o instanceof InvocationData) {
                InvocationData parentData = (InvocationData)o;
                if(parentData.hasTraceFactoryClass(IAppMapReplayerTracer.class)) {
                    current = (InvocationData) o;
                    return current;
                }
            }

            // Guards against a parent cycle: after more than StackRecursionHelper.kMaxRecursive
            // steps it throws TransactionTransitionException, which the public callers catch and
            // report.
            if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
                throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
            }
        } while (o != null);
        return current;

    }

    /**
     * Like getParent but follows getAppMapParent links, with no depth guard, and returns the first
     * ancestor that has a replayer trace factory, or null.
     */
    private static InvocationData getAppMapParent(InvocationData data) {
        InvocationData pivot = data;
        do {
            pivot = pivot.getAppMapParent();
            if (pivot != null) {
                InvocationData current = pivot;
                if(current.hasTraceFactoryClass(IAppMapReplayerTracer.class)) {
                    return pivot;
                }
            }
        } while (pivot != null);
        return null;
    }

    /**
     * Returns the head of the shutdown chain, or null when nothing was started. The head is the
     * restarted non-name tracer if one accepted, otherwise the first name tracer.
     */
    private static AppMapReplayerTracerCallback searchPreviousTracerAndExecute(IStackType type, IAppMapStack stack, InvocationData data, int tracerIndex, boolean skipParentTracer) {
        if (skipParentTracer) {
            return doAppNamesReplay(data, type, stack);
        }

        AppMapReplayerTracerCallback result = null;
        InvocationData pivot = data;
        // Example: if data has tracers [A, B, C] and tracerIndex is 2, only A and B are candidates
        // at data, and every tracer is a candidate on each ancestor.
        boolean isCurrentData = tracerIndex >= 0;

        while (pivot != null) {
            InvocationData current = pivot;

            ITracer[] tracers = current.getTracersByType(IAppMapReplayerTracer.class);
            // Candidates are tried in index order within an invocation, and invocations from data
            // outward, so the closest earlier tracer that accepts wins.
            for (int i = 0; i < (isCurrentData ? tracerIndex : tracers.length); i++) {
                if (tracers[i] == null) {
                    continue;
                }
                IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer) tracers[i];
                if (!previousAppMapTracer.actsOnStack(type)) {
                    continue;
                }
                // Name tracers are not candidates here; they are restarted only as part of the
                // path replay below.
                if (previousAppMapTracer.isAppMapNameTracer()) {
                    continue;
                }

                AppMapReplayerTracerCallback appMapApplicationNameTracersCallback = null;
                AppMapReplayerTracerCallback appMapApplicationNameTracersTail = null;
                InvocationData cursorForApplicationNameTracers = null;
                // The stack pops the root first. For a chain root, P, data, the pops come in that
                // order, so outer contexts are rebuilt before inner ones.
                Stack reversedStack = getReverseStackOnCursor(data);
                while (!reversedStack.empty()) {
                    cursorForApplicationNameTracers = (InvocationData) reversedStack.pop();
                    ITracer[] appMapReplayerTracers = cursorForApplicationNameTracers.getTracersByType(IAppMapReplayerTracer.class);
                    for (int k = 0; k < appMapReplayerTracers.length; k++) {
                        // start the pivot tracer when its own position is reached on the replayed stack
                        if (cursorForApplicationNameTracers == pivot && k == i && result == null && previousAppMapTracer.replay_startTrace(i, pivot, stack)) {
                            // The index, invocation and tracer are copied into locals so the
                            // anonymous callback can capture them.
                            int j = i;
                            InvocationData previousData = pivot;
                            IAppMapReplayerTracer pt = previousAppMapTracer;
                            result = new AppMapReplayerTracerCallback() {
                                void doShutdown() {
                                    pt.replay_shutdown(j, previousData, stack);
                                }
                            };
                            if (appMapApplicationNameTracersCallback != null) {
                                result.nextCallback = appMapApplicationNameTracersCallback;
                            }
                        }

                        // The start check above runs before this null test because the candidate
                        // slot is never null. A null slot elsewhere is simply skipped.
                        if (appMapReplayerTracers[k] == null) {
                            continue;
                        }
                        // Ancestors replay all their name tracers. At data itself, only indices
                        // below tracerIndex are replayed, or below the candidate index i when
                        // tracerIndex is negative, so nothing at or after the current position is
                        // restarted.
                        if (cursorForApplicationNameTracers != data || (cursorForApplicationNameTracers == data && tracerIndex >= 0 && k < tracerIndex) ||
                                (cursorForApplicationNameTracers == data && tracerIndex < 0 && k < i)) {
                            IAppMapReplayerTracer appMapApplicationNameTracer = (IAppMapReplayerTracer) appMapReplayerTracers[k];
                            if (appMapApplicationNameTracer.actsOnStack(type) && appMapApplicationNameTracer.isAppMapNameTracer()) {
                                // The result of replay_startTrace is ignored for name tracers: a
                                // shutdown callback is chained whether or not the start reported
                                // success.
                                appMapApplicationNameTracer.replay_startTrace(k, cursorForApplicationNameTracers, stack);
                                int finalIndex = k;
                                InvocationData finalData = cursorForApplicationNameTracers;
                                IAppMapReplayerTracer finalTracer = appMapApplicationNameTracer;
                                // The tail pointer allows appending in constant time, so the chain
                                // keeps the exact start order.
                                if (appMapApplicationNameTracersCallback == null) {
                                    appMapApplicationNameTracersCallback = new AppMapReplayerTracerCallback() {
                                        void doShutdown() {
                                            finalTracer.replay_shutdown(finalIndex, finalData, stack);
                                        }
                                    };
                                    appMapApplicationNameTracersTail = appMapApplicationNameTracersCallback;
                                } else {
                                    appMapApplicationNameTracersTail.nextCallback = new AppMapReplayerTracerCallback() {
                                        void doShutdown() {
                                            finalTracer.replay_shutdown(finalIndex, finalData, stack);
                                        }
                                    };
                                    appMapApplicationNameTracersTail = appMapApplicationNameTracersTail.nextCallback;
                                }
                            }
                        }

                    }
                }

                // When the candidate started, its callback leads the chain and the name-tracer
                // list follows it.
                if (result != null) {
                    result.nextCallback = appMapApplicationNameTracersCallback;
                }
                // A declined candidate leaves no name tracers running. The next candidate repeats
                // the whole path replay from the root.
                if (result == null) {
                    // the pivot tracer did not start: shut down the application name tracers started for it
                    if (appMapApplicationNameTracersCallback != null) {
                        appMapApplicationNameTracersCallback.shutdown();
                    }
                    continue;
                }

                break;
            }

            if (result != null) {
                // on a trouve le tracers, on s'arrete la
                break;
            }
            // on passe au pere
            pivot = getParent(pivot);
            // Moving to a parent clears isCurrentData so that the ancestor's full tracer array is
            // scanned.
            isCurrentData = false;
        }

        // soit on a trouve un remplacant et on peut shunter le simple remontage des tracers avec les app names
        // soit il va falloir remonter les app names avec un demarrage
        if (result == null) {
            // No earlier tracer accepted anywhere up the chain, so only the application-name
            // tracers along the path are restarted.
            return doAppNamesReplay(data, type, stack);
        }

        return result;
    }

    /**
     * Restarts every name tracer that acts on the given stack type, from the root invocation down
     * to cursor, and returns the head of their shutdown chain, or null if none matched.
     */
    private static AppMapReplayerTracerCallback doAppNamesReplay(InvocationData cursor, IStackType type, IAppMapStack stack) {
        AppMapReplayerTracerCallback appMapApplicationNameTracersCallback = null;
        AppMapReplayerTracerCallback appMapApplicationNameTracersTail = null;
        InvocationData cursorForApplicationNameTracers = null;
        // Unlike the search above, no index limit applies at cursor itself, so all of its name
        // tracers are replayed too.
        Stack reversedStack = getReverseStackOnCursor(cursor);
        while (!reversedStack.empty()) {
            cursorForApplicationNameTracers = (InvocationData) reversedStack.pop();
            ITracer[] appMapReplayerTracers = cursorForApplicationNameTracers.getTracersByType(IAppMapReplayerTracer.class);
            for (int k = 0; k < appMapReplayerTracers.length; k++) {
                if (appMapReplayerTracers[k] == null) {
                    continue;
                }
                IAppMapReplayerTracer appMapApplicationNameTracer = (IAppMapReplayerTracer) appMapReplayerTracers[k];
                if (appMapApplicationNameTracer.actsOnStack(type) && appMapApplicationNameTracer.isAppMapNameTracer()) {
                    appMapApplicationNameTracer.replay_startTrace(k, cursorForApplicationNameTracers, stack);
                    int finalIndex = k;
                    InvocationData finalData = cursorForApplicationNameTracers;
                    IAppMapReplayerTracer finalTracer = appMapApplicationNameTracer;
                    if (appMapApplicationNameTracersCallback == null) {
                        appMapApplicationNameTracersCallback = new AppMapReplayerTracerCallback() {
                            void doShutdown() {
                                finalTracer.replay_shutdown(finalIndex, finalData, stack);
                            }
                        };
                        appMapApplicationNameTracersTail = appMapApplicationNameTracersCallback;
                    } else {
                        appMapApplicationNameTracersTail.nextCallback = new AppMapReplayerTracerCallback() {
                            void doShutdown() {
                                finalTracer.replay_shutdown(finalIndex, finalData, stack);
                            }
                        };
                        appMapApplicationNameTracersTail = appMapApplicationNameTracersTail.nextCallback;
                    }
                }
            }

        }
        return appMapApplicationNameTracersCallback;
    }

    /**
     * The walk pushes cursor first and the root last, so popping yields root-first order. A null
     * start gives an empty stack.
     */
    private static Stack getReverseStackOnCursor(InvocationData pivot) {
        final Stack reversedStack = new Stack();
        while(pivot!=null){
            reversedStack.push(pivot);
            pivot = getParent(pivot);
        }
        return reversedStack;
    }

    /**
     * Socket variant of the replay: the stack type comes from the level and owner type, and the
     * supplied executer runs the work instead of executeAppMap. A null tracerIndex fails on
     * unboxing, and that exception is caught and reported below.
     */
    public static void replayForSockets(final String ownerType, final String level, final InvocationData data, final Integer tracerIndex, final ManagedSocketMapHelper.ManagedSocketHelperReplayer executer) {
        try {
            if (data == null) {
                return;
            }
            if (data.isTransactionAborted()) {
                return;
            }
            IStackType stackType = AppMapService.getStackType(level, ownerType);
            IAppMapStack stack = AppMapService.getStack(stackType);
            // on va remonter la pile a partir de ce point
            AppMapReplayerTracerCallback callback = searchPreviousTracerAndExecute(stackType, stack, data, tracerIndex, false);

            try {
                // The callback chain is shut down in finally, so it runs even if executeOnStack
                // throws.
                executer.executeOnStack(stack);
            } finally {
                if (callback != null) {
                    callback.shutdown();
                }
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            if (fFeedback != null) {
                fFeedback.error(kModule, new StringBuffer("Error while replying app map ").append(t.getMessage()).toString());
                fFeedback.debug(kModule, "Error while replying app map", t);
            }
        }
    }

    /**
     * Pushes the app-map name context of the current thread into a cross-process cache. It starts
     * from the innermost app-map invocation and visits every app-map ancestor from the root
     * inward.
     */
    public static void replayAppNamesCrossProcess(IAgent fAgent, SharedCrossProcessData cache) {
        try {
            InvocationData pivot = VirtualStack.peekAppMap();

            InvocationData cursorForApplicationNameTracers;
            final Stack reversedStack = new Stack();
            while(pivot!=null){
                reversedStack.push(pivot);
                pivot = getAppMapParent(pivot);
            }


            // The agent triplet is pushed only when there is at least one app-map invocation to
            // replay.
            if (!reversedStack.isEmpty()) {
                // on s'assure que l'agent est en cache
                AppMapApplicationNameTracer.pushAgentTriplet(fAgent, cache);
            }

            cursorForApplicationNameTracers = null;
            // Each invocation gets its cross-process cache before any of its name tracers write to
            // it.
            while (!reversedStack.empty()) {
                cursorForApplicationNameTracers = (InvocationData) reversedStack.pop();
                // on garantie que cette invocation a un cache
                cursorForApplicationNameTracers.ensureCrossProcessCache();

                ITracer[] tracers = cursorForApplicationNameTracers.getTracersByType(IAppMapReplayerTracer.class);
                for (int i = 0; i < tracers.length; i++) {
                    if (tracers[i] == null) {
                        continue;
                    }
                    IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer) tracers[i];

                    // Name tracers are cast to AppMapApplicationNameTracer, and any other tracers
                    // are ignored. A failed cast would reach the catch below.
                    if (previousAppMapTracer.isAppMapNameTracer()) {
                        AppMapApplicationNameTracer tracer = (AppMapApplicationNameTracer)previousAppMapTracer;
                        tracer.replay_crossProcess(cursorForApplicationNameTracers, cache);
                    }
                }
            }

        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            if (fFeedback != null) {
                fFeedback.error(kModule, new StringBuffer("Error while replying app map ").append(t.getMessage()).toString());
                fFeedback.debug(kModule, "Error while replying app map", t);
            }
        }
    }

}
