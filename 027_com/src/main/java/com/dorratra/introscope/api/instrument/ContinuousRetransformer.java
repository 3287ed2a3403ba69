/*
 * Background thread that retransforms classes in batches. It draws on two sources: a static queue
 * of (name, loader) entries fed through addClass by other threads, and a one-time snapshot of all
 * loaded classes taken when the thread starts. Each cycle sleeps, then takes entries from the live
 * queue and afterwards from the snapshot. A cycle stops once batchSize retransformations have
 * succeeded in total. The constructor creates the static queue, so addClass needs an instance to
 * exist first. findLoadedClass must be set before entries with a non-null loader are processed. If
 * the batch is not filled, the sleep interval grows.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationFilter;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * ContinuousRetransformer which fills the job queue using two different sources. 
 *  (a) continuously loaded classes retrieved using ClassInfo object
 * (b) Instrumentation.getAllLoadedClasses()
 */
public class ContinuousRetransformer extends Thread {
    /**
     * Invoked reflectively on a loader with a class name to fetch an already loaded class. It is
     * never assigned here; while it is null, each loader-bound entry fails with a
     * NullPointerException, which is caught and logged as a failed retransformation.
     */
    public static Method findLoadedClass = null;
    
    private Module kModule = new Module("ContinuousRetransformer");
    /**
     * Shared by all instances and by addClass callers on other threads, which is why a concurrent
     * queue is used while run polls it.
     */
    private static ConcurrentLinkedQueue<ClassInfo> continuousRetransformQ;
    /**
     * Filled once at the start of run and touched only by this thread, so a plain LinkedList is
     * used.
     */
    private Queue<Class> retransformQ = new LinkedList<Class>() ;
    /**
     * Names whose lookup failed with ClassNotFoundException or NoClassDefFoundError. Later entries
     * with the same name are skipped whatever their loader.
     */
    private HashSet<String> classFilter = new HashSet<String>();
    
    private IAgent agent;
    private IDynamicInstrumentationTransformer transformer;
    private IDynamicInstrumentationFilter filter;
    private Instrumentation instrumentation;
    private IModuleFeedbackChannel logger;
    private int intervalInSeconds;
    private int batchSize;
    
    /**
     * Each construction replaces the static queue, dropping any entries that are still pending.
     */
    public ContinuousRetransformer(Instrumentation instrumentation, IAgent agent, int intervalInSeconds, int batchSize){
        continuousRetransformQ = new ConcurrentLinkedQueue<ClassInfo>();
        this.agent = agent;
        this.transformer  = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
        this.filter  = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter();
        this.instrumentation = instrumentation;
        this.logger = this.agent.IAgent_getModuleFeedback();
        this.intervalInSeconds = intervalInSeconds;
        this.batchSize = batchSize;
    }
    
    public static void addClass(String className,  ClassLoader loader){
        continuousRetransformQ.offer(new ClassInfo(className, loader));
    }
    
    /**
     * Returns true at once when the filter expects a change. Otherwise it asks the transformer
     * whether the modeled class has mutations, and a name the model rejects counts as no.
     */
    private boolean shouldRetransform(Class clazz){
        if(filter.isLikelyToChangeIfRetransformed(clazz))
            return true;
        try {
            IModeledClass c = new DGRuntimeClass(clazz);
            if(!transformer.hasTransformationMutations(c))
                return false;
            return true;
        } catch (InvalidClassNameException e) {
            return false;
        }
    }
    
    @Override
    public void run(){     
        logger.info(kModule,"Starting Continuous Retransformer");
        logger.debug(kModule,"Adding loaded classes to one time retransform queue");
        // Taken once, so classes loaded later reach this thread only through addClass.
        retransformQ.addAll(Arrays.asList(instrumentation.getAllLoadedClasses()));
        logger.debug(kModule, retransformQ.size() +  " previously loaded Classes obtained from instrumentation API");
        // Matches a dollar sign followed by a digit, so Outer$1 is skipped later while Outer$Inner
        // is not.
        Pattern pattern = Pattern.compile("\\$[0-9]");
        int count;
        int globalCount = 0;
        ClassInfo classInfo;
        Class clazz;
        String className;

        // The loop never ends. An interrupt only cuts the current sleep short, and processing then
        // continues.
        while(true){            
            try {
                logger.debug(kModule, "Sleeping for " + intervalInSeconds + " seconds");
                ContinuousRetransformer.this.sleep(intervalInSeconds * 1000);
            } catch (InterruptedException ie) {
                logger.info(kModule, "Woken up by Interrupt");
                logger.trace(kModule, "Stacktrace \n", ie);
            }
            long currentTime = System.nanoTime();
            count = 0;
            // The batch check comes before poll, so a full batch never removes an entry only to
            // drop it. Skipped or failed entries do not count, so one cycle can drain many of
            // them.
            while (count < batchSize && ((classInfo = continuousRetransformQ.poll()) != null )) { 
                try{                  
                    if(classInfo.className == null || classFilter.contains(classInfo.className)){
                        logger.trace(kModule, "Class being skipped " +  classInfo.className);
                        continue;
                    }
                    
                    //Skip any of our classes
                    if(classInfo.className.startsWith("com.dorratra") || (classInfo.loader != null && classInfo.loader.toString().startsWith("com.dorratra"))){
                        logger.trace(kModule, "Class being skipped " +  classInfo.className);
                        continue;
                    }
                    
                    // Wait 2 seconds before checking if a recently queued class qualifies for retransformation
                    if((currentTime - classInfo.timeInNano) < 2000000000){
                        try {
                            logger.debug(kModule, "Sleeping 2 seconds before retransforming");
                            ContinuousRetransformer.this.sleep(2000);
                            currentTime +=2000000000;
                        } 
                        catch (InterruptedException ie) {
                            logger.info(kModule, "Woken up by Interrupt while waiting 2 seconds");
                            logger.trace(kModule, "Stacktrace \n", ie);
                        }
                    }
                    
                    logger.trace(kModule, "Checking if class " + classInfo.className + " can be retransformed");
                    // A null loader means the bootstrap loader, looked up without initializing the
                    // class. Otherwise findLoadedClass returns null when that loader has not
                    // loaded the name, and the entry is skipped below.
                    if (classInfo.loader == null){
                        clazz = Class.forName(classInfo.className, false, null);
                    }else{
                        clazz = (Class)findLoadedClass.invoke((classInfo.loader), classInfo.className);
                    }
                    if(clazz == null){
                        logger.trace(kModule, "Could not get class reference for class name " + classInfo.className + " in loader " + classInfo.loader);
                        continue;
                    }
                    try{
                        // A class must be modifiable, allowed by the filter and expected to
                        // change. Failing any of these falls through to the "didn't qualify" log
                        // without using the batch.
                        if(instrumentation.isModifiableClass(clazz)){
                            if(filter.canRedefine(clazz)){
                                if(shouldRetransform(clazz)){
                                    logger.trace(kModule,"Retransforming class " + classInfo.className);
                                    instrumentation.retransformClasses(clazz);
                                    count++;
                                    continue;
                                }
                            }   
                        }
                        logger.trace(kModule,"Class didn't qualify " + classInfo.className);
                    } catch (UnmodifiableClassException uce) {
                        logger.debug(kModule, "Failed to retransform class" + classInfo.className);
                        logger.trace(kModule, "Stacktrace \n", uce);
                        continue;
                    }catch (InternalError ie) {
                        logger.debug(kModule, "Failed to retransform class" + classInfo.className);
                        logger.trace(kModule, "Stacktrace \n", ie);
                        continue;
                    }catch (Exception e) { 
                        logger.debug(kModule, "Failed to retransform  class" + classInfo.className);
                        logger.trace(kModule, "Stacktrace \n", e);
                        continue;
                    }
                } catch (ClassNotFoundException cnfe){
                        classFilter.add(classInfo.className);
                        logger.debug(kModule, "Class not found " + classInfo.className);
                        logger.trace(kModule, "Stacktrace \n", cnfe);
                } catch (NoClassDefFoundError ncdfe){
                    classFilter.add(classInfo.className);
                    logger.debug(kModule, "No Class Def found " + classInfo.className);
                    logger.trace(kModule, "Stacktrace \n", ncdfe);
                }catch (Throwable t) { 
                        logger.debug(kModule, "Failed to retransform class " + classInfo.className);
                        logger.trace(kModule, "Stacktrace \n", t);
                }    
            }
            // Snapshot classes are processed after the live queue and share the same count, so a
            // cycle that filled its batch from the live queue leaves the snapshot untouched.
            while (count < batchSize && ((clazz = retransformQ.poll()) != null )) {
                className = clazz.getName();
                
                if(className == null || pattern.matcher(className).find() || className.startsWith("com.dorratra")){                    
                    logger.trace(kModule, "Already loaded class being skipped " +  className);
                    continue;
                }
                logger.trace(kModule, "Checking if previously loaded class " + className + " can be retransformed");
                try{
                    // Unlike the live queue, there is no two-second wait here and no name is added
                    // to classFilter on failure.
                    if(instrumentation.isModifiableClass(clazz) && filter.canRedefine(clazz)){
                        if(shouldRetransform(clazz)){
                            logger.trace(kModule,"Retransforming previously loaded class " + className);
                            instrumentation.retransformClasses(clazz);
                            count++;
                            continue;
                        }   
                    }
                    logger.trace(kModule,"Already loaded class did not qualify " + className);
                } catch (UnmodifiableClassException uce) {
                    logger.debug(kModule, "Failed to retransform already loaded class " + className);
                    logger.trace(kModule, "Stacktrace \n", uce);
                    continue;
                }catch (InternalError ie) {
                    logger.debug(kModule, "Failed to retransform already loaded class " + className);
                    logger.trace(kModule, "Stacktrace \n", ie);
                    continue;
                }catch (Throwable t) { 
                        logger.debug(kModule, "Failed to retransform already loaded class " + className);
                        logger.trace(kModule, "Stacktrace \n", t);
                }  
            }
            globalCount+=count;    
            logger.debug(kModule, "Retransformation attempted for " + count + " classes and a total of " + globalCount + " classes");
            // When the batch was not filled, the interval doubles but is capped at 150. Example:
            // 10 gives 20, 40, 80, then 150, and it stays at 150. A start between 150 and 599
            // drops straight to 150, a start of 600 or more never changes, and a filled batch
            // leaves the interval as it is.
            if(count < batchSize){
                if(intervalInSeconds < 600){
                    intervalInSeconds *= 2;
                    if(intervalInSeconds > 150){
                        intervalInSeconds = 150;
                    }
                }
            }
        }
    }
}
