/*
 * Turns methods the agent reported as having a visibility gap into redefinition work. Tracer codes
 * and probe information from VisibilityGapManager are grouped by class, and each class's bytes are
 * parsed for the invocations made by those methods. The called classes are then filtered, removals
 * are merged in, and the result is split into delayed AutoInstrumentationClassReloader batches on
 * the shared executor. The AUTOFRONTEND type does the same for a list set through
 * setClassesToRedefine. Both paths first take ExclusiveExecutionLock, and the static fBatchCounter
 * decides when it is released: at once when nothing is scheduled, or when the last batch reports
 * completion.
 */
package com.dorratra.introscope.probebuilder.intelligent.analysis;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.constants.DGFieldMethodRefConstant;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracerInstance;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.VisibilityGapManager;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationProperties;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.ClassMethodInfo;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.ClassUtil;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.util.MethodInfo;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoInstrumentationWorker implements Runnable {

	IAgent fAgent;
	/**
	 * Also runs the reload batches this worker schedules; when VisibilityGapProcessor creates it,
	 * it has a single thread, so those batches and the worker's own runs take turns.
	 */
	ScheduledExecutorService executor;
	/**
	 * Static and made once, by the first constructor; counts reload batches still outstanding.
	 */
	public static AtomicInteger fBatchCounter;
	Module fModule;
	public static enum WorkerType {
		VISIBILITYGAP, AUTOFRONTEND 
	};
	WorkerType fType;

	public AutoInstrumentationWorker(IAgent fAgent, Module mod,
			ScheduledExecutorService executor, WorkerType type) {
		this.fAgent = fAgent;
		this.executor = executor;
		if (fBatchCounter == null) { fBatchCounter = new AtomicInteger(0); }
		this.fModule = mod;
		this.fType = type;
	}

	public void run() {
		try {
			if (fType == WorkerType.VISIBILITYGAP)
				executeVisibilityGapAutoInstrumentation();
			else if (fType == WorkerType.AUTOFRONTEND)
				redefineClassWithMethodsMarkedAsFrontend(); 
		} catch(Exception e){
			if(Logger.isDebugEnabled()){
				Logger.logDebugMessage("Exception in AutoInstrumentationWorker",e);
			}
			// No reload batch is outstanding, so nothing else will release the lock.
			if (fBatchCounter.get() == 0) {
				ExclusiveExecutionLock.resetExclusive();
			}
		}
	}

	/**
	 * Running total of methods added by runtime instrumentation, shared by all instances. It grows
	 * by the per-interval amount while it is below the cap and shrinks by each run's removal
	 * count.
	 */
	private static long fRuntimeInstrumentationCount = 0;
	/**
	 * Accumulated through addRuntimeInstrumentationCountPerInterval between runs and set back to
	 * zero after each run that publishes changes.
	 */
	private static long fRuntimeInstrumentationCountPerInterval = 0;

	private void executeVisibilityGapAutoInstrumentation() {
		// The cap grows with the instrumentation level: level 0 gives 400, and level 2 gives
		// (2+1)*400 = 1200.
		long fMaxRuntimeInstrumentation = ( IntelligentInstrumentationConfig.getCurrentInstrumentationLevel()+1) * 400;
		if(Logger.isDebugEnabled()){
			Logger.logDebugMessage("AutoInstrumentationWorker - executeVisibilityGapAutoInstrumentation");
		}
		// Nothing happens unless the lock is obtained; after that, every path must either release
		// it or schedule batches whose completion will.
		if (ExclusiveExecutionLock.getExclusive()) {

			HashMap classesToFind = new HashMap();

			HashMap calledClassMethodMap = new HashMap();

			HashMap classesToRemoveInstrumentation = new HashMap();

			// gapCount adds one for each reported method from both sources and is passed only to
			// the sustainability report.
			long gapCount = processMethodsInstrumentedByIntelligentTracer(classesToFind);

			gapCount += processMethodsInstrumentedByNormaltTracer(classesToFind);

			// Looks up the loaded classes for the gap methods;
			// processClassMethodsWithVisibilityGap then reads the clazz of each entry in the
			// returned map.
			HashMap classMethodsWithGap = ClassUtil.getJavaClassFromVM(
					classesToFind, false, fAgent);

			// Fills calledClassMethodMap with each method invoked from a gap method, keyed by the
			// name of the called class.
			processClassMethodsWithVisibilityGap(classMethodsWithGap,
					calledClassMethodMap);
			 HashMap redefineClassesMap = filterInvocationsByMethodWithVisibiltyGap(
					calledClassMethodMap);
			
			// Groups the methods flagged for removal by class, the same way; instrRemoved counts
			// those for which addMethod returned null.
			long instrRemoved = processMethodsToRemoveInstrumentation(classesToRemoveInstrumentation);

			classesToRemoveInstrumentation = ClassUtil.getJavaClassFromVM(classesToRemoveInstrumentation, false, fAgent);

			if (redefineClassesMap.size() > 0 || classesToRemoveInstrumentation.size() > 0) {

				// New methods are published only while the running total is below the cap, but the
				// batches below are scheduled either way.
				if(fRuntimeInstrumentationCount<fMaxRuntimeInstrumentation){
					fRuntimeInstrumentationCount += fRuntimeInstrumentationCountPerInterval;
					ClassUtil.publishAutoInstrumentedMethods(redefineClassesMap,
							(short) 32762, (short) 32762);
				}

				fRuntimeInstrumentationCount -= instrRemoved;

				ClassUtil.publishMethodsToRemoveInstrumentation(classesToRemoveInstrumentation);


				// Merging the removal entries into the same map means each class appears only once
				// in the batches.
				redefineClassesMap = mergeMaps(redefineClassesMap, classesToRemoveInstrumentation);
				scheduleReloadBatch(redefineClassesMap);
				
				// After clearing, the next run sees only the gaps reported from this point on.
				VisibilityGapManager.clear();
				SustainabilityMetricsHelper.reportVisibilityGapSustainability(fRuntimeInstrumentationCount,fRuntimeInstrumentationCountPerInterval,instrRemoved,gapCount);
				fRuntimeInstrumentationCountPerInterval = 0;
			} else {
				/* reset the VisibilityGapManager and release the exclusive lock*/
				VisibilityGapManager.clear();
				ExclusiveExecutionLock.resetExclusive();
			}

		}
	}

	/**
	 * Adds each removal entry to redefineClassesMap. A class that is not yet present is put in as
	 * it is. For a class already present, each removal method replaces any method with the same
	 * name and descriptor. The first map is changed in place and returned.
	 */
	private HashMap mergeMaps(HashMap redefineClassesMap, HashMap classesToRemoveInstrumentation) {
		Set keys = classesToRemoveInstrumentation.keySet();

		for ( Iterator<String> it = keys.iterator(); it.hasNext(); ) {
			String className = it.next();
			ClassMethodInfo classMethodInfo = (ClassMethodInfo) classesToRemoveInstrumentation.get(className);
			ClassMethodInfo redefinedClassMethodInfo = (ClassMethodInfo) redefineClassesMap.get(className);
			if(redefinedClassMethodInfo==null){
				redefineClassesMap.put(className, classMethodInfo);
				continue;
			} else {
				Collection<MethodInfo> methods = classMethodInfo.getMethods();
				for(MethodInfo m : methods){
					redefinedClassMethodInfo.removeMethod(m.getMethodName(), m.getMethodDesciptor());
					redefinedClassMethodInfo.addMethod(m);
				}
			}

		}
		return redefineClassesMap;
	}

	private long processMethodsToRemoveInstrumentation(
			HashMap classesToRemoveInstrumentation) {
		ClassMethodInfo gapclass;
		long methodsUninstrumented = 0;
		// Each tracer code resolves to a class name, method name and descriptor in elements 0, 1
		// and 2, the same layout processMethodsInstrumentedByIntelligentTracer uses.
		Set  keys = VisibilityGapManager.methodToRemoveByTracerCode.keySet();
		for ( Iterator<Integer> it = keys.iterator(); it.hasNext(); ) {
			Integer tracerCode = it.next();
			String[] method = getIntelligentInstrumentationInfoForSequentialHashCode(tracerCode);
			gapclass = (ClassMethodInfo) classesToRemoveInstrumentation.get(method[0]);
			if (gapclass == null) {
				gapclass = new ClassMethodInfo(method[0]);
				classesToRemoveInstrumentation.put(method[0], gapclass);
			}
			if(gapclass.addMethod(method[1], method[2])==null)
				methodsUninstrumented++;
		}
		return methodsUninstrumented;

	}

	/**
	 * Schedules redefinition tasks for the given classes in batches. Each
	 * further batch is delayed by the configured batch interval in minutes.
	 * 
	 * @param classMap
	 */
	private void scheduleReloadBatch(HashMap<String, ClassMethodInfo> classMap) {
		int timeCounter = 0;
		int batchInterval =  IntelligentInstrumentationConfig.INSTANCE.getReloadedClassesBatchInterval();
		int batchSize = IntelligentInstrumentationConfig.INSTANCE.getReloadedClassesBatchSize();
		// Configured values below 1 fall back to the defaults from
		// IntelligentInstrumentationProperties.
		if(batchInterval<1)
			batchInterval = IntelligentInstrumentationProperties.kReloadedClassesBatchIntervalDefault;
		
		if(batchSize<1)
			batchSize = IntelligentInstrumentationProperties.kReloadedClassesBatchSizeDefault;
		
		int count = 0;
		ArrayList<ClassMethodInfo> classList = new ArrayList<ClassMethodInfo>();
		Runnable reloadClassesWorker;
		for ( Iterator<String> it = classMap.keySet().iterator(); it.hasNext(); ) {
			String classNameKey = it.next();
			classList.add(classMap.get(classNameKey));
			count++;
			// A batch closes when it reaches batchSize or when the keys run out; for example, 5
			// classes with batchSize 2 and interval 3 give batches of 2, 2 and 1 scheduled at 0,
			// 180 and 360 seconds.
			if ((count == batchSize)
					|| (!it.hasNext() && count > 0)) {
				reloadClassesWorker = new AutoInstrumentationClassReloader(
						fAgent, this, classList);
				executor.schedule(reloadClassesWorker, batchInterval
						* 60 * timeCounter, TimeUnit.SECONDS);
				fAgent.IAgent_getModuleFeedback().debug("Runtime Visibility - Number of classes scheduled for redefinition -"+count);
				timeCounter++;
				count = 0;
				// A fresh list is needed because the reloader just created keeps the list it was
				// given.
				classList = new ArrayList<ClassMethodInfo>();
				// One increment for each scheduled batch, matched by one decrement in
				// notifyCompletedRedefinitionTask.
				fBatchCounter.incrementAndGet();
			}
		}
		// An empty map schedules nothing, so the lock is released here when no batch is
		// outstanding.
		if (fBatchCounter.get() == 0) {
			ExclusiveExecutionLock.resetExclusive();
		}

	}

	/**
	 * Same chain as filterInvocationsByMethodWithVisibiltyGap except for the last step, which goes
	 * through filterInstrumentedMethods instead of filterTrivialMethods; each ClassUtil step takes
	 * the map returned by the step before.
	 */
	private HashMap filterCalledClassMethods(HashMap calledClassMethodMap) {

		HashMap<String, ClassMethodInfo> notSkippedClassesMap = ClassUtil
				.filterSkippedClasses(fAgent, calledClassMethodMap);

		HashMap<String, ClassMethodInfo> classMethodMapWithClazz = ClassUtil
				.getJavaClassFromVM(notSkippedClassesMap, true, fAgent);

		HashMap<String, ClassMethodInfo> classMethodMap = ClassUtil
				.filterUnRedefineableClasses(fAgent, classMethodMapWithClazz);

		HashMap<String, ClassMethodInfo> redefineClassesMap =
			ClassUtil.filterInstrumentedMethods(fAgent,classMethodMap);
		return redefineClassesMap;
	}

	private HashMap filterInvocationsByMethodWithVisibiltyGap(
			HashMap calledClassMethodMap) {

		HashMap<String, ClassMethodInfo> notSkippedClassesMap = ClassUtil
				.filterSkippedClasses(fAgent, calledClassMethodMap);

		HashMap<String, ClassMethodInfo> classMethodMapWithClazz = ClassUtil
				.getJavaClassFromVM(notSkippedClassesMap, true, fAgent);

		HashMap<String, ClassMethodInfo> classMethodMap = ClassUtil
				.filterUnRedefineableClasses(fAgent, classMethodMapWithClazz);

		HashMap<String, ClassMethodInfo> redefineClassesMap = ClassUtil
				.filterTrivialMethods(fAgent, classMethodMap);
		return redefineClassesMap;
	}

	/**
	 * Returns the string array stored for a tracer code; callers index it as class name, method
	 * name and descriptor.
	 */
	public String[] getIntelligentInstrumentationInfoForSequentialHashCode(
			int value) {
		return DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo
				.get(value);
	}

	private long processClassMethodsWithVisibilityGap(
			HashMap classMethodsWithGap, HashMap calledClassMethodMap) {
		ClassMethodInfo classMethodWithGap;
		long methodsInstrumented = 0;
		// Size limit passed to ByteClassUtil.getBytesForClass; a class whose bytes come back null
		// is skipped by the continue below.
		int fClassFileSizeLimit = 1048576;

		Set keys = classMethodsWithGap.keySet();

		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			classMethodWithGap = (ClassMethodInfo) classMethodsWithGap.get(it.next());

			byte[] classBytes = null;
			try {
				classBytes = ByteClassUtil.getBytesForClass(
						classMethodWithGap.clazz, fClassFileSizeLimit,
						fAgent.IAgent_getModuleFeedback());
				if (classBytes == null) {
					continue;
				}
				ByteArrayInputStream input = new ByteArrayInputStream(
						classBytes);

				// Parses the class bytes into a model whose declared methods expose the
				// invocations they make.
				DGClass modeledClass = new DGClass(input);
				DGMethod dgMethod = null;
				Iterator it1 = modeledClass.getAllDeclaredMethods();

				while (it1.hasNext()) {
					dgMethod = (DGMethod) it1.next();
					// For each declared method that containsMethodWithSameName accepts, every
					// invocation it contains is recorded under the called class.
					if (classMethodWithGap
							.containsMethodWithSameName(dgMethod)) {
						List calledMethods = dgMethod.getInvocations();
						IClassName iclass = null;
						DGFieldMethodRefConstant dgMethodRef = null;
						for (Iterator<DGFieldMethodRefConstant> itr = calledMethods
								.iterator(); itr.hasNext();) {
							dgMethodRef = itr.next();
							try {
								// Converts the referenced class name into the reflection form used
								// as the map key; an invalid name skips only that one invocation.
								iclass = ClassName.getClassName(dgMethodRef
										.getClassName());
								String className = iclass
										.getReflectionFriendlyQualifiedNameString();
								String methodName = dgMethodRef.getName();
								String descriptor = dgMethodRef.getType();
								ClassMethodInfo gapFiller = (ClassMethodInfo) calledClassMethodMap
										.get(className);

								if (gapFiller == null) {
									gapFiller = new ClassMethodInfo(className);
									calledClassMethodMap.put(className,
											gapFiller);
								}
								// methodsInstrumented counts the calls for which addMethod returns
								// null.
								if(gapFiller.addMethod(methodName, descriptor)==null)
									methodsInstrumented++;
								if (fAgent.IAgent_getModuleFeedback()
										.isTraceEnabled()) {
									fAgent.IAgent_getModuleFeedback().trace(
											fModule,
											"Called Method :" + className + "::"
													+ methodName + descriptor);
								}

							} catch (InvalidClassNameException e) {
								if(Logger.isDebugEnabled())
									Logger.logDebugMessage(e.getMessage(),e);
							}
						}

					}

				}

			} catch (IOException e) {
				// I/O and parse failures skip the whole class and go on to the next.
				if(Logger.isDebugEnabled())
					Logger.logDebugMessage(e.getMessage(),e);
			} catch (DGClassLoadingException e) {
				if(Logger.isDebugEnabled())
					Logger.logDebugMessage(e.getMessage(),e);
			}
		}
		return methodsInstrumented;

	}

	private long processMethodsInstrumentedByIntelligentTracer(
			HashMap classesToFind) {
		ClassMethodInfo gapclass;
		long gapCount = 0;
		// group the methods with a visibility gap by class name
		Set keys =  VisibilityGapManager.methodByTracerCode.keySet();
		for ( Iterator<Integer> it = keys.iterator(); it.hasNext(); ) {
			Integer tracerCode = it.next();
			String[] method = getIntelligentInstrumentationInfoForSequentialHashCode(tracerCode);
			fAgent.IAgent_getModuleFeedback().trace("DeepTrace Method with gap: " + method[0]+ "::" + method[1] + method[2]);
			gapclass = (ClassMethodInfo) classesToFind.get(method[0]);
			if (gapclass == null) {
				gapclass = new ClassMethodInfo(method[0]);
				classesToFind.put(method[0], gapclass);
			}
			gapclass.addMethod(method[1], method[2]);
			gapCount++;
		}
		return gapCount;
	}

	private long processMethodsInstrumentedByNormaltTracer(HashMap classesToFind) {
		ClassMethodInfo gapclass;
		long gapCount = 0;
		Set keys = VisibilityGapManager.methodByProbeInfo.keySet();
		// Probe information from the regular tracer already carries the class, method and
		// descriptor, so no table lookup is needed, unlike the intelligent tracer path.
		for ( Iterator<ProbeInformation> it = keys.iterator(); it.hasNext(); ) {
			ProbeInformation probeInfo = it.next();
			ProbeIdentification pId = probeInfo.getProbeIdentification();
			String className = pId.getProbeClassName();
			String methodName = pId.getProbeMethodName();
			String methodDesc = pId.getProbeMethodDescriptor();
			fAgent.IAgent_getModuleFeedback().trace(
					"Method with gap: " + className + "::" + methodName
							+ methodDesc);
			gapclass = (ClassMethodInfo) classesToFind.get(className);
			if (gapclass == null) {
				gapclass = new ClassMethodInfo(className);
				classesToFind.put(className, gapclass);
			}
			gapclass.addMethod(methodName, methodDesc);
			gapCount++;
		}
		return gapCount;

	}
	/**
	 * Called from the finally block of every reloader; the batch whose decrement reaches zero
	 * releases the lock.
	 */
	public void notifyCompletedRedefinitionTask(){
		if (fBatchCounter.decrementAndGet() == 0){
			ExclusiveExecutionLock.resetExclusive();
		}
	}
	public void redefineClassWithMethodsMarkedAsFrontend(){
		// Needs setClassesToRedefine to have been called first, since fRedefineList is handed to
		// createWrapperClassMethodHelper as it is.
		if (ExclusiveExecutionLock.getExclusive()) {
		  	HashMap classesToFind = new HashMap();
		  	ClassUtil.createWrapperClassMethodHelper(fRedefineList, classesToFind);
		  	HashMap mapWithClasses = ClassUtil.getJavaClassFromVM(classesToFind, false, fAgent);

		  	HashMap redefineClassesMap = filterCalledClassMethods(mapWithClasses);

		  	// When nothing is left after filtering, the lock is released here, because no batch
		  	// will release it.
		  	if (redefineClassesMap.size() > 0) {
		  		ClassUtil.publishAutoInstrumentedMethods(redefineClassesMap, (short) 32767, (short) 32767);
		  	    scheduleReloadBatch(redefineClassesMap);
		  	} else
		  		ExclusiveExecutionLock.resetExclusive();

		  	}
	}
	
	  private ArrayList fRedefineList;
	      public void setClassesToRedefine(ArrayList redefineList)
	      {
	        // Each element is a String array whose first entry is a dotted class name; it is
	        // converted to slash form before it is added to the do-not-skip list.
	        for(int i = 0; i < redefineList.size(); ++i) {
	          String className = ((String[])redefineList.get(i))[0];
	          AnalysedClassesMapInitializer.addToDoNotSkipList(className.replace('.', '/'));
	        }
	        this.fRedefineList = redefineList;
	     }
	/**
	 * Adds to the per-interval count, which the next publishing run adds to the running total and
	 * then resets.
	 */
	public static void addRuntimeInstrumentationCountPerInterval(long val){
		fRuntimeInstrumentationCountPerInterval += val;
		
	}
}
