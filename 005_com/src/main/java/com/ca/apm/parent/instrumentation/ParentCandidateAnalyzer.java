/*
 * Drains queued JMS receive stack traces on a heartbeat, picks frames that look like the "parent"
 * of the receive (thread entry points such as run or call, or outer application frames), then
 * finds those classes among the classes loaded in the JVM and hands class, method and descriptor
 * to the helper to be persisted. InitializeService stores the agent and feedback channel and, when
 * the feature and dynamic instrumentation are usable, registers one analyzer on the common
 * heartbeat and a file persistence worker on the config heartbeat. Each run fills two static maps,
 * candidate lists and class-name lookups, which processAllInitialParentCandidates reads and the
 * run's finally block clears. The helper is built by the constructor, which only works once fAgent
 * has been set.
 */
package com.ca.apm.parent.instrumentation;

import com.ca.apm.parent.instrumentation.filter.AndFilter;
import com.ca.apm.parent.instrumentation.filter.ClassFilter;
import com.ca.apm.parent.instrumentation.filter.FilterExecutor;
import com.ca.apm.parent.instrumentation.filter.IndexBasedFilter;
import com.ca.apm.parent.instrumentation.filter.MethodFilter;
import com.ca.apm.parent.instrumentation.filter.OrFilter;
import com.ca.apm.parent.instrumentation.filter.TraceElementFilter;
import com.ca.apm.parent.instrumentation.helper.JMSReceiveStackTraceRepository;
import com.ca.apm.parent.instrumentation.helper.JMSStackTraceWrappper;
import com.ca.apm.parent.instrumentation.helper.ParentCandidateFilePersistenceHelper;
import com.ca.apm.parent.instrumentation.helper.ParentInstrumentationConfig;
import com.ca.apm.parent.instrumentation.helper.ParentInstrumentationHelper;
import com.ca.apm.parent.instrumentation.helper.WrappedStackTraceElement;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.backend.jms.helper.JMSReceiveStackTTraceController;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public  class ParentCandidateAnalyzer implements ITimestampedRunnable {

    /**
     * Set to true only after both heartbeat registrations and config init succeed; once true,
     * initialize does nothing on later calls.
     */
    public static boolean isInitialized = false;
    /**
     * Handle returned when the analyzer instance is registered on the common heartbeat.
     */
    static IRegisteredBehavior parentCandidateProcessor = null;
    private static IAgent fAgent;
    private static volatile IModuleFeedbackChannel feedback;
    final static Module module = new Module("ParentCandidateAnalyzer");
    /**
     * Shared across instances and built lazily by the constructor; loadJVMClasses and persistData
     * call it directly.
     */
    private static volatile ParentInstrumentationHelper helper;
    /**
     * Held in milliseconds, but the property is read in seconds and multiplied back, e.g. a
     * property value of 30 gives 30000.
     */
    private static int parentCandidateProcessorInterval= 60 * 1000;
    /**
     * The property value is handed to the config heartbeat as read, with 60000 passed as its
     * default.
     */
    private static int filePersistenceHelperInterval= 60 * 1000;
    /**
     * Per-run map from a key of concatenated class and method names to the frames to try,
     * thread-start frames first and then one possible parent; when a key repeats, the first list
     * is kept.
     */
    private static HashMap<String, List<WrappedStackTraceElement>> initialParentCandidates = new HashMap<String,List<WrappedStackTraceElement>>();
    /**
     * Candidate class names map to null until loadJVMClasses finds a loaded class of that name;
     * weak references do not stop classes from being unloaded.
     */
    private static HashMap<String, WeakReference<Class<?>>> parentCandidatesClassObjectMap = new HashMap<String, WeakReference<Class<?>>>();
    /**
     * Created on the first trace processed and then reused by this heartbeat instance.
     */
    private FilterEngine engine = null;

    /**
     * Called from initialize after fAgent is assigned, so the shared helper can be created here.
     */
    public ParentCandidateAnalyzer(){
        initializeHelper();
    }

    /**
     * feedback must be assigned before initialize, because its failure and warning paths report
     * through it.
     */
    public static void InitializeService(IAgent agent) {
        fAgent = agent;
        feedback = agent.IAgent_getModuleFeedback();
        initialize(fAgent);
    }

    private void initializeHelper(){
        // A failed construction is reported and leaves helper null, so the next instance tries
        // again.
        if(helper == null && fAgent != null){
            try{
                helper = new ParentInstrumentationHelper(fAgent);
            }catch(Exception e){
                feedback.error(module, e.getMessage());
            }
        }
    }

    private static void initialize(IAgent agent){
        try {
            if(!isInitialized){
                if(agent!=null && shouldStartServices(agent)){
                    // Default is 60 seconds; a property of 15 yields a 15000 ms interval.
                    parentCandidateProcessorInterval = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty("jms.receive.parent.candidate.processor.intervalSeconds", parentCandidateProcessorInterval / 1000, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer()) * 1000;
                    // The instance registered here is the one whose FilterEngine persists across
                    // heartbeat runs.
                    parentCandidateProcessor = agent.IAgent_getCommonHeartbeat().addBehavior(new ParentCandidateAnalyzer(), "ParentCandidateProcessor", true, parentCandidateProcessorInterval, false);
                    new ParentInstrumentationConfig().init(agent);
                    initializeFilePersistenceService(agent);
                    // Set last, so an exception in any step above leaves isInitialized false and a
                    // later InitializeService call starts over.
                    setInitializationStatus(true);
                }
            }
        }catch(Exception e) {
            feedback.error(module, e.getMessage());
        }
    }

    private static void initializeFilePersistenceService(IAgent agent) throws Exception{
        filePersistenceHelperInterval = fAgent.IAgent_getIndexedProperties().safeGetPositiveIntProperty("jms.receive.parent.file.persistence.service.interval", filePersistenceHelperInterval, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        ParentCandidateFilePersistenceHelper filePersistWorker = new ParentCandidateFilePersistenceHelper(agent);
        agent.IAgent_getConfigHeartbeat().addBehavior(filePersistWorker, "ParentCandidateFilePersistenceHelper", true , filePersistenceHelperInterval, false);
    }

    /**
     * Checks run in order and the first failing one logs its reason and returns false; the
     * Instrumentation lookup happens before any of them so it can be tested later.
     */
    private static boolean shouldStartServices(IAgent agent){
        String messagePrefix = "JMS Parent Instrumentation Service is turned off";
        boolean featureEnabled = agent.IAgent_getIndexedProperties().safeGetBooleanProperty("jms.receive.parent.candidate.processor.enabled", true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        if(!featureEnabled){
            feedback.warn(messagePrefix);
            return false;
        }

        Instrumentation inst = null;
        IClassRedefinitionDelegate classRedefinitionDelegate = null;
        TransformerAdministrator transformerAdmin = agent.IAgent_getTransformerAdministrator();
        // A transformer of another type makes this cast throw, which initialize catches and
        // reports.
        IDynamicInstrumentationTransformer dynamicTransformer = (AutoProbeTransformer) transformerAdmin.getDynamicInstrumentationTransformer();
        if (dynamicTransformer != null ) {
            classRedefinitionDelegate = dynamicTransformer.getClassRedefinitionDelegate();
            if (classRedefinitionDelegate != null) {
                // The Instrumentation is reached only through AClassRedefinitionDelegate; any
                // other path leaves inst null.
                inst = ((AClassRedefinitionDelegate) classRedefinitionDelegate).getInstrumentation();
            }
        }

        if (agent.IAgent_getComponentTracer().isAgentOldMode()) {
            feedback.warn(messagePrefix + " due to use of old agent configuration.");
            return false;
        }
        if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.enable", false)) {
            feedback.warn(messagePrefix + " because Introscope AutoProbe has been disabled.");
            return false;
        }
        // No reachable Instrumentation means classes cannot be redefined, so only the generic
        // message is logged.
        if(inst == null){
            feedback.warn(messagePrefix);
            return false;
        }
        if (!inst.isRedefineClassesSupported()) {
            feedback.warn(messagePrefix + " because DI is not supported.");
            return false;
        }
        if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.dynamicinstrument.enabled", false)) {
            feedback.warn(messagePrefix + " because DI has been disabled.");
            return false;
        }
        return true;
    }

    public static void setInitializationStatus(boolean status){
        isInitialized = status;
    }

    public static boolean isInitialized(){
        return isInitialized;
    }

    public void ITimestampedRunnable_execute(long now) {
        // An empty repository returns before the try, so the maps are not cleared and the limit
        // counter is not reset on that run.
        if(JMSReceiveStackTraceRepository.isEmpty()) {
            return;
        }
        try {
            //Processes at most 20 queued stack traces per run
            for (int i = 0; i < 20; i++) {
                // An exception here only skips the current trace; the loop goes on with the next
                // one.
                try {
                    JMSStackTraceWrappper stackTraceWrappper = JMSReceiveStackTraceRepository.poll();
                    if (stackTraceWrappper == null) {
                        break;
                    }
                    StackTraceElement[] stackTrace = stackTraceWrappper.getStackTrace();
                    // Filters are built once, on the first trace that actually needs them.
                    if (engine == null)
                        initFilters();
                    if (engine == null || !engine.executeFilters(stackTrace)) {
                        feedback.debug(module, "Unable to identify parent for JMS receive of class and method :" + stackTraceWrappper.getClassName() + ":" + stackTraceWrappper.getMethodName());
                    }
                } catch (Exception ex) {
                    feedback.error(module, "Exception seen when processing the stack trace element for parent candidate " + ex.getMessage());
                }
            }
            // Runs after the batch so the class lookup over all loaded classes is done once per
            // run rather than once per trace.
            processAllInitialParentCandidates();
        }catch(Exception ex){
            feedback.error(module, "Exception seen when processing the parent candidates" + ex.getMessage());
        }finally {
            // Per-run state is cleared even on failure so candidates from one run never leak into
            // the next, and the receive controller's limit counter is reset.
            initialParentCandidates.clear();
            parentCandidatesClassObjectMap.clear();
            JMSReceiveStackTTraceController.resetLimitCounter();
        }
    }

    private void initFilters() {
        // Composition: a frame passes when both the class filter and the "lambda$" method filter
        // pass, and also either the "run,call" method filter or the index filter passes.
        TraceElementFilter classNameFilter = new ClassFilter("java,javax,sun,com.sun,jsr166y,com.dorratra" ,"(.*\\$Lambda\\$.*)|(.*\\$Proxy\\$.*)|(.*\\$Proxy[0-9]+.*)");
        TraceElementFilter methodNameFilter = new MethodFilter("lambda$" , false);
        TraceElementFilter classAndMethodNamefilter = new AndFilter(classNameFilter, methodNameFilter);
        TraceElementFilter methodMatchingFilter = new MethodFilter("run,call" , true);
        TraceElementFilter indexMatchingFilter = new IndexBasedFilter(false);
        TraceElementFilter methodOrIndexMatchingfilter = new OrFilter(methodMatchingFilter, indexMatchingFilter);
        TraceElementFilter finalFilter = new AndFilter(classAndMethodNamefilter, methodOrIndexMatchingfilter);
        engine = new FilterEngine();
        engine.addFilter(finalFilter);
    }

    /**
     * Turns a stack trace into candidate frames, records them in the outer static maps and reports
     * whether any frame passed.
     */
    private static final class FilterEngine implements FilterExecutor {

        /**
         * Scratch lists reused across calls on the single engine instance.
         */
        private List<WrappedStackTraceElement> threadStartElements = new ArrayList<WrappedStackTraceElement>(2);
        private List<WrappedStackTraceElement> possibleParentElements = new ArrayList<WrappedStackTraceElement>(5);
        private List<TraceElementFilter> filterList = new ArrayList<TraceElementFilter>(1);

        @Override
        public boolean executeFilters(StackTraceElement[] stackTrace) {
            int sizeOfStackTrace = stackTrace.length;
            // Counts only frames that have class and method names, starting at 1, so skipped
            // frames take no index.
            int relativeIndex = 1;
            boolean probableParentIdentified = false;
            try {
                for (int i = 0; i < stackTrace.length; i++) {
                    StackTraceElement traceElement = stackTrace[i];
                    if (traceElement != null && traceElement.getClassName() != null && traceElement.getMethodName() != null) {
                        WrappedStackTraceElement element = new WrappedStackTraceElement(traceElement, relativeIndex++, sizeOfStackTrace);
                        boolean result = false;
                        // Only the last filter's result decides; initFilters adds exactly one
                        // combined filter.
                        for (TraceElementFilter filter : filterList) {
                            result = filter.doFilter(element);
                        }
                        if (result && element.isThreadStartElement()){
                            threadStartElements.add(element);
                            probableParentIdentified = true;
                        }else if (result) {
                            possibleParentElements.add(element);
                            probableParentIdentified = true;
                        }
                    }
                }

                List<WrappedStackTraceElement> list = new ArrayList<WrappedStackTraceElement>();
                StringBuilder builder = new StringBuilder();
                // Every thread-start frame goes into the list and the lookup map, but only the
                // first one forms part of the key.
                if (ParentInstrumentationConfig.isThreadStartDetectionEnabled() && threadStartElements.size() > 0) {
                    for (WrappedStackTraceElement trace : threadStartElements) {
                        parentCandidatesClassObjectMap.put(trace.getClassName(), null);
                        list.add(trace);
                    }
                    builder.append(threadStartElements.get(0).getClassName());
                    builder.append(threadStartElements.get(0).getMethodName());
                }
                if (possibleParentElements.size() > 0) {
                    // Stack traces list the innermost call first, so the last passing frame is the
                    // outermost one; with passing frames handler then service, service is chosen.
                    WrappedStackTraceElement trace = possibleParentElements.get(possibleParentElements.size() - 1);
                    builder.append(trace.getClassName());
                    builder.append(trace.getMethodName());
                    parentCandidatesClassObjectMap.put(trace.getClassName(), null);
                    list.add(trace);
                }

                // When only thread-start frames passed and detection is off, the list stays empty;
                // processAllInitialParentCandidates skips empty lists.
                if (probableParentIdentified && !initialParentCandidates.containsKey(builder.toString())) {
                    initialParentCandidates.put(builder.toString(), list);
                }
            } catch (Exception ex) {
                feedback.error(module, "Exception seen when executing the filters for parent candidate " + ex.getMessage());
                return probableParentIdentified;
            } finally {
                // When nothing passed, nothing was added, so the lists are already empty.
                if (probableParentIdentified) {
                    threadStartElements.clear();
                    possibleParentElements.clear();
                }
            }
            return probableParentIdentified;
        }

        public void addFilter(TraceElementFilter filter) {
            if (filter != null)
                filterList.add(filter);
        }
    }

    /**
     * For each key, frames are tried in list order and the first successful persist ends that key;
     * a thread-start frame counts only when its class implements Callable or Runnable.
     */
    private  void processAllInitialParentCandidates(){
          boolean success = false;
        if(initialParentCandidates.size() > 0){
            // Class objects must be resolved before the loop, since frames carry only class names.
            loadJVMClasses();
            Iterator<String> itKeys = initialParentCandidates.keySet().iterator();
            while(itKeys.hasNext()){
                String key = itKeys.next();
                success = false;
                List<WrappedStackTraceElement> parentCandidates = initialParentCandidates.get(key);
                if(parentCandidates != null && parentCandidates.size() > 0){

                    for(WrappedStackTraceElement trace : parentCandidates){
                        String className = trace.getClassName();
                        WeakReference<Class<?>> ref= parentCandidatesClassObjectMap.get(className);
                        if(ref != null ) {
                            Class<?> classObj = ref.get();
                            if (classObj != null) {
                                if (trace.isThreadStartElement()) {
                                        if(Callable.class.isAssignableFrom(classObj) || Runnable.class.isAssignableFrom(classObj)){
                                            success = findMethodAndPersist(className, trace.getMethodName(), classObj);
                                        }
                                }else{
                                    success = findMethodAndPersist(className, trace.getMethodName(), classObj);
                                }
                             if(success)
                                 break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every declared method with a matching name is persisted, so each overload is stored
     * separately, and the result is true if any one succeeded; inherited methods are not searched.
     */
    private boolean findMethodAndPersist(String className, String methodName, Class<?> clazz){
        boolean success = false;
        Method[] methods = clazz.getDeclaredMethods();
        for (int j = 0; j < methods.length; j++) {
            String method = methods[j].getName();
            // The length comparison is a quick pre-check before the full string comparison.
            if (method.length() == methodName.length() && method.equals(methodName)) {
                try{
                    // A method whose name or descriptor cannot be built is reported and skipped
                    // while the other matches are still tried.
                    MethodName mname = MethodName.getMethodName(methods[j], true);
                    persistData(className, methodName, mname.getMethodDescriptor().toString());
                    success = true;
                }catch(InvalidMethodDescriptorException e){
                feedback.error(module, e.getMessage());
            }catch(InvalidMethodNameException e){
                feedback.error(module, e.getMessage());
            }
            }
            }
        return success;
    }
    
    /**
     * Scans every loaded class but only fills names already present as keys; if two class loaders
     * load the same name, the class seen last is kept.
     */
    private void loadJVMClasses() {
        Class<?>[] classesInVM = helper.getAllClassesInVm();
        for (Class<?> clazz : classesInVM) {
            String className = clazz.getName();
            if (parentCandidatesClassObjectMap.containsKey(className)) {
                parentCandidatesClassObjectMap.put(className, new WeakReference<Class<?>>(clazz));
            }
        }
    }

    private void persistData(String className, String methodName, String desc) {
        // Array layout is class name, method name, descriptor, then the action "instrument".
        String[] methodInfo = new String[4];
        methodInfo[0] = className;
        methodInfo[1] = methodName;
        methodInfo[2] = desc;
        methodInfo[3] = "instrument";
        StringBuilder builder = new StringBuilder();
        // The key joins the three parts with no separator, e.g. Worker, run and ()V give
        // "Workerrun()V".
        builder.append(className).append(methodName).append(desc);
        String candidateKey = builder.toString() ;
        feedback.info(module, "Identified Parent Candidate class and method : " + className + "-" + methodName);
        // A false result is logged only at debug level and does not change the success reported to
        // the caller.
        if(!helper.persistParentCandidate(candidateKey, methodInfo)) {
            feedback.debug(module, "Unable to persist the parent candidate because either clamp is hit or entry already exists - " + candidateKey);
        }
    }
}
