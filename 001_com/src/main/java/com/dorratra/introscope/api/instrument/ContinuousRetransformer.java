/*
 * Runs as a background thread that keeps retransforming classes through the Java instrumentation
 * API, so the dynamic instrumentation transformer can apply its changes to them. Classes arrive by
 * two routes: addClass pushes name and loader pairs onto a static lock-free queue from any thread,
 * and run seeds a one-time queue with every class already loaded when it starts,
 * bootstrap-instrumented classes first. Each cycle sleeps for the configured interval, drains the
 * live queue and then the startup queue, and qualifies each class through the filter and the
 * transformer. Each phase's qualified classes then go to retransformBatch. The constructor must
 * run before addClass has any effect, because it creates the static queue and sets the static
 * flags.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TransformerNotAvailableException;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationFilter;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 *
 * Continuous Thread that retransforms classes of interest
 * 
 */


public class ContinuousRetransformer extends Thread
{
  /**
   * Invoked reflectively on a non-null loader to look up an already loaded class by name; nothing
   * in this class assigns it, so it has to be set before run meets such an entry.
   */
  public static  java.lang.reflect.Method         findLoadedClass = null;
  private        IModuleFeedbackChannel         logger;
  /**
   * Static so that addClass can reach it without an instance; it is null until a constructor runs,
   * and each construction replaces it with a new empty queue.
   */
  static private ConcurrentLinkedQueue<ClassInfo> continuousRetransformQ;
  /**
   * Snapshot of the classes loaded at startup, filled once in run and drained only by this thread.
   */
  private        Queue<Class<?>>					     retransformQ;
  /**
   * Names whose lookup or checks threw in the live-queue phase; only that phase's second skip test
   * reads it.
   */
  private        HashSet<String>                classFilter;
  private        IDynamicInstrumentationTransformer      transformer;
  private 	     IDynamicInstrumentationFilter		filter;	
  private        Instrumentation                instrumentation;
  private        Module                         kModule                        = new Module("ContinuousRetransformer");
  /**
   * Read from the agent property, default 2; run multiplies it by 1000, so 2 gives a 2000 ms
   * sleep.
   */
  private 	     int							intervalInSeconds;
  /**
   * Cap per cycle on batchCount, which is shared by both phases; default 200.
   */
  private		 int							batchSize;
  private 		 static boolean					isCPUTimingEnabled;
  private 		 static ThreadMXBean			threadBean;  		
  /**
   * Matches "$$Lambda$" followed by a digit anywhere in a name, for example "Foo$$Lambda$7".
   */
  private static Pattern           pattern          = Pattern.compile("\\$\\$Lambda\\$[0-9]");
  private       static boolean          redefineLambdaClasses = false;
  /**
   * Set to true only after loadThreadMXBean succeeds, so threadBean is non-null wherever this flag
   * guards a read of it.
   */
  private       static boolean   isThreadCpuTimeSupported = false;  // whether the host supports thread CPU time
  private       static boolean   attemptFullBatchRetransform = true;
  private       static boolean   batchByClassesQualified = true;


  /**
   * Returns true for names that look like generated lambda classes while lambda redefinition is
   * off; only the startup-queue phase uses it.
   */
  public static boolean checkToSkipLambdaClass(String className) {
      if(redefineLambdaClasses) {
          return false;
      }
      return pattern.matcher(className).find();
  }

  public ContinuousRetransformer(Instrumentation instrumentation, IAgent agent) throws TransformerNotAvailableException
  {
    super();
    continuousRetransformQ = new ConcurrentLinkedQueue<ClassInfo>();  //lock free queue of class names and loaders filled through addClass
    IndexedProperties props = agent.IAgent_getIndexedProperties();
    // The agent's properties take precedence, then the JVM system property, then "false".
    String propValue = props.getProperty("com.dorratra.introscope.redefine.lambda.classes");
    if(propValue == null) {
      propValue = System.getProperty("com.dorratra.introscope.redefine.lambda.classes", "false");
    }

      // This property provides a way to turn off batch retransform
    attemptFullBatchRetransform = props.getBooleanProperty("com.dorratra.introscope.agent.full.retransform.batch", true);
    batchByClassesQualified = props.getBooleanProperty("com.dorratra.introscope.agent.retransform.batch.qualified", true);
    redefineLambdaClasses = Boolean.parseBoolean(propValue);
    this.retransformQ = new LinkedList<Class<?>>();
    this.classFilter = new HashSet<String>();
    this.transformer = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
    // Without a dynamic transformer nothing could be retransformed, so construction fails before
    // any further state is set.
    if (this.transformer == null) {
    	throw new TransformerNotAvailableException();
    }
    this.filter = agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter();
    this.instrumentation = instrumentation;
    this.logger = agent.IAgent_getModuleFeedback();
    this.intervalInSeconds = props.getIntProperty("com.dorratra.introscope.agent.retransform.interval", 2);
    this.batchSize = props.getIntProperty("com.dorratra.introscope.agent.retransform.batchsize", 200);
    this.isCPUTimingEnabled = props.getBooleanProperty("com.dorratra.introscope.agent.retransform.cputime.log", false);
  }


  /**
   * Any thread may call this because the queue is a ConcurrentLinkedQueue; while no instance has
   * been constructed the entry is silently dropped.
   */
  public static void addClass(String className, ClassLoader loader) {
    if (continuousRetransformQ != null)
      continuousRetransformQ.offer(new ClassInfo(className, loader));
  }

  
  private boolean shouldNotSkipClass(String className)
  {
    // Check if the class should be filtered out.Else return true.
	return filter.shouldNotSkip(className);
  }


  // A class qualifies if it is likely to change or the transformer has mutations for it
  private boolean shouldRetransform(Class<?> clazz)
  {
    // Builds a DGRuntimeClass model of the class. A class likely to change qualifies at once;
    // otherwise it qualifies only if the transformer reports mutations for it. A class whose name
    // cannot be modelled never qualifies.
    try {
      IModeledClass c = new DGRuntimeClass(clazz);
      if (filter.isLikelyToChangeIfRetransformed( c)) return true;
      if (!transformer.hasTransformationMutations( c)) return false; // no bytecode changes needed to be made.
    } catch (InvalidClassNameException e) {
      return false;
    }
    return true;
  }
  
  /**
   * Moves classes whose internal name appears on the transformer's bootstrap list to the front,
   * keeping the original order within each group, so they land in the earliest batches; for
   * example "a.b.C" is looked up as "a/b/C".
   */
  private List<Class<?>> getBootstrapSortedClasses(Class<?>[] classes)
  {
	ArrayList<Class<?>> bootstrapClasses = new ArrayList<Class<?>>();
	ArrayList<Class<?>> regularClasses = new ArrayList<Class<?>>();
	List priority = this.transformer.getAllBootstrapInstrumentationClasses();
	for(Class<?> clas : classes)
	  {
		if(priority.contains(clas.getName().replace('.', '/'))) 
		  {
			bootstrapClasses.add(clas);
		  }
		else 
		  {
			regularClasses.add(clas);
		  }
	  }
	
	bootstrapClasses.addAll(regularClasses);
	regularClasses.clear();
	
	return bootstrapClasses;
	
  }

   /**
    * Any failure here is only logged, and CPU timing stays off because the flag is never set.
    */
   private void loadThreadMXBean() {
     try {
       threadBean = ManagementFactory.getThreadMXBean();
       if (threadBean != null) {
           if (threadBean.isThreadCpuTimeSupported()) {
              isThreadCpuTimeSupported = true;
           } else {
             logger.info(this.kModule,"ThreadCpuTime is not supported");
           }
        } else {
             logger.info(this.kModule,"Null ThreadMXBean returned from the ManagementFactory");
        }
      } catch(Throwable t) {
             logger.error(this.kModule,  "Unable to load ManagementFactory",  t);
      }
   }

  @Override
  public void run()
  {	  
	/* Load the ThreadMXBean only if CPU timing is enabled */
	if(isCPUTimingEnabled) loadThreadMXBean();
	
	this.logger.info(this.kModule,
			"Starting Continuous Retransformer with interval(seconds): " + this.intervalInSeconds +
			" and batchsize: " + this.batchSize);
    this.logger.debug(this.kModule, "Adding loaded classes to one time retransform queue");
    this.retransformQ.addAll(this.getBootstrapSortedClasses(this.instrumentation.getAllLoadedClasses()));
    this.logger.debug(this.kModule,
      this.retransformQ.size() + " previously loaded Classes obtained from instrumentation API");

    // totalCheckedClasses and qualifiedCount add up over the thread's whole lifetime for the
    // summary log; batchCount is reset each cycle.
    long totalCheckedClasses = 0;
    int batchCount = 0;
    int qualifiedCount = 0;
    while (true) {
      // Read afresh each cycle, so a changed log level applies from the next cycle.
      boolean isDebug = this.logger.isDebugEnabled(this.kModule);
      boolean isTrace = this.logger.isTraceEnabled(this.kModule);
      try {
        if (isDebug)this.logger.debug(this.kModule, "Sleeping for " + this.intervalInSeconds + " seconds");
        // An interrupt only cuts the sleep short; the cycle still runs and the outer loop never
        // exits.
        this.sleep(this.intervalInSeconds * 1000);
      } catch (InterruptedException ie) {
        this.logger.debug(this.kModule, "Woken up by Interrupt");
        this.logger.trace(this.kModule, "Stacktrace \n", ie);
      }
      // Reference time for the two-second age check on each live-queue entry.
      long currentTime = System.nanoTime();
      // Process classes that have been loaded by classloader
      ClassInfo classInfo;
      batchCount = 0;
      int checkedCount = 0;
      boolean foundClassToCheck = false;
      List<Class<?>> batch = new ArrayList<Class<?>>(batchSize);
      long totalQualificationTime = 0L;
      long batchCheckStartTime = System.nanoTime();  
      // With batchByClassesQualified true, only qualified classes raise batchCount, so any number
      // of entries may be polled until 200 qualify; when false, every polled entry counts, so at
      // most 200 are checked.
      while ((batchCount < batchSize) && ((classInfo = continuousRetransformQ.poll()) != null)) {
        try {
          Class<?> clazz;
          foundClassToCheck = true;
          totalCheckedClasses++;
          checkedCount++;
          if(!batchByClassesQualified) batchCount++;
          // An entry goes ahead if the filter says not to skip it, or if its name is absent from
          // classFilter, does not start with com.dorratra, and its loader is null or has a
          // toString not starting with com.dorratra; a null name fails both tests.
          if (
        		((classInfo.className != null) && shouldNotSkipClass(classInfo.className)) || 
        		((classInfo.className != null) && ((classFilter.contains(classInfo.className) == false
        												&& classInfo.className.startsWith("com.dorratra") == false) && 
        												((classInfo.loader == null)|| 
        														(classInfo.loader.toString().startsWith("com.dorratra") == false)))))
          {

            // Example: with currentTime T and an entry stamped T−0.5 s, the thread sleeps 2 s and
            // moves currentTime to T+2 s, so later entries stamped before T pass without another
            // sleep.
            if ((currentTime - classInfo.timeInNano) < 2000000000) { // loaded less than 2s earlier
              try {
                if (isDebug) this.logger.debug(this.kModule, "Sleeping 2 seconds before retransforming");
                this.sleep(2000);
                currentTime += 2000000000;
              } catch (InterruptedException ie) {
                this.logger.debug(this.kModule, "Woken up by Interrupt while waiting 2 seconds");
                this.logger.trace(this.kModule, "Stacktrace \n", ie);
              }
            }
            
            if (isTrace) this.logger.trace(this.kModule, "Checking if class " + classInfo.className + " can be retransformed");
            // A null loader means the bootstrap loader; forName with initialize false avoids
            // running static initializers.
            if(classInfo.loader == null) {
              clazz = Class.forName(classInfo.className, false, null);
            } else {
              clazz = (Class<?>)findLoadedClass.invoke(classInfo.loader, classInfo.className );
            }

            // The entry has already been polled, so the class is dropped for good rather than
            // retried.
            if (clazz == null)
		    {
              if (isTrace) this.logger.trace(this.kModule, "Could not get class reference for class name " 
		                           + classInfo.className + " in loader " + classInfo.loader);
		      continue;
		    }
            // The checks short-circuit, so the DGRuntimeClass model is only built for classes that
            // the JVM and the filter allow.
            boolean qualified = this.instrumentation.isModifiableClass(clazz) && filter.canRedefine(clazz) 
                                && this.shouldRetransform(clazz);
            if (qualified) {
              qualifiedCount++;
              if(batchByClassesQualified) batchCount++;
              batch.add(clazz);
              continue;
            }
            
            if (isTrace) this.logger.trace(this.kModule, "Class didn't qualify " + classInfo.className);
          } else {
            if (isTrace) this.logger.trace(this.kModule, "Class being skipped " + classInfo.className);
          }
        } catch (ClassNotFoundException cnfe) {
          // Recording the name means later entries with that name go ahead only when the filter
          // explicitly says not to skip them.
          this.classFilter.add(classInfo.className);
          this.logger.debug(this.kModule,"Class not found " + classInfo.className);
          this.logger.trace(this.kModule, "Stacktrace \n", cnfe);
        } catch (NoClassDefFoundError ncdfe) {
          this.classFilter.add(classInfo.className);
          this.logger.debug(this.kModule,"No Class Def found " + classInfo.className);
          this.logger.trace(this.kModule, "Stacktrace \n", ncdfe);
        } catch (Throwable t) {
          this.classFilter.add(classInfo.className);
          this.logger.debug(this.kModule, "Failed to retransform class " + classInfo.className);
          this.logger.trace(this.kModule, "Stacktrace \n", t);
        }
      }

      // Logged only when this phase polled at least one entry.
      if(checkedCount > 0) {
        totalQualificationTime = System.nanoTime() - batchCheckStartTime;
        this.logger.info(this.kModule, "It took " + totalQualificationTime/1000000L+ "ms to qualify for " +
                "reinstrumentation " + batch.size() + " out of " + checkedCount + " checked classes.");  
      }

      // The live-queue classes are retransformed before the startup queue is even examined.
      this.retransformBatch(batch);
      totalQualificationTime = 0L;
      checkedCount = 0;
      batchCheckStartTime = System.nanoTime();

      // Process already loaded classes queue.
      Class<?> clazz;
      batch = new ArrayList<Class<?>>(batchSize);
      // batchCount is not reset, so both phases share one budget: if the live queue qualified 150
      // of 200, at most 50 startup classes qualify this cycle, and a full first phase leaves the
      // startup queue for later cycles.
      while ((batchCount < batchSize) && ((clazz = retransformQ.poll()) != null)) {
        foundClassToCheck = true;
        totalCheckedClasses++;
        checkedCount++;
        if(!batchByClassesQualified) batchCount++;
        String className = clazz.getName();
        if(DeepInheritanceHelper.isDebugOn) {
        	int id = DeepInheritanceHelper.classNameForest.addAndGetID(className);
        	if(DeepInheritanceHelper.debugForClass.contains(id))
        		System.out.print("");
        }
        // Mirrors the live-queue test, but checks lambda names instead of classFilter and ignores
        // the loader.
        if (!(((className != null) && shouldNotSkipClass(className)) || ((className != null) && 
        		(checkToSkipLambdaClass(className) == false) && (className.startsWith("com.dorratra") == false)))) {
          if (isTrace) this.logger.trace(this.kModule, "Already loaded class being skipped " + className);
          continue;
        }

        if (isTrace) this.logger.trace(this.kModule, "Checking if previously loaded class " 
                                    + className + " can be retransformed");
        boolean qualified = this.instrumentation.isModifiableClass(clazz) && filter.canRedefine(clazz) 
                          && this.shouldRetransform(clazz);
        if (qualified) {
          qualifiedCount++;
          if(batchByClassesQualified) batchCount++;
          batch.add(clazz);
          if (isDebug) this.logger.debug(this.kModule, "retransformQ: Retransforming previously loaded class " + className);
          continue;
        }
        
        if (isTrace) this.logger.trace(this.kModule, "Already loaded class did not qualify " + className);
        
      }
      if(checkedCount > 0) {
        totalQualificationTime = System.nanoTime() - batchCheckStartTime;
        this.logger.info(this.kModule, "It took " + totalQualificationTime/1000000L+ "ms to qualify for " +
                "reinstrumentation " + batch.size() + " out of " + checkedCount + " checked classes.");
      }
      this.retransformBatch(batch);

        // foundClassToCheck is per cycle, so the running totals are logged only in cycles that
        // polled something.
        if(foundClassToCheck) {
            this.logger.info(this.kModule, "Retransformed " + qualifiedCount + " classes out of a total of "
                    + totalCheckedClasses + " classes");
        }
    }
  }

  /**
   * Tries one retransformClasses call for the whole batch first. On any Throwable, or when
   * batching is disabled, it retransforms the classes one at a time, so a single failing class
   * does not stop the others.
   */
  private void retransformBatch(List<Class<?>> batch) {
    if(batch.isEmpty() == true) {
      return;
    }

    if(attemptFullBatchRetransform) {
      try {
        long processingTime = 0;
        long cpuprocessingTime = 0;

        processingTime = System.nanoTime();
        if(isThreadCpuTimeSupported) cpuprocessingTime = threadBean.getCurrentThreadCpuTime();
        logger.info(this.kModule,
            "Retransforming a batch of " + batch.size() + " classes.");
        instrumentation.retransformClasses(batch.toArray(new Class[0]));
        if(isThreadCpuTimeSupported) {
          logger.info(this.kModule,
            "Total time took for batch transformation, time(ms):" +
              (System.nanoTime() - processingTime) / 1000000L +
              " , cpuTime(ms):" +
              (threadBean.getCurrentThreadCpuTime() - cpuprocessingTime) / 1000000L);
        } else {      
          logger.info(this.kModule,
            "Total time took for batch transformation, time(ms):" +
          (System.nanoTime() - processingTime) / 1000000L);
        }
        // Returning here skips the one-by-one path once the whole batch has succeeded.
        return;
      } catch (UnmodifiableClassException uce) {
        this.logger.debug(this.kModule, "Failed to retransform batch of classes. " + uce.getMessage());
        this.logger.trace(this.kModule, "Stacktrace \n", uce);
      } catch (InternalError ie) {
        this.logger.debug(this.kModule, "Failed to retransform batch of classes. " + ie.getMessage());
        this.logger.trace(this.kModule, "Stacktrace \n", ie);
      } catch (Throwable t) {
        this.logger.debug(this.kModule, "Failed to retransform batch of classes. " + t.getMessage());
        this.logger.trace(this.kModule, "Stacktrace \n", t);
      }
    }

    //if we got here, then full retransform failed or we've disabled the attempt.
    // try one by one.
    long processingTime = 0;
    long cpuprocessingTime = 0;
    processingTime = System.nanoTime();
    if(isThreadCpuTimeSupported) cpuprocessingTime = threadBean.getCurrentThreadCpuTime();
    logger.info(this.kModule,
         "Retransforming a batch of " + batch.size() + " classes one by one.");
    // Each failure is logged and the loop moves on to the next class.
    for (Class<?> clazz:batch) {
       try {
         instrumentation.retransformClasses(clazz);
       } catch (UnmodifiableClassException uce) {
          this.logger.debug(this.kModule, "Failed to retransform class " + clazz.getCanonicalName()
            + ": " + uce.getMessage());
          this.logger.trace(this.kModule, "Stacktrace \n", uce);
       } catch (InternalError ie) {
          this.logger.debug(this.kModule, "Failed to retransform class " + clazz.getCanonicalName()
            + ": " + ie.getMessage());
          this.logger.trace(this.kModule, "Stacktrace \n", ie);
       }catch (Throwable t) {
          this.logger.debug(this.kModule, "Failed to retransform class " + clazz.getCanonicalName()
              + ": " + t.getMessage());
          this.logger.trace(this.kModule, "Stacktrace \n", t);
       }
    }
    // CPU time is reported only when loadThreadMXBean ran and found support for it.
    if(isThreadCpuTimeSupported) {
       logger.info(this.kModule,
         "Total time took for batch transformation one by one, time(ms):" +
         (System.nanoTime() - processingTime) / 1000000L +
         " , cpuTime(ms):" +
         (threadBean.getCurrentThreadCpuTime() - cpuprocessingTime) / 1000000L);
    } else {
      logger.info(this.kModule,
        "Total time took for batch transformation one by one, time(ms):" +
        (System.nanoTime() - processingTime) / 1000000L);
    }
  }
  
}
