/*
 * Keeps a stack of component entries in a reusable array, pushing and popping under one lock and
 * notifying each feature before every push and after every pop. Features are built once in the
 * constructor from the factory list, and each is handed this stack. makeAndSendSnapshot walks the
 * live entries from the top down, nesting each entry's component data inside the one below it. It
 * then passes the root to the event receiver with the thread's name and group added as parameters.
 * Most boundary, backend and map-component methods do nothing or return fixed values.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlameStackFeatureBlameStack implements IBlameStack {

    /**
     * Guards nextIndex and the entries; the public mutators and queries synchronize on it, and
     * push asserts that its caller already holds it.
     */
    private Object lock = new Object();

    /**
     * Entries are preallocated and reused, so slots at nextIndex and above hold idle entries ready
     * for init.
     */
    private BlameStackFeatureStackEntry[] stackEntries;
    /**
     * Count of live entries: the top is at nextIndex - 1 and 0 means empty.
     */
    private int nextIndex;
    /**
     * Weak, so the stack itself does not keep its thread reachable; it holds the thread that ran
     * the constructor.
     */
    private WeakReference thread;
    protected IBlameStackFeature[] features;
    /**
     * Filled as features are created, so it equals features.length once the constructor finishes.
     */
    protected int featuresSize = 0;
    private IEventReceiver eventReceiver;
    private final static TransactionComponentData[] NoComponentDataArray = new TransactionComponentData[0];

    public BlameStackFeatureBlameStack(List featureFactories) {
        this(featureFactories, AgentEventReceiver.INSTANCE);
    }

    public BlameStackFeatureBlameStack(List featureFactories, IEventReceiver eventReceiver) {
        this.eventReceiver = eventReceiver;
        features = new IBlameStackFeature[featureFactories.size()];
        Iterator atFeatureFactory = featureFactories.iterator();
        while (atFeatureFactory.hasNext()) {
            IBlameStackFeatureFactory featureFactory =
                    (IBlameStackFeatureFactory) atFeatureFactory.next();
            // Each feature is given this stack so it can refer back to it.
            features[featuresSize++] = featureFactory.newFeature(this);
        }
        // Starts with ten ready entries; newStackEntryResizingIfNecessary doubles the array when
        // it fills.
        stackEntries = new BlameStackFeatureStackEntry[10];
        for (int i = 0; i < stackEntries.length; i++) {
            stackEntries[i] = new BlameStackFeatureStackEntry();
        }
        nextIndex = 0;
        // This thread's name and group are what snapshots and dump report.
        thread = new WeakReference(Thread.currentThread());
    }

    public Object getLock() {
        return lock;
    }

    public void IBlameStack_addComponent(String component) {
        synchronized (getLock()) {
            push(component);
        }
    }

    /**
     * The entry is pushed before it is decorated, so features see it in onBeforePush without this
     * parameter.
     */
    public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
        synchronized (getLock()) {
            BlameStackFeatureStackEntry newStackEntry = push(component);
            newStackEntry.decorate(paramName, paramValue);
        }
    }

    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
        synchronized (getLock()) {
            BlameStackFeatureStackEntry newStackEntry = push(component);
            newStackEntry.decorate(callback);
        }
    }

    /**
     * Decorates the current top entry and is silently ignored on an empty stack.
     */
    public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
        synchronized (getLock()) {
            BlameStackFeatureStackEntry top = peek();
            if (top == null)
                return;
            top.decorate(paramName, paramValue);
        }
    }

    /**
     * Callers are expected to hold the lock already; null means empty.
     */
    protected BlameStackFeatureStackEntry peek() {
        if (nextIndex == 0)
            return null;
        return stackEntries[nextIndex - 1];
    }

    /**
     * The component name is ignored: this always pops the top entry.
     */
    public void IBlameStack_removeComponent(String component) {
        synchronized (getLock()) {
            pop();
        }
    }

    protected void pop() {
        // The guard keeps nextIndex from dropping below zero on an empty stack.
        if (!IBlameStack_isEmpty())
            nextIndex--;
        if (nextIndex < 0) {
            AgentShim.handleError(new StringBuilder()
                    .append("nextIndex < 0 on thread ")
                    .append(Thread.currentThread().getName()).toString(), null);
            IBlameStack_tearDown();
            return;
        }
        // After the decrement, nextIndex points at the popped slot; with three entries it goes
        // from 3 to 2, the popped entry is [2] and the new top is [1].
        BlameStackFeatureStackEntry poppedEntry = stackEntries[nextIndex];
        BlameStackFeatureStackEntry newTopEntry;
        if (IBlameStack_isEmpty()) {
            newTopEntry = null;
        } else {
            newTopEntry = stackEntries[nextIndex - 1];
        }
        // Features run before the reset below, so they can still read the popped entry's data.
        for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
            IBlameStackFeature feature = features[atFeature];
            feature.onAfterPop(poppedEntry, newTopEntry);
        }
        // Clears the slot so a later push can reuse it.
        stackEntries[nextIndex].reset();
    }

    /**
     * The component argument is unused; the shared empty snapshot is always returned.
     */
    public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    public String toString() {
        // Lists only the live entries, bottom first.
        return Arrays.asList(stackEntries).subList(0, nextIndex).toString();
    }

    public boolean IBlameStack_isEmpty() {
        synchronized (getLock()) {
            return nextIndex == 0;
        }
    }

    /**
     * Features are torn down, then the stack is emptied by zeroing nextIndex; the entries
     * themselves are not reset here.
     */
    public void IBlameStack_tearDown() {
        synchronized (getLock()) {
            if (features != null) {
                for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
                    IBlameStackFeature feature = features[atFeature];
                    feature.tearDown();
                }

            }

            nextIndex = 0;
        }
    }

    /**
     * Boundary tracking is inert here: the setters do nothing and the queries return false or
     * null.
     */
    public void setEndBoundary(String boundary) {
    }

    public void setFrontBoundary(String boundary) {
    }

    public boolean hasFrontBoundary() {
        return false;
    }

    public boolean noteBoundaryError() {
        return false;
    }

    /**
     * Returns early when there is nothing to report, or when the thread has been collected or has
     * a null thread group, as Thread.getThreadGroup returns for a terminated thread.
     */
    public void makeAndSendSnapshot(BlameStackFeatureStackEntry poppedEntry, Map headerParams) {
        if (IBlameStack_isEmpty() && poppedEntry == null)
            return;
        if (thread == null
                || (thread != null)
                && ((thread.get() == null) || (((Thread) thread.get()).getThreadGroup() == null)))
            return;
        // Copies headerParams so adding thread details leaves the caller's map alone; headerParams
        // must not be null, since the HashMap copy constructor rejects null.
        HashMap rootParams = new HashMap(headerParams);
        String threadName = InvocationData.limitSize(((Thread) thread.get()).getName());
        if (threadName != null)
            rootParams.put("Thread Name", threadName);
        String threadGroupName =
                InvocationData.limitSize(((Thread) thread.get()).getThreadGroup().getName());
        if (threadGroupName != null)
            rootParams.put("Thread Group Name", threadGroupName);
        // One timestamp is shared by every entry in this snapshot.
        long nowRoughly = MasterClock.currentTimeMillis();
        TransactionComponentData[] kids = NoComponentDataArray;
        TransactionComponentData snapshot = null;
        synchronized (getLock()) {
            // A popped entry becomes the innermost leaf, and it gets the root parameters only when
            // the stack is now empty, since it was the bottom entry.
            if (poppedEntry != null) {
                TransactionComponentData data;
                if (nextIndex == 0)
                    data =
                            poppedEntry.createComponentEventData(nowRoughly, rootParams, kids);
                else
                    data =
                            poppedEntry.createComponentEventData(nowRoughly, null, kids);
                kids = new TransactionComponentData[]{data};
                snapshot = data;
            }
            // Stops above index 0, which is handled separately with the root parameters. With
            // nextIndex 3 and popped entry P: [2] wraps P, [1] wraps [2], then [0] wraps [1].
            for (int i = nextIndex - 1; i > 0; i--) {
                BlameStackFeatureStackEntry entry = stackEntries[i];
                TransactionComponentData data =
                        entry.createComponentEventData(nowRoughly, null, kids);
                kids = new TransactionComponentData[]{data};
            }

            if (nextIndex != 0)
                snapshot = getEarliestStackEntry().createComponentEventData(nowRoughly, rootParams,
                        kids);
        }
        // Delivery happens after the lock has been released.
        if (snapshot != null)
            eventReceiver.receiveSnapshot(snapshot);
    }

    private BlameStackFeatureStackEntry getEarliestStackEntry() {
        return stackEntries[0];
    }

    /**
     * Reads slot 0 without an emptiness check, so on an empty stack it returns whatever the reset
     * entry holds.
     */
    public String getHeadComponentName() {
        return getEarliestStackEntry().getComponent();
    }

    /**
     * The caller must hold the lock. The entry is initialised at slot nextIndex, but nextIndex
     * only advances after the feature callbacks, so peek does not yet see it during onBeforePush.
     */
    protected BlameStackFeatureStackEntry push(String component) {
        Assertion.wilyAssert(Thread.holdsLock(getLock()));
        BlameStackFeatureStackEntry newStackEntry =
                newStackEntryResizingIfNecessary(component);
        // A push onto an empty stack starts a fresh stack, so every feature is reset before its
        // onBeforePush.
        boolean reset = IBlameStack_isEmpty();
        for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
            IBlameStackFeature feature = features[atFeature];
            if (reset)
                feature.reset();
            feature.onBeforePush(newStackEntry);
        }
        nextIndex++;
        return newStackEntry;
    }

    private BlameStackFeatureStackEntry
            newStackEntryResizingIfNecessary(String component) {
        // A full array doubles, for example from 10 to 20 slots: existing references are copied
        // and the new slots get fresh entries.
        if (nextIndex == stackEntries.length) {
            BlameStackFeatureStackEntry[] newStackEntries =
                    new BlameStackFeatureStackEntry[stackEntries.length * 2];
            System.arraycopy(stackEntries, 0, newStackEntries, 0, stackEntries.length);
            for (int i = nextIndex; i < newStackEntries.length; i++) {
                newStackEntries[i] = new BlameStackFeatureStackEntry();
            }
            stackEntries = newStackEntries;
        }
        BlameStackFeatureStackEntry newStackEntry = stackEntries[nextIndex];
        newStackEntry.init(component);
        return newStackEntry;
    }

    /**
     * Gives the zero-based index of the top, so one entry yields 0 and an empty stack yields -1.
     */
    protected int getStackDepth() {
        synchronized (getLock()) {
            return nextIndex - 1;
        }
    }

    public String getBoundaryComponent() {
        return null;
    }

    public void dump() {
        synchronized (getLock()) {
            try {
                if (thread != null && thread.get() != null)
                    AgentShim
                            .getAgent()
                            .IAgent_getModuleFeedback()
                            .debug(new StringBuilder().append("Dumping stack for ")
                                    .append(((Thread) thread.get()).getName()).toString());
                // Dumps from the top entry down to the bottom.
                for (int i = nextIndex - 1; i >= 0; i--) {
                    stackEntries[i].dump();
                }
            } catch (AgentNotAvailableException e) {
                AgentShim.handleError(
                        "The unthinkable has happened", e);
            }
        }
    }

    public String[] getDefaultBackendData() {
        return null;
    }

    public void setDefaultBackendComponent(String componentToReplace, String backendComponent) {
    }

    public BlameStackSnapshot getDefaultBackendSnapshot() {
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * An out-of-range index returns null instead of throwing; index 0 is the bottom.
     */
    protected String getComponentAt(int i) {
        synchronized (getLock()) {
            if ((i < 0) || (i >= nextIndex))
                return null;
            return stackEntries[i].getComponent();
        }
    }

    /**
     * Decorates the bottom entry, the one that makeAndSendSnapshot builds with the root
     * parameters; does nothing when the stack is empty.
     */
    public void addRootParameter(String key, String value) {
        synchronized (getLock()) {
            if (IBlameStack_isEmpty())
                return;
            BlameStackFeatureStackEntry root = stackEntries[0];
            if (root != null)
                root.decorate(key, value);
        }
    }

    public void endBoundaryPopped(String component) {
    }

    public void frontBoundaryPopped(String component) {
    }

    /**
     * The map-component methods ignore their arguments.
     */
    public void addMapComponent(IStackType type, String component) {
    }

    public void removeMapComponent(IStackType type, String component) {
    }

    public boolean getHeadFilteringStatus() {
        return false;
    }

    public boolean shouldCurrentTraceBePropagated() {
        return false;
    }

    public void addMapComponent(IStackType type, String componentName, String paramName,
            String paramVal) {
    }

    public void addMapComponent(IStackType type, String componentName, HashMap params) {
    }

    public void popMapComponent(IStackType stackType, String componentName) {
    }
}
