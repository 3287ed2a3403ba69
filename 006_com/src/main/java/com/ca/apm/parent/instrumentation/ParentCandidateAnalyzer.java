/*
 * Periodically drains the queue of stack traces captured at JMS receive calls and picks frames
 * that could be instrumented as their parent. Static setup registers an analyzer instance on the
 * common heartbeat and a file persistence worker on the config heartbeat, but only when the
 * feature and dynamic instrumentation are available. On each heartbeat run, up to 20 traces pass
 * through a lazily built filter tree. The filter engine writes matches into two shared static
 * maps. The analyzer then resolves matched class names against loaded classes and persists the
 * class, method and descriptor through the helper. Both maps are cleared when the run ends.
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

/**
* The instance of this class is responsible for identifying candidates 
* for parent classes and methods for use in dynamically instrumenting the classes.
*
*/
public class ParentCandidateAnalyzer implements ITimestampedRunnable {

    /**
     * Set to true only after both heartbeat behaviors are registered, so repeated calls to
     * InitializeService do not register them again.
     */
    public static boolean isInitialized = false;
    
    /**
     * Registration handle returned by the common heartbeat for the analyzer instance.
     */
    static IRegisteredBehavior parentCandidateProcessor = null;
    private static IAgent fAgent;
    /**
     * Assigned by InitializeService before initialize runs, because every error path below logs
     * through it.
     */
    private static volatile IModuleFeedbackChannel feedback;
    final static Module module = new Module("ParentCandidateAnalyzer");
    /**
     * Shared by all instances and created at most once. It stays null if construction fails, and
     * loadJVMClasses then throws inside execute, where the outer catch logs it.
     */
    private static volatile ParentInstrumentationHelper helper;
    /**
     * Held in milliseconds. The property is read in seconds, so the default of 60000 becomes a
     * default of 60, and a configured 30 becomes 30000.
     */
    private static int parentCandidateProcessorInterval = 60000;
    /**
     * Unlike the processor interval, the property value is passed to addBehavior unchanged, with a
     * default of 60000.
     */
    private static int filePersistenceHelperInterval = 60000;
    /**
     * Keyed by the concatenated class and method names of the chosen frames. Each value lists the
     * candidate frames in order: thread start frames first, then at most one other frame. The
     * filter engine fills it during a run, and the finally block of execute empties it.
     */
    private static HashMap<String,List<WrappedStackTraceElement>> initialParentCandidates = new HashMap<String,List<WrappedStackTraceElement>>();
    /**
     * Keys are candidate class names. Each value stays null until loadJVMClasses finds a loaded
     * class of that name and stores a weak reference to it, so the map does not keep classes from
     * being unloaded.
     */
    private static HashMap<String, WeakReference<Class>> parentCandidatesClassObjectMap = new HashMap<String, WeakReference<Class>>();
    /**
     * Built on the first non-null trace polled in a run and then reused by this instance.
     */
    private FilterEngine engine = null;
    
    public ParentCandidateAnalyzer()
    {
        // The helper can only be built here because InitializeService assigns fAgent before
        // initialize creates this instance.
        initializeHelper();        
    }
    
    /**
     * Order matters: fAgent and feedback must be set before initialize, because the constructor
     * and every error path use them.
     */
    public static void InitializeService(IAgent agent)
    {
        fAgent = agent;
        feedback = agent.IAgent_getModuleFeedback();
        initialize(agent);        
    }    
        

    private void initializeHelper() {
        if (helper == null && fAgent != null) {
            try {
                helper = new ParentInstrumentationHelper(fAgent);
            } catch (Exception e) {
                feedback.error(module, e.getMessage());
            }
        }
    }
    
    private static void initialize(IAgent agent) {
        // This check should prevent the parent instance from being
        // re-created even if the probe is loaded after the agent is loaded.
        try {
            // A null agent or an earlier successful initialization makes this call do nothing.
            if (!isInitialized && agent != null) {
                if (shouldStartServices(agent))
                {
                    // Example: property absent gives default 60000 / 1000 = 60 seconds, so the
                    // interval becomes 60 * 1000 = 60000 ms.
                    parentCandidateProcessorInterval = 1000 * agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(
                            "jms.receive.parent.candidate.processor.intervalSeconds", parentCandidateProcessorInterval / 1000,
                            agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());                    
                    
                    parentCandidateProcessor = agent.IAgent_getCommonHeartbeat().addBehavior(new ParentCandidateAnalyzer(), 
                    		"ParentCandidateProcessor", true, parentCandidateProcessorInterval, false);
                    // Instantiating the config to load the configuration parameters upfront
                    new ParentInstrumentationConfig().init(agent);
                    // Initializing the background thread for the file persistence service.
                    initializeFilePersistenceService(agent);

                    // If any earlier step throws, the catch logs it and the status stays false. A
                    // later call would then try again, even if the heartbeat behavior was already
                    // added.
                    setInitializationStatus(true);
                }                
            }
        } catch (Exception e) {
            feedback.error(module, e.getMessage());
        }        
    }
    
    /**
     * Initializes the background thread to do the file persistence/retrieval
     * for the Introscope JMS Parent instrumentation service.
     * @param agent
     * @throws Exception
     */
    private static void initializeFilePersistenceService(IAgent agent) throws Exception
    {
        // The property is passed to the config heartbeat without any seconds-to-milliseconds
        // conversion.
        filePersistenceHelperInterval = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(
        		"jms.receive.parent.file.persistence.service.interval", filePersistenceHelperInterval,
                agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());                    
        
        ParentCandidateFilePersistenceHelper filePersistWorker = 
        		new ParentCandidateFilePersistenceHelper(agent);
        agent.IAgent_getConfigHeartbeat().addBehavior(filePersistWorker, "ParentCandidateFilePersistenceHelper", 
        		true, filePersistenceHelperInterval, false);        
    }

    @SuppressWarnings("deprecation")
	private static boolean shouldStartServices(IAgent agent)
    {
        // Checks run in a fixed order. The first one that fails logs its reason with this prefix
        // and returns false, so the services start only when every check passes.
        final String messagePrefix = "JMS Parent Instrumentation Service is turned off";
        final boolean default_isServiceEnabled = true;
        boolean featureEnabled = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(
                "jms.receive.parent.candidate.processor.enabled", default_isServiceEnabled,
                agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        if (!featureEnabled) {
            feedback.warn(messagePrefix);
            return false;
        }
        // The Instrumentation is reached through the dynamic instrumentation transformer's class
        // redefinition delegate. It stays null when either is missing, which the later check
        // reports. A transformer of another type makes the cast throw, and initialize catches
        // that.
        Instrumentation inst = null;
        final TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
        AutoProbeTransformer transformer = (AutoProbeTransformer)tAdm.getDynamicInstrumentationTransformer();
        if(transformer !=null){
            IClassRedefinitionDelegate del = transformer.getClassRedefinitionDelegate();
            if(del!=null){
                AClassRedefinitionDelegate aclass = (AClassRedefinitionDelegate)(Object)del;
                inst = aclass.getInstrumentation();
            }            
        }
        if(agent.IAgent_getComponentTracer().isAgentOldMode()){
            feedback.warn(messagePrefix + " due to use of old agent configuration.");
            return false;
        }
        // An unset property counts as false here, so AutoProbe must be enabled explicitly.
        if(!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.enable", false)){
            feedback.warn(messagePrefix + " because Introscope AutoProbe has been disabled.");
            return false;
        }
        if(inst==null){
            feedback.warn(messagePrefix);
            return false;
        }        
        // The JVM must support class redefinition, otherwise the service is reported as off.
        if(!inst.isRedefineClassesSupported()){
            feedback.warn(messagePrefix + " because DI is not supported.");
            return false;
        }
        if(!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.dynamicinstrument.enabled", false)){
            feedback.warn(messagePrefix + " because DI has been disabled.");
            return false;
        }
        return true;        
    }
    
    public static void setInitializationStatus(boolean status)
    {
        isInitialized = status;
    }    
    
    public static boolean isInitialized()
    {
        return isInitialized;
    }
    
    /**
     * The core method in this class that is responsible for iterating the
     * queue of accumulated stack traces, filtering each stack trace through
     * the configured filters and then identifying a potential candidate for
     * parent instrumentation thereof.
     * 
     */
    @Override
    public void ITimestampedRunnable_execute(long nowInMillis)
    {
        // Returning here also skips the finally block, so the limit counter is not reset on a run
        // with an empty queue.
        if (JMSReceiveStackTraceRepository.isEmpty())
        {
            return;
        }
        
        try
        {
            
            // Process at most 20 candidates per run.
            final int bailout = 20; 
            // Traces beyond the 20th stay queued for the next heartbeat run.
            for (int i = 0; i < bailout; i++)
            {
                try
                {
                    // A null poll means the queue emptied during this batch.
                    JMSStackTraceWrappper stackTraceWrappper = JMSReceiveStackTraceRepository.poll();
                    if (stackTraceWrappper == null)
                    {
                        break;
                    }                       
                    StackTraceElement[] stackTrace = stackTraceWrappper.getStackTrace();
                    if (engine == null){
                        initFilters();
                    }
                    // False means no frame of the trace passed the filter tree. It also covers the
                    // case where the engine could not be built.
                    if (engine == null || !engine.executeFilters(stackTrace))
                    {
                        feedback.debug(module, "Unable to identify parent for JMS receive of class and method :" 
                                        		+ stackTraceWrappper.getClassName() + ":"+stackTraceWrappper.getMethodName());
                    }
                }
                catch (Exception ex)
                {
                    // Catching per trace keeps one bad trace from stopping the rest of the batch.
                    feedback.error(module, "Exception seen when processing the stack trace element for parent candidate " + ex.getMessage());
                }
            }
            
            // After processing the candidate list, persist the class/methods that can be modified for
            // parent scripting.
            processAllInitialParentCandidates();            
        }
        catch (Exception ex)
        {
            feedback.error(module, "Exception seen when processing the parent candidates" + ex.getMessage());
        }
        finally
        {
            // Runs after both success and failure, so each run only persists candidates found in
            // its own batch.
            initialParentCandidates.clear();
            parentCandidatesClassObjectMap.clear();
            JMSReceiveStackTTraceController.resetLimitCounter();
        }
    }    
    
    private void initFilters()
    {
        // Filter for top candidate class from the stack trace.
        final String filterList = "java,javax,sun,com.sun,jsr166y,com.dorratra";
        // Regular expressions for generated class names: names containing $Lambda$, names
        // containing $Proxy$, or names with $Proxy followed by digits.
        final String ignorePatters = "(.*\\$Lambda\\$.*)|(.*\\$Proxy\\$.*)|(.*\\$Proxy[0-9]+.*)";
        TraceElementFilter classNameFilter = new ClassFilter(filterList, ignorePatters);
        TraceElementFilter methodNameFilter = new MethodFilter("lambda$", false);
        TraceElementFilter classAndMethodNamefilter = new AndFilter(classNameFilter, methodNameFilter);
        
        TraceElementFilter methodMatchingFilter = new MethodFilter("run,call", true);
        TraceElementFilter indexMatchingFilter = new IndexBasedFilter(false);
        TraceElementFilter methodOrIndexMatchingfilter = new OrFilter(methodMatchingFilter, indexMatchingFilter);
        
        // The tree is (class filter AND lambda$ method filter) AND (run/call method filter OR
        // index filter). Every rule is folded into one filter because executeFilters keeps only
        // the result of the last filter in its list.
        TraceElementFilter finalFilter = new AndFilter(classAndMethodNamefilter, methodOrIndexMatchingfilter);
        
        engine = new FilterEngine();
        engine.addFilter(finalFilter);
    }
    
    /**
     * This is the standard TraceElementFilter executor.
     *
     */
    private static final class FilterEngine implements FilterExecutor
    {
        /**
         * Per-call scratch lists kept across calls. Elements are added only when a frame matches,
         * which also sets the flag that makes the finally block clear them. They therefore start
         * empty on every call.
         */
        private List<WrappedStackTraceElement> threadStartElements;
        private List<WrappedStackTraceElement> possibleParentElements;
        private List<TraceElementFilter> filterList;
        
        FilterEngine()
        {
            threadStartElements = new ArrayList<WrappedStackTraceElement>(2);
            possibleParentElements = new ArrayList<WrappedStackTraceElement>(5);
            filterList = new ArrayList<TraceElementFilter>(1);
        }    
        
        public boolean executeFilters(StackTraceElement[] stackTrace)
        {
            final int sizeOfStackTrace = stackTrace.length; // size of the stack trace
            // Only frames that are not null advance the index, while the size counts every frame.
            // Example: for [a, null, b], a gets index 1, b gets index 2, and both see size 3.
            int relativeIndex = 1; // first element in the stack trace
            boolean probableParentIdentified = false;
            try
            {
                // Iterate through the stack trace
                for (int i = 0; i < stackTrace.length; i++)
                {
                    final StackTraceElement traceElement = stackTrace[i];
                    if (traceElement == null || traceElement.getClassName() == null || traceElement.getMethodName() == null)
                    {
                        continue;
                    }
                    final WrappedStackTraceElement element = new WrappedStackTraceElement(traceElement, 
                    												relativeIndex++, sizeOfStackTrace);
                    boolean result = false;
                    // Each pass overwrites result, so only the last filter's verdict counts.
                    for (TraceElementFilter filter : filterList)
                    {
                        result = filter.doFilter(element);
                    }
                    // Matching frames are split into thread start frames and other possible
                    // parents.
                    if (result && element.isThreadStartElement())
                    {
                        threadStartElements.add(element);
                        probableParentIdentified = true;                            
                    }
                    else if (result)
                    {
                        possibleParentElements.add(element);
                        probableParentIdentified = true;
                    }
                }
                
                List<WrappedStackTraceElement> list = new ArrayList<WrappedStackTraceElement>();
                StringBuilder builder = new StringBuilder();
                // Every matched thread start frame becomes a candidate, but only the first one
                // adds to the key. These frames are ignored unless thread start detection is
                // enabled in the config.
                if (ParentInstrumentationConfig.isThreadStartDetectionEnabled() && threadStartElements.size() > 0)
                {
                    for (WrappedStackTraceElement trace : threadStartElements)
                    {
                        // A null value marks the class name for loadJVMClasses to resolve later.
                        parentCandidatesClassObjectMap.put(trace.getClassName(), null);
                        list.add(trace);
                    }
                    builder.append(threadStartElements.get(0).getClassName());
                    builder.append(threadStartElements.get(0).getMethodName());                    
                }
                if (possibleParentElements.size() > 0)
                {
                    // Only the last match is kept. In Java stack trace order this is the outermost
                    // caller among the matches.
                    WrappedStackTraceElement trace = possibleParentElements.get(possibleParentElements.size() - 1);
                    builder.append(trace.getClassName());
                    builder.append(trace.getMethodName());
                    parentCandidatesClassObjectMap.put(trace.getClassName(), null);                        
                    list.add(trace);
                }
                
                // Example key: thread start frame Worker.run plus parent Listener.onMessage gives
                // "WorkerrunListeneronMessage". Within one run, the first list stored under a key
                // is kept and later duplicates are ignored.
                if (probableParentIdentified && initialParentCandidates.containsKey(builder.toString()) == false)
                {
                    initialParentCandidates.put(builder.toString(), list);
                }
            }
            catch (Exception ex)
            {
                feedback.error(module, "Exception seen when executing the filters for parent candidate " + ex.getMessage());
            }
            finally
            {
                // Runs even after an exception, so a failed call does not leak frames into the
                // next trace.
                if (probableParentIdentified)
                {
                    threadStartElements.clear();
                    possibleParentElements.clear();
                }
            }
            return probableParentIdentified;
        }
        
        public void addFilter(TraceElementFilter filter)
        {
            if (filter != null)
            {
                filterList.add(filter);
            }
        }
    }
    
    
    /**
     * For each key, the candidates are tried in list order until one is persisted, which then ends
     * that key's loop. A candidate whose class is not loaded is skipped.
     */
    private void processAllInitialParentCandidates()
    {
        boolean success = false;
        if (initialParentCandidates.size() > 0)
        {
            // Class names must be turned into Class objects before any reflection below. Names of
            // classes not currently loaded keep a null value.
            loadJVMClasses();
            
            WrappedStackTraceElement trace;
            Iterator<String> itKeys = initialParentCandidates.keySet().iterator();
            while(itKeys.hasNext())
            {
                String key = itKeys.next();
                List<WrappedStackTraceElement> parentCandidates = initialParentCandidates.get(key);
                if (parentCandidates != null && parentCandidates.size() > 0)
                {
                    // Once one candidate's method description has been captured
                    // and persisted, the remaining candidates of this key are skipped.
                    for (int i =0; i < parentCandidates.size(); i++)
                    {
                        trace = parentCandidates.get(i);
                        String className = trace.getClassName();
                        WeakReference<Class> ref = parentCandidatesClassObjectMap.get(className);
                        if (ref != null)
                        {
                            Class classObj = ref.get();
                            if (classObj != null)
                            {
                                if (trace.isThreadStartElement())
                                {
                                    // A thread start candidate is used only if its class
                                    // implements Callable or Runnable. Other candidates need no
                                    // such check.
                                    if (Callable.class.isAssignableFrom(classObj) ||
                                        Runnable.class.isAssignableFrom(classObj))
                                    {
                                        success = findMethodAndPersist(className, 
                                                        trace.getMethodName(), classObj);
                                    }
                                }
                                else
                                {
                                    success = findMethodAndPersist(className, 
                                                    trace.getMethodName(), classObj);
                                }
                                if (success)
                                {
                                    break;
                                }                                      
                            }
                        }
                    }
                }
            }            
        }
    }
    
    /**
     * Scans only methods declared by the class itself, not inherited ones. Every overload with the
     * given name is persisted with its own descriptor. The result is true if at least one overload
     * was persisted.
     */
    private boolean findMethodAndPersist(String className, String methodName, Class clazz)
    {
        boolean success = false;
        Method[] methods = clazz.getDeclaredMethods();
        for (int j = 0; j < methods.length;j++)
        {
            String method = methods[j].getName();
            if (method.length() == methodName.length()
                            && method.equals(methodName))
            {
                try
                {
                    // Builds the descriptor from the reflected method. A failure is logged and
                    // that overload is skipped, while the scan continues.
                    MethodName mname = MethodName.getMethodName(methods[j], true);
                    persistData(className, methodName, mname.getMethodDescriptor().toString());
                    success = true;
                }
                catch (InvalidMethodDescriptorException e)
                {
                    feedback.error(module, e.getMessage());
                }
                catch (InvalidMethodNameException e)
                {
                    feedback.error(module, e.getMessage());
                }                   
            }
        }
        return success;
    }
    
    /**
     * Scans every class in the VM but updates only names already in the map. If several loaded
     * classes share a name, the last one seen wins.
     */
    private void loadJVMClasses()
    {
        for (Class clazz : helper.getAllClassesInVm()) 
        { 
            String className = clazz.getName(); 
            if (parentCandidatesClassObjectMap.containsKey(className))
            {
                parentCandidatesClassObjectMap.put(className, new WeakReference<Class>(clazz));
            }
        }
    }
    
    /**
     * The persistence key joins the class, method and descriptor. Example: Listener, onMessage and
     * (Ljavax/jms/Message;)V give "ListeneronMessage(Ljavax/jms/Message;)V". The record carries
     * the same three values plus the action "instrument".
     */
    private void persistData(String className, String methodName, String desc)
    {
        final String[] methodInfo = new String[4];
        methodInfo[0] = className;
        methodInfo[1] = methodName;
        methodInfo[2] = desc;
        methodInfo[3] = "instrument";
        StringBuilder builder = new StringBuilder();
        builder.append(className).append(methodName).append(desc);
        String str = builder.toString();
        
        // This is logged before the persist attempt, so it also appears when the helper rejects
        // the entry.
        feedback.info(module, "Identified Parent Candidate class and method : " + className + "-" + methodName);
        
        if (!helper.persistParentCandidate(str, methodInfo))
        {
            feedback.debug(module, "Unable to persist the parent candidate because either clamp is hit "
                            		+"or entry already exists - " + str);
        }
    }
}
