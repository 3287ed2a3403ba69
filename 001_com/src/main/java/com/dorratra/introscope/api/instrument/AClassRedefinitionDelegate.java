/*
 * Drives JVM class redefinition for dynamic instrumentation through java.lang.instrument: it picks
 * loaded classes and feeds each class's own bytes back into Instrumentation.redefineClasses. Every
 * path ends in redefineClass, which filters the class, fetches its bytes and calls
 * doClassRedefinition. Callers choose the scope: all classes (inline, or on a background thread
 * with optional batching), one Class, every loaded class with a given name, or a type plus all its
 * subtypes and implementors. Class lists come from repository objects that snapshot
 * getAllLoadedClasses once and cache it. Counters walk a repository by index and record how many
 * classes were actually redefined.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.api.instrument.dynamic.ADynamicInstrumentationPropertyDelegate;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

public class AClassRedefinitionDelegate implements IClassRedefinitionDelegate {

    /**
     * No-op callback that the overloads pass when the caller supplies none, so the shared paths
     * always receive a callback object.
     */
    private static final IClassRedefinitionCallback kEmptyCallback = new IClassRedefinitionCallback() {
        public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream input) {

        }

        public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream originalBytes) {
        }
    };
    /**
     * Shared by every redefinition path and by the lookup and retransform helpers; set only in the
     * constructor.
     */
    Instrumentation fInstrumentation;
    IAgent fAgent;

    /**
     * Receives each class's bytes before the JVM is asked to redefine it.
     */
    private final ClassRedefinitionWriter fClassRedefinitionWriter;
    private static final Module kModule = new Module("AClassRedefinitionDelegate");

    private static final Module kPerformanceModule =  new Module("DynamicInstrumentation.Performance");
    /**
     * Read once at class load; only the presence of the system property matters, not its value,
     * and it gates all timing logs.
     */
    private static final boolean fIsPerformanceDebugEnabled;
    static{
        fIsPerformanceDebugEnabled = (System.getProperty("introscope.agent.remoteagentdynamicinstrumentation.performancedata.enabled") != null);
    }

    /**
     * Read from agent properties once at construction and passed down to the byte loader for every
     * class.
     */
    private final int fClassFileSizeLimit;

    /**
     * The agent must already answer property lookups, because the size limit and the writer are
     * both resolved here.
     */
    public AClassRedefinitionDelegate(Instrumentation t, IAgent agent) {
        fInstrumentation = t;
        fAgent = agent;
        fClassFileSizeLimit = ADynamicInstrumentationPropertyDelegate.getClassFileSizeLimit(fAgent);
        fClassRedefinitionWriter = ClassRedefinitionWriter.getClassRedefinitionWriter(fAgent);
    }

    /**
     * Reports only whether the JVM supports redefinition, not whether any particular class can be
     * redefined.
     */
    public boolean isClassRedefinitionEnabled() {
        return fInstrumentation.isRedefineClassesSupported();
    }

    public Instrumentation getInstrumentation() {
        return fInstrumentation;
    }

    /**
     * Uses the filtered repository inside the worker thread, because a null repository makes the
     * three-argument overload call redefineAll(callback).
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback) {
        return IClassRedefinitionDelegate_redefineAllAsynchronously(callback, null, kEmptyCallback);
    }

    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback,
            final IClassRedefinitionCallback classCallback) {
        return IClassRedefinitionDelegate_redefineAllAsynchronously(callback, null, classCallback);
    }

    /**
     * Starts a new thread on every call and returns true at once; the boolean tells nothing about
     * the outcome, which arrives through callback.executeOnComplete.
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback, final IRedefinedClassRepository classes,
            final IClassRedefinitionCallback classCallback) {
        final IClassRedefinitionDelegate delegate = this;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The helper is thread-local, so it has to be set inside the worker thread;
                // setting it on the caller's thread would not reach the redefinition code.
                ThreadLocalClassHelper.setInstrumentationHelper(delegate);
                if (classes == null) {
                    IClassRedefinitionDelegate_redefineAll(classCallback);
                } else {
                    IClassRedefinitionDelegate_redefineAll(classes, classCallback);
                }
                // Always reports true, whatever the individual redefinitions returned.
                if (callback != null) {
                    callback.executeOnComplete(true);
                }
                // Clears the thread-local so the finished worker does not keep a reference to this
                // delegate.
                ThreadLocalClassHelper.setInstrumentationHelper(null);
            }
        });
        t.start();
        return true;
    }

    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batchInterval, final int batchAmount) {
        return IClassRedefinitionDelegate_redefineAllAsynchronously(batchInterval, batchAmount, kEmptyCallback);
    }

    /**
     * Batched variant: after every batchAmount classes that are actually redefined, the worker
     * sleeps batchInterval ms. It uses the unfiltered fast repository, but redefineClass still
     * applies checkClass to each class.
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batchInterval, final int batchAmount,
            final IClassRedefinitionCallback callback) {
        final int sleep = batchInterval;
        final int batch = batchAmount;
        final IClassRedefinitionDelegate delegate = this;
        Thread t = new Thread(new Runnable() {
            public void run() {
                ThreadLocalClassHelper.setInstrumentationHelper(delegate);
                final IRedefinedClassRepository repository = getFastRedefinableClassRepository();
                // This counter holds state across batches: index keeps advancing through the
                // repository while count is zeroed after each pause, so each inner pass resumes
                // where the previous one stopped.
                IRedefinedClassCounter classCounter = new IRedefinedClassCounter() {
                    int count = 0;
                    int index = 0;

                    public void increaseCount() {
                        this.count++;
                    }

                    // Ends a pass either at the end of the array or when the batch is full; count
                    // rises only on a real redefinition, so skipped classes do not use up the
                    // batch.
                    public boolean isLimitReached() {
                        return this.index >= repository.getAllClassInVM().length || this.count >= batch;
                    }

                    // Returns the current position and then advances it, so each class is visited
                    // once even when its redefinition throws.
                    public int getIndex() {
                        return this.index++;
                    }

                    public void resetCount() {
                        this.count = 0;
                    }

                    // Unlike isLimitReached this ignores the batch size, so it is true only when
                    // the whole repository has been visited.
                    public boolean isCounterFinished() {
                        if (this.index >= repository.getAllClassInVM().length) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    public void debug_printStats() {
                        fAgent.IAgent_getModuleFeedback().debug(kModule, "Processed classes = "+index);
                        fAgent.IAgent_getModuleFeedback().debug(kModule, "Modified classes = "+count);
                    }

                    public void debug_printStats(long time) {
                        fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: "+time+" ms; Processed classes = "+index+"; Modified classes = "+count);
                    }
                };

                // Process the classes in batches, pausing between batches
                while (IClassRedefinitionDelegate_redefineAll(classCounter, repository, callback)) {

                    // Example: with batchAmount 50 and batchInterval 100, a pass stops after the
                    // 50th redefinition, the thread sleeps 100 ms, count goes back to 0 and the
                    // next pass resumes at the saved index.
                    try {
                        Thread.sleep(sleep);
                        // Without this reset, count would stay at the batch size and every later
                        // pass would end before visiting a single class.
                        classCounter.resetCount();
                        if (classCounter.isCounterFinished()) {
                            break;

                        }
                    } catch (InterruptedException e) {
                        fAgent.IAgent_getModuleFeedback().error(kModule, "Unable to process classes in background: "+e.getMessage());
                        fAgent.IAgent_getModuleFeedback().debug(kModule, "Unable to process classes in background: "+e.getMessage());
                        break;
                    }
                }
                classCounter.debug_printStats();
                ThreadLocalClassHelper.setInstrumentationHelper(null);
            }
        });
        t.start();
        return true;
    }

    /**
     * Runs on the calling thread over the filtered repository, with no batching.
     */
    public boolean IClassRedefinitionDelegate_redefineAll() {
        return IClassRedefinitionDelegate_redefineAll(kEmptyCallback);
    }

    public boolean IClassRedefinitionDelegate_redefineAll(final IClassRedefinitionCallback callback) {
        return IClassRedefinitionDelegate_redefineAll(getRedefinableClassRepository(), callback);
    }

    public boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassRepository repository) {
        return IClassRedefinitionDelegate_redefineAll(repository, kEmptyCallback);
    }

    /**
     * RedefineAllCounter never caps a pass, so one call walks the whole repository.
     */
    public boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassRepository repository, IClassRedefinitionCallback callback) {
        IRedefinedClassCounter counter = new RedefineAllCounter(repository);
        return IClassRedefinitionDelegate_redefineAll(counter, repository, callback);
    }

    /**
     * Shared loop for the full and batched walks; the counter decides when to stop, and per-class
     * IOException or UnsupportedDIOperationException is logged as a warning so the walk carries
     * on.
     */
    private boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassCounter counter, IRedefinedClassRepository repository,
            IClassRedefinitionCallback callback) {

        long start = 0;
        if (fIsPerformanceDebugEnabled) {
            start = System.currentTimeMillis();
        }
        // Starts at true and is only ever OR-ed, so the value returned stays true.
        boolean result = true;
        while (!counter.isLimitReached()) {
            // Takes the index before the try so that the catch blocks can name the same class in
            // their warnings.
            int index = counter.getIndex();
            try {
                // The repository caches its array, so calling getAllClassInVM on each step does
                // not take a new snapshot.
                result |= redefineClass(fInstrumentation, fAgent, repository.getAllClassInVM()[index], counter, callback);
            } catch (IOException e) {
                fAgent.IAgent_getModuleFeedback().warn(kModule,
                        "Unable to find bytecode for class " + repository.getAllClassInVM()[index].getName());
            } catch (UnsupportedDIOperationException e) {
                fAgent.IAgent_getModuleFeedback().warn(kModule,
                        "Unable to redefine class " + repository.getAllClassInVM()[index].getName() + " at java instrument API level");
            }
        }
        counter.debug_printStats();
        if (fIsPerformanceDebugEnabled) {
            long end = System.currentTimeMillis();
            long time = end - start;
            counter.debug_printStats(time);
        }
        return result;
    }

    /**
     * For a concrete class no class list is built, because redefineClassInterface redefines it
     * directly; an UnsupportedDIOperationException is passed to the callback together with the
     * bytes it carries, and the method then returns true.
     */
    public boolean IClassRedefinitionDelegate_redefine(final Class<?> cls, final IClassRedefinitionCallback callback) {
        boolean result = true;
        UnsupportedDIOperationException exception = null;
        Class<?> exceptionCandidate = null;
        try {
            Class<?>[] allClassesInVM = null;
            // Only an interface needs the loaded classes, so its implementors can be found through
            // isAssignableFrom.
            if (cls.isInterface()) {
                IRedefinedClassRepository repository = getRedefinableClassRepository();
                allClassesInVM = repository.getAllClassInVM();
            }
            // For an interface, per-class failures are caught inside the tree walk, so only a
            // concrete class can throw out of this call.
            result = redefineClassInterface(allClassesInVM, cls, callback);
        } catch (UnsupportedDIOperationException e) {
            exception = e;
            exceptionCandidate = cls;
        }
        // Reported after the try block so that the callback runs whether or not the redefinition
        // threw.
        if ((exception != null) && (callback != null)) {
            callback.executeOnUnsupportedOperation(exception, exceptionCandidate, exception.getByteStream());
        }
        return result;
    }

    /**
     * Handles every loaded class with the given name; one name can match several classes loaded by
     * different loaders. Returns true only if at least one match was redefined without throwing
     * and none of the attempts returned false.
     */
    public boolean IClassRedefinitionDelegate_redefine(IClassName classInterfaceIdentifier, final IClassRedefinitionCallback callback) {

        boolean result = true;
        boolean found = false;
        UnsupportedDIOperationException exception = null;
        Class exceptionCandidate = null;

        IRedefinedClassRepository repository = getRedefinableClassRepository();
        // The repository caches its snapshot, so the bound and the element reads all come from the
        // same array.
        for (int i = 0; i < repository.getAllClassInVM().length; i++) {
            Class candidate = repository.getAllClassInVM()[i];
            // Once one match returns false, later matches are skipped. Example: with two matches
            // where the first returns false, the second is never tried and the method returns
            // false.
            if (result && candidate.getName().equals(classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())) {
                boolean tempResult = false;
                try {
                    tempResult = redefineClassInterface(repository.getAllClassInVM(), candidate, callback);
                    found = true;
                    // found is set only when no exception occurs, so a name whose every match
                    // throws gives false.
                    result &= tempResult;
                } catch (UnsupportedDIOperationException e) {
                    exception = e;
                    exceptionCandidate = candidate;
                }
            }
        }

        // Only the last exception caught reaches the callback; earlier ones are replaced in the
        // loop.
        if ((exception != null) && (callback != null)) {
            callback.executeOnUnsupportedOperation(exception, exceptionCandidate, exception.getByteStream());
        }

        // A name with no loaded match returns false, even though result is still true.
        return found && result;
    }

    /**
     * Quiet variant: no summary warning on failure; the callback-taking overload below does warn.
     */
    public boolean IClassRedefinitionDelegate_redefineTree(final IClassName classInterfaceIdentifier) {
        return IClassRedefinitionDelegate_redefineTree(classInterfaceIdentifier, kEmptyCallback, false);
    }

    public boolean IClassRedefinitionDelegate_redefineTree(final IClassName classInterfaceIdentifier, final IClassRedefinitionCallback callback) {
        return IClassRedefinitionDelegate_redefineTree(classInterfaceIdentifier, callback, true);
    }

    /**
     * For each loaded class whose name matches, redefines that class and every loaded subtype.
     * Returns true if any of those tree walks redefined something, so partial failure still gives
     * true.
     */
    public boolean IClassRedefinitionDelegate_redefineTree(final IClassName classInterfaceIdentifier, final IClassRedefinitionCallback callback, boolean shouldWarnOnFailure) {


        boolean isAnyFailure = false;
        boolean isAnySuccess = false;

        int failureCount = 0;
        int successCount = 0;
        if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
            fAgent.IAgent_getModuleFeedback().trace("96_REL: IClassRedefinitionDelegate_redefineTree: begin for class: " + classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString()
                    + ", classInterfaceIdentifier.getContainerAndPackageAndNameString(): "+classInterfaceIdentifier.getContainerAndPackageAndNameString());
        }

        IRedefinedClassRepository repository = getRedefinableClassRepository();
        for (int i = 0; i < repository.getAllClassInVM().length; i++) {
            Class candidate = repository.getAllClassInVM()[i];
            // Compares against the reflection-style name, since that is the form Class.getName
            // returns.
            if (candidate.getName().equals
            (classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())) {

                // Passes false so the inner walk does not warn; the single summary warning is
                // issued below, after all matches.
                boolean isRedefined = IClassRedefinitionDelegate_redefineTree(repository.getAllClassInVM(), candidate, callback, false);
                isAnyFailure |= !isRedefined;
                isAnySuccess |= isRedefined;
                if (isRedefined) {
                    successCount++;
                } else {
                    failureCount++;
                }

                if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
                    fAgent.IAgent_getModuleFeedback().trace("96_REL: IClassRedefinitionDelegate_redefineTree: candidate["+i+"]: " + candidate + ", hashcode: " + candidate.hashCode()
                            + ", isRedefined: " + isRedefined + ", isAnySuccess: " + isAnySuccess + ", isAnyFailure: " + isAnyFailure
                            + ", successCount: " + successCount + ", failureCount: " + failureCount);
                }
            }
        }

        if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
            fAgent.IAgent_getModuleFeedback().trace("96_REL: IClassRedefinitionDelegate_redefineTree: end for class: " + classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString()
                    + ", isAnySuccess: " + isAnySuccess + ", isAnyFailure: " + isAnyFailure
                    + ", successCount: " + successCount + ", failureCount: " + failureCount);
        }

        // Issued once per call however many matches failed.
        if (shouldWarnOnFailure && isAnyFailure) {
            fAgent.IAgent_getModuleFeedback().warn("Dynamic instrumentation may have failed for some of the methods. Please enable debug logging to see details for every class/method that failed instrumentation.");
        }

        // Failures only shape the warning; a single success among several failures still returns
        // true.
        return isAnySuccess;
    }

    /**
     * Routes an interface to the tree walk and a concrete class to a single redefinition. A
     * missing bytecode for the concrete class gives false, while UnsupportedDIOperationException
     * is left to the caller.
     */
    private boolean redefineClassInterface(Class[] allClassesInVM, Class candidate, IClassRedefinitionCallback callback)
            throws UnsupportedDIOperationException {
        if (candidate.isInterface()) {
            // Here the tree walk issues its own failure warning, because no outer loop aggregates
            // the result.
            return IClassRedefinitionDelegate_redefineTree(allClassesInVM, candidate, callback, true);
        } else {

            long start = 0;
            try {
                if (fIsPerformanceDebugEnabled) {
                    start = System.currentTimeMillis();
                }
                // No counter is passed, so nothing is tallied for this single redefinition.
                return redefineClass(fInstrumentation, fAgent, candidate, null, callback);

            } catch (IOException e) {
                fAgent.IAgent_getModuleFeedback().debug("Unable to find bytecode for class " + candidate.getName());
                return false;
            } finally {
                if (fIsPerformanceDebugEnabled) {
                    long time = System.currentTimeMillis() - start;
                    // The log always shows one processed and one modified class, whether or not
                    // the class was actually changed.
                    fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: "+time+" ms; Processed classes = "+1+"; Modified classes = "+1);
                }

            }
        }
    }

    /**
     * Redefines every class in the array that is the candidate itself or one of its subclasses or
     * implementors, since isAssignableFrom is true for the type itself. Classes that throw are
     * logged at info and counted neither as success nor as failure.
     */
    private boolean IClassRedefinitionDelegate_redefineTree(Class[] allClassesInVM, Class candidate, IClassRedefinitionCallback callback, boolean shouldWarnOnFailure) {

        if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
            fAgent.IAgent_getModuleFeedback().trace("96_REL: IClassRedefinitionDelegate_redefineTree(1,2,3): begin for class: "+candidate+", hashcode: "+candidate.hashCode());
        }

        long start = 0;
        long count = 0;
        if (fIsPerformanceDebugEnabled) {
            start = System.currentTimeMillis();
        }
        boolean isAnySuccess = false;
        boolean isAnyFailure = false;

        int failureCount = 0;
        int successCount = 0;
        for (int i = 0; i < allClassesInVM.length; i++) {
            Class candidateClass = allClassesInVM[i];

            if (candidate.isAssignableFrom(candidateClass)) {
                count++;
                try {
                    // Each class is tried on its own, so one failure does not stop the rest of the
                    // tree.
                    boolean isRedefined = redefineClass(fInstrumentation, fAgent, candidateClass, null, callback);
                    isAnyFailure |= !isRedefined;
                    isAnySuccess |= isRedefined;
                    if (isRedefined) {
                        successCount++;
                    } else {
                        failureCount++;
                    }

                    if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        fAgent.IAgent_getModuleFeedback().trace("96_REL: IClassRedefinitionDelegate_redefineTree(1,2,3): for class: "+candidate+", hashcode: "+candidate.hashCode()
                                +", candidateClass["+i+"]: "+candidateClass+", hashcode: "+candidateClass.hashCode()+", isRedefined: "+isRedefined
                                + ", isAnySuccess: " + isAnySuccess + ", successCount: " + successCount+", isAnyFailure: "
                                + isAnyFailure + ", failureCount: " + failureCount);
                    }

                } catch (IOException e) {
                    // Logged at info rather than warn, unlike the full walk, and the class is left
                    // out of both counts.
                    fAgent.IAgent_getModuleFeedback().info("Unable to find bytecode for class " + candidateClass.getName());
                } catch (UnsupportedDIOperationException e) {
                    fAgent.IAgent_getModuleFeedback().info(
                            "Unable to redefine class " + candidateClass.getName() + " at java instrument API level");
                }
            }
        }

        if (fIsPerformanceDebugEnabled) {
            long time = System.currentTimeMillis() - start;
            // Here "modified" counts classes that matched the type, not classes that were actually
            // redefined.
            fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: "+time+" ms; Processed classes = "+allClassesInVM.length+"; Modified classes = "+count);
        }

        if (fAgent.IAgent_getModuleFeedback().isTraceEnabled()) {
            fAgent.IAgent_getModuleFeedback().trace("96_REL: IClassRedefinitionDelegate_redefineTree(1,2,3): begin for class: "+candidate
                    +", hashcode: "+candidate.hashCode()+", isAnySuccess: "+isAnySuccess+", successCount: "+successCount
                    +", isAnyFailure: "+isAnyFailure+", failureCount: "+failureCount);
        }

        // Only the top-level call of a tree asks for this warning; nested calls pass false.
        if (shouldWarnOnFailure && isAnyFailure) {
             fAgent.IAgent_getModuleFeedback().warn("Dynamic instrumentation may have failed for some of the methods. Please enable debug logging to see details for every class/method that failed instrumentation.");
        }

        return isAnySuccess;
    }

    /**
     * Unpacks the agent's feedback channel and localizer and this instance's size limit into the
     * working overload.
     */
    private boolean redefineClass(Instrumentation fInstrumentation, IAgent agent, Class cls, IRedefinedClassCounter counter,
            IClassRedefinitionCallback callback) throws IOException, UnsupportedDIOperationException {
        return redefineClass(fInstrumentation, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), fClassFileSizeLimit,
                cls, counter, callback);

    }

    /**
     * Returns true when the class is deliberately skipped or was redefined, and false when
     * redefinition failed with a logged error. IOException and UnsupportedDIOperationException are
     * rethrown so callers can tell missing bytes and unsupported operations apart.
     */
    private boolean redefineClass(Instrumentation fInstrumentation, IModuleFeedbackChannel fFeedback, IStringLocalizer fLocalizer,
            int fClassFileSizeLimit, Class cls, IRedefinedClassCounter counter, IClassRedefinitionCallback callback)
    throws IOException, UnsupportedDIOperationException {
        boolean result = false;

        if (fFeedback.isTraceEnabled()) {
            fFeedback.trace("[Dynamic Instrumentation]Attempting to re-define Class "+cls+", hashcode: "+cls.hashCode()+", cls.getClassLoader(): "+cls.getClassLoader());
        }

        // A filtered-out class counts as a success, so the callers' result flags are not set to
        // failure for it.
        boolean shouldRedefine = checkClass(cls);
        if (!shouldRedefine) {
            fFeedback.debug("[Dynamic Instrumentation]Class " + cls.getName() + " is not going to be redefined");
            result = true;
        }

        // The filter is consulted even for classes already skipped above; its answer only matters
        // when result is still false.
        boolean isExpectedToChange = probeChangeLikehood(cls);
        // Skipping a class that is unlikely to change avoids a costly redefinition that would
        // leave the class as it was.
        if (!result && !isExpectedToChange) {
            fFeedback.debug("[Dynamic Instrumentation]Class " + cls.getName()
                    + " is not going to be redefined because it is likely not to have any change anyway");
            result = true;
        }

        // Reached only when the class passed both checks.
        if (!result) {
            try {
                doClassRedefinition(fInstrumentation, fFeedback, fLocalizer, fClassFileSizeLimit, cls,
                        callback);
                if (counter != null) {
                    // The counter is only given by the full and batched walks; this increment is
                    // what fills a batch in the background mode.
                    counter.increaseCount();
                }
                result = true;
            } catch (ClassNotFoundException e) {
                // These two cases are logged quietly and leave result false, so the walk moves on
                // to the next class.
                fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);// NOPMD
            } catch (UnmodifiableClassException e) {
                fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);// NOPMD
            } catch (IOException e) {
                // Logged here and still rethrown, because each caller reports missing bytecode in
                // its own way.
                fFeedback.debug("Could not obtain class bytes for the class -" + cls.getName(), e);
                throw e;
            } catch (UnsupportedDIOperationException e) {
                throw e;
            } catch (Throwable e) {
                // Any other error is only logged, so processing of further classes can go on
                fFeedback.debug("Re-define failed for class-" + cls.getName()+", hashcode: "+cls.hashCode(), e);// NOPMD
            }
        }

        return result;
    }

    /**
     * Fetches the class's current bytes, hands them to the writer and redefines the class with
     * them unchanged. The JVM runs registered class file transformers during a redefinition, which
     * is how those bytes can end up changed. A null byte array only logs and returns normally, so
     * redefineClass still reports true and counts the class.
     */
    protected void doClassRedefinition(Instrumentation fInstrumentation, IModuleFeedbackChannel fFeedback, IStringLocalizer fLocalizer,
            int fClassFileSizeLimit, Class cls, IClassRedefinitionCallback callback) throws IOException, ClassNotFoundException,
            UnmodifiableClassException, UnsupportedDIOperationException {
        // The size limit is passed to the loader, which may give null instead of bytes.
        byte[] classBytes = ByteClassUtil.getBytesForClass(cls, fClassFileSizeLimit, fFeedback);
        // Arrays whose first four bytes fail the check below are skipped with a debug line and no
        // exception.
        if (classBytes != null) {
            // Only redefine when the bytes start with the class file magic number
            if (ByteClassUtil.byteArrayToInt(classBytes, 0) == -889275714) {
                // Saved before the redefinition, so the bytes are written even when the JVM later
                // rejects them.
                fClassRedefinitionWriter.saveRedefinedClass(cls, classBytes);
                ByteArrayInputStream stream = new ByteArrayInputStream(classBytes);
                ClassDefinition classDef = new ClassDefinition(cls, classBytes);
                try {
                    // One ClassDefinition per call, so a failure affects only this class.
                    fInstrumentation.redefineClasses(new ClassDefinition[] { classDef });
                } catch (java.lang.UnsupportedOperationException e) {
                    // Turned into UnsupportedDIOperationException, which carries the byte stream
                    // so the callback can receive the bytes that were rejected.
                    String errorMessage = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed_Unsupported_Operation",
                            cls.getName());
                    fFeedback.info(errorMessage);
                    if (fFeedback.isTraceEnabled()) {
                        fFeedback.trace(kModule, errorMessage, e);
                    }
                    throw new UnsupportedDIOperationException(e, errorMessage, stream);
                } catch (VerifyError ve) {
                    // VerifyError thrown by the JVM is reported as an error
                    String errorMessage = "Redefinition of class "+cls.getName()+" failed with VerifyError: "+ve.getMessage();
                    // A VerifyError is logged and not rethrown, so the caller still counts the
                    // class as redefined.
                    fFeedback.error(errorMessage);
                    if (fFeedback.isDebugEnabled(kModule)) {
                        fFeedback.debug(kModule,errorMessage, ve);
                    }
                } finally {
                    // Runs in finally, so the callback sees the class whether redefinition
                    // succeeded, was unsupported or failed verification.
                    if (callback != null) {
                        callback.executeOnRedefinition(cls, stream);
                    }
                }
                fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class", cls.getName()));

            } else {
                // Reached when the bytes fail the magic-number check.
                fFeedback.debug(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class_Skipped", cls.getName()));
            }
        } else {
            // The debug line is the only trace of this case; nothing is thrown.
            fFeedback.debug("Could not obtain class bytes for the class -" + cls.getName());
        }
    }

    /**
     * Asks the dynamic instrumentation filter whether redefining would likely change the class.
     */
    private boolean probeChangeLikehood(Class cls) {
        return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter()
                .isLikelyToChangeIfRedefined(cls);
    }

    /**
     * Decides whether a class may be redefined at all; the repositories also use it to filter
     * their snapshots.
     */
    private boolean checkClass(Class cls) {
        // Lambda and similar classes are never redefined
        if (ContinuousRetransformer.checkToSkipLambdaClass(cls.getName())) {
            return false;
        } else{
            return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter()
                    .canRedefine(cls);
        }

    }

    /**
     * Used only by the traced repository to keep classes for which the filter reports tracers.
     */
    private boolean hasTracers(Class cls) {
        return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter()
                .hasTracers(cls);
    }

    /**
     * Returns what Instrumentation.removeTransformer returns, so false means the transformer was
     * not registered.
     */
    public boolean IClassRedefinitionDelegate_deactivate() {
        return fInstrumentation.removeTransformer(JavaAgent.sTransformer);
    }

    /**
     * The single-argument addTransformer registers the transformer without retransformation
     * capability.
     */
    public void IClassRedefinitionDelegate_activate() {
        fInstrumentation.addTransformer(JavaAgent.sTransformer);
    }

    /**
     * Each call builds a new repository; its snapshot is taken lazily on the first getAllClassInVM
     * and then cached, so classes loaded later are never seen by that instance.
     */
    public IRedefinedClassRepository getRedefinableClassRepository() {
        IRedefinedClassRepository repository = new IRedefinedClassRepository() {
            Class[] fRedefinableClasses;

            public Class[] getAllClassInVM() {
                // Filters once and caches, since checkClass consults the instrumentation filter
                // for every loaded class.
                if (fRedefinableClasses == null) {
                    Class[] fAllClassesInVM = getAllLoadedClasses();
                    List<Class> redefinableClasses = new ArrayList<Class>(fAllClassesInVM.length);
                    for (int i = 0; i < fAllClassesInVM.length; i++) {
                        // Add only those classes that can be re-defined
                        if (checkClass(fAllClassesInVM[i])) {
                            redefinableClasses.add(fAllClassesInVM[i]);
                        }
                    }
                    // An empty snapshot gives an empty array, so the loops over it simply do
                    // nothing.
                    fRedefinableClasses = redefinableClasses.toArray(new Class[0]);
                    fAllClassesInVM = null; // NOPMD
                    redefinableClasses = null; // NOPMD
                }
                return fRedefinableClasses;
            }
        };
        return repository;
    }

    /**
     * Same lazy caching, but without checkClass filtering; it is cheaper to build and leaves
     * filtering to redefineClass.
     */
    public IRedefinedClassRepository getFastRedefinableClassRepository() {
        IRedefinedClassRepository repository = new IRedefinedClassRepository() {
            Class[] fRedefinableClasses;

            public Class[] getAllClassInVM() {
                if (fRedefinableClasses == null) {
                    Class[] fAllClassesInVM = getAllLoadedClasses();
                    // Shares the array returned by getAllLoadedClasses directly instead of copying
                    // it.
                    fRedefinableClasses = fAllClassesInVM;
                    fAllClassesInVM = null; // NOPMD

                }
                return fRedefinableClasses;
            }
        };
        return repository;
    }

    /**
     * Keeps only classes that pass checkClass and also have tracers, both decided by the
     * instrumentation filter.
     */
    public IRedefinedClassRepository getRedefinableTracedClassRepository() {
        IRedefinedClassRepository repository = new IRedefinedClassRepository() {
            Class[] fRedefinableClasses;

            public Class[] getAllClassInVM() {
                if (fRedefinableClasses == null) {
                    Class[] fAllClassesInVM = getAllLoadedClasses();
                    List<Class> redefinableClasses = new ArrayList<Class>(fAllClassesInVM.length);
                    for (int i = 0; i < fAllClassesInVM.length; i++) {
                        // Add only those classes that can be re-defined
                        if (checkClass(fAllClassesInVM[i]) && hasTracers(fAllClassesInVM[i])) {

                            redefinableClasses.add(fAllClassesInVM[i]);
                        }
                    }
                    fRedefinableClasses = redefinableClasses.toArray(new Class[0]);
                    fAllClassesInVM = null; // NOPMD
                    redefinableClasses = null; // NOPMD
                }
                return fRedefinableClasses;
            }
        };
        return repository;
    }

    /**
     * Counter for a single unbatched pass: it stops only at the end of the repository, and
     * resetCount does nothing.
     */
    class RedefineAllCounter implements IRedefinedClassCounter {

        RedefineAllCounter(IRedefinedClassRepository input) {
            this.repository = input;
        }

        IRedefinedClassRepository repository;
        int index = 0;
        int count = 0;

        public void increaseCount() {
            this.count++;
        }

        /**
         * Reads the repository's cached array, so the bound does not change during a pass.
         */
        public boolean isLimitReached() {
            return (this.index >= repository.getAllClassInVM().length);
        }

        public int getIndex() {
            return this.index++;
        }

        /**
         * Nothing to reset, because this counter never caps a pass.
         */
        public void resetCount() {

        }
        public boolean isCounterFinished() {
            return isLimitReached();
        }
        public void debug_printStats() {
            fAgent.IAgent_getModuleFeedback().debug(kModule, "Processed classes = "+index);
            fAgent.IAgent_getModuleFeedback().debug(kModule, "Modified classes = "+count);
        }
        public void debug_printStats(long time) {
            fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: "+time+" ms; Processed classes = "+index+"; Modified classes = "+count);
        }

    }

    /**
     * Collects all classes with exactly this name from a fresh filtered snapshot, keeping the
     * order in which the JVM reported them.
     */
    private List getInstrumentableClasses(String className) {
        List result = new ArrayList();
        Class[] fAllClassesInVM = getRedefinableClassRepository().getAllClassInVM();
        for (int i = 0; i < fAllClassesInVM.length; i++) {
            Class clazz = fAllClassesInVM[i];
            String name = clazz.getName();
            if (name != null && name.equals(className)) {
                result.add(clazz);
            }
        }
        fAllClassesInVM = null; // NOPMD
        return result;
    }

    /**
     * Same name match over the unfiltered snapshot, so it can return classes that checkClass would
     * reject.
     */
    private List fastGetInstrumentableClasses(String className) {
        List result = new ArrayList();
        Class[] fAllClassesInVM = getFastRedefinableClassRepository().getAllClassInVM();
        for (int i = 0; i < fAllClassesInVM.length; i++) {
            Class clazz = fAllClassesInVM[i];
            String name = clazz.getName();
            if (name != null && name.equals(className)) {
                result.add(clazz);
            }
        }
        fAllClassesInVM = null; // NOPMD
        return result;
    }

    /**
     * Every repository snapshot comes through this method.
     */
    public Class[] getAllLoadedClasses() {
        return fInstrumentation.getAllLoadedClasses();
    }

    /**
     * Returns the first match in snapshot order, or null; when several loaders have loaded the
     * same name, which class is returned depends on that order.
     */
    public Class getInstrumentableClass(String className) {

        List result = getInstrumentableClasses(className);
        if (result.size() > 0) {
            return (Class) result.get(0);
        } else {
            return null;
        }
    }

    /**
     * equals is overridden so that it is true only when compared with null.
     */
    private static class BootstrapClassloaderPlaceholder extends ClassLoader {

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Created once per class load, so a ClassLoader instance is built even though this class never
     * reads it.
     */
    private static final ClassLoader bootstrapClassloader = new BootstrapClassloaderPlaceholder();

    /**
     * Searches the classes initiated by the given loader and then by each of its parents,
     * returning the first exact name match or null.
     */
    public final Class getInstrumentableClass(String className, ClassLoader loader) {

        if (className == null) {
            return null;
        }

        // Length and last index are computed once for the cheap checks before the full string
        // comparison.
        int candidateLength = className.length();
        int candidateLastCharIndex = candidateLength - 1;

        ClassLoader pivot = loader;
        // Only a null loader or the system loader ends by querying the null (bootstrap) loader;
        // for other loaders the walk stops at the first null parent without querying it.
        boolean isSystemClassLoader = ((pivot == null) || (pivot == ClassLoader.getSystemClassLoader()));
        Class candidate = null, candidateArray[];
        String name;

        // A null pivot only enters the loop when isSystemClassLoader is true, which is the
        // bootstrap query.
        while (pivot != null || isSystemClassLoader) {
            // getInitiatedClasses(null) lists classes for which the bootstrap loader is the
            // initiating loader.
            candidateArray = fInstrumentation.getInitiatedClasses(pivot);
            if (candidateArray != null) {
                for (int i = 0; i < candidateArray.length; i++) {
                    candidate = candidateArray[i];
                    name = candidate.getName();
                    // Length and last character reject most names before the full equals. Example:
                    // "a.B" and "a.C" have the same length but differ at the last index, so equals
                    // is never called.
                    if (name != null && candidateLength == name.length()
                            && (className.charAt(candidateLastCharIndex) == name.charAt(candidateLastCharIndex))
                            && className.equals(name)) {
                        return candidate;
                    }
                }
            }

            // Walk up the loader hierarchy
            if (pivot != null) {
                // Example: for an application loader whose parent is the system loader, the search
                // checks that loader, then the system loader, then each parent up the chain.
                pivot = pivot.getParent();
            } else {
                // After the bootstrap query the walk ends here; without this break a null pivot
                // with the flag still set would loop forever.
                if (isSystemClassLoader) {
                    break;
                }
            }
        }

        return null;
    }

	/**
	 * Reports JVM support only; individual classes may still be unmodifiable.
	 */
	public boolean isClassRetransformationSupported() {
		return fInstrumentation.isRetransformClassesSupported();
	}

	/**
	 * Retransforms one class when the JVM supports retransformation and the class is modifiable;
	 * otherwise it only logs at debug under the caller's module.
	 */
	public void retransformClasses(Module loggerModule, Class clazz) {
		try {
			if (fInstrumentation.isRetransformClassesSupported()) {
				if (fInstrumentation.isModifiableClass(clazz)) {
					fInstrumentation.retransformClasses(clazz);
				} else {
					fAgent.IAgent_getModuleFeedback().debug(loggerModule, "Provided class " + clazz.getName() + " is unmodifiable");
				}
			} else {
				fAgent.IAgent_getModuleFeedback().debug(loggerModule, "Retransformation not supported in this JVM");
			}
		} catch (Throwable t) {
			// Every Throwable is swallowed after logging, so callers get no failure signal from
			// this method.
			fAgent.IAgent_getModuleFeedback().debug(loggerModule, "Issue trying to retransform provided class " + clazz.getName(), t);
		}

	}

    /**
     * Cursor over a repository shared by the redefinition loop: getIndex hands out positions,
     * isLimitReached ends one pass, and isCounterFinished tells whether the whole repository is
     * done. increaseCount and resetCount track redefinitions per batch.
     */
    public interface IRedefinedClassCounter {
        void increaseCount();

        int getIndex();

        boolean isLimitReached();

        void resetCount();

        boolean isCounterFinished();

        void debug_printStats();

        void debug_printStats(long time);
    }
}
