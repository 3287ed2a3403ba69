/*
 * Finds methods to instrument automatically and schedules their classes for redefinition in timed
 * batches. In VISIBILITYGAP mode it gathers methods recorded by VisibilityGapManager, parses the
 * bytecode of their classes, and collects every method those gap methods invoke. In AUTOFRONTEND
 * mode the candidates come from the list given to setClassesToRedefine, which must be called
 * before run. Both paths run only when ExclusiveExecutionLock.getExclusive returns true, then
 * filter the candidates, publish them and hand them to AutoInstrumentationClassReloader tasks. The
 * static fBatchCounter, shared by all workers, tracks unfinished batches, and the lock is released
 * once it returns to zero.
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
import com.dorratra.introscope.agent.trace.intelligent.VisibilityGapManager;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationProperties;
import com.dorratra.introscope.probebuilder.intelligent.util.ClassMethodInfo;
import com.dorratra.introscope.probebuilder.intelligent.util.ClassUtil;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoInstrumentationWorker implements Runnable {

	IAgent fAgent;	
	ScheduledExecutorService executor;		
	/**
	 * Number of reload batches scheduled but not yet completed, shared across all worker
	 * instances; incremented in scheduleReloadBatch and decremented in
	 * notifyCompletedRedefinitionTask.
	 */
	static public AtomicInteger fBatchCounter;
	Module fModule;
	WorkerType fType;
	/**
	 * Raw list of String arrays whose element 0 is a dot-separated class name; set by
	 * setClassesToRedefine and read only in the AUTOFRONTEND path.
	 */
	private ArrayList fRedefineList;
	public enum WorkerType {VISIBILITYGAP,AUTOFRONTEND};
	
	public AutoInstrumentationWorker(IAgent magent, Module module,ScheduledExecutorService mexecutor, WorkerType type)
	{
		fAgent = magent;
		executor = mexecutor;
		// Created on first construction only, so every later worker reuses the same counter.
		if (fBatchCounter == null) { fBatchCounter = new AtomicInteger(0); }
		fModule = module;
		fType = type; 
	}
	
	public void run() {
		try {
			if(fType == WorkerType.VISIBILITYGAP)	{
				executeVisibilityGapAutoInstrumentation();
			} else if(fType == WorkerType.AUTOFRONTEND)	{
				redefineClassWithMethodsMarkedAsFrontend();
			}
		} catch(RuntimeException e) {
			// No reload batch is outstanding, so nothing else will release the lock.
			if (fBatchCounter.get() == 0) {
				ExclusiveExecutionLock.resetExclusive();
			}
			// Rethrowing passes the failure to the executor; if this worker was scheduled
			// periodically, the executor then suppresses its later runs.
			throw e;
		}
	}
	
	private void executeVisibilityGapAutoInstrumentation(){
		// When getExclusive returns false the run does nothing; otherwise the lock is released in
		// the else branch below when nothing qualifies, or through the batch counter once all
		// scheduled reloads finish.
		if (ExclusiveExecutionLock.getExclusive()) {			
			HashMap classesToFind = new HashMap();
			HashMap calledClassMethodMap = new HashMap();
			// Both tracer sources fill the same map keyed by class name, so a class reported by
			// both gets one ClassMethodInfo.
			processMethodsInstrumentedByIntelligentTracer(classesToFind);
			processMethodsInstrumentedByNormaltTracer(classesToFind);			
			HashMap classMethodsWithGap = ClassUtil.getJavaClassFromVM(classesToFind, false, fAgent);			
			// The gap methods themselves are not redefined; the methods they invoke become the
			// candidates.
			processClassMethodsWithVisibilityGap(classMethodsWithGap, calledClassMethodMap);
			HashMap redefineClassesMap = this.filterCalledClassMethods(calledClassMethodMap);
			if(redefineClassesMap.size() > 0)	{
				ClassUtil.publishAutoInstrumentedMethods(redefineClassesMap);
				scheduleReloadBatch(redefineClassesMap);
				// Cleared only after batches were scheduled; when nothing qualified, the recorded
				// gaps stay and are scanned again on the next run.
				VisibilityGapManager.clear();
			} else	{
				ExclusiveExecutionLock.resetExclusive();
			}			
		}
	}
	
	/**
	 * Splits the map into lists of at most batchSize classes, each handed to its own reloader and
	 * delayed by one more interval. With batchSize 3, an interval of 5 and 7 classes, batches of
	 * 3, 3 and 1 classes start after 0, 300 and 600 seconds, and fBatchCounter rises by 3.
	 */
	private void scheduleReloadBatch(HashMap<String, ClassMethodInfo> classMap) {
		int time_counter = 0;		
		Runnable reloadClassesWorker;
		int batchInterval = IntelligentInstrumentationConfig.INSTANCE.getReloadedClassesBatchInterval();
		int batchSize =  IntelligentInstrumentationConfig.INSTANCE.getReloadedClassesBatchSize() ;
		// A configured value below 1 for either setting falls back to the properties default.
		if(batchInterval < 1) {batchInterval = IntelligentInstrumentationProperties.kReloadedClassesBatchIntervalDefault;}
		if(batchSize < 1) {batchSize = IntelligentInstrumentationProperties.kReloadedClassesBatchSizeDefault;}
		int count = 0;
		ArrayList<ClassMethodInfo> classList = new ArrayList<ClassMethodInfo>();		
		Iterator<String> it = classMap.keySet().iterator();
		while(it.hasNext())	{
			String classNameKey = it.next();			
			classList.add(classMap.get(classNameKey));
			// A batch is closed when it reaches batchSize or when the last key has been added, so
			// a final partial batch is still scheduled.
			if (++count == batchSize || !it.hasNext() && count > 0)	{				
				reloadClassesWorker = new AutoInstrumentationClassReloader(fAgent, this, classList);
				// The interval is in minutes: multiplying by 60 gives seconds, and time_counter
				// staggers successive batches.
				executor.schedule(reloadClassesWorker, batchInterval * 60 * time_counter, TimeUnit.SECONDS);
				time_counter++;
				count = 0;
				classList = new ArrayList<ClassMethodInfo>();
				fBatchCounter.incrementAndGet();
			}
		}
		// With an empty map no batch was scheduled and no reloader will call
		// notifyCompletedRedefinitionTask, so the lock is released here.
		if(fBatchCounter.get() == 0){
			ExclusiveExecutionLock.resetExclusive();
		}
	}	
	

	/**
	 * Filters in this order: drop skipped classes, resolve the loaded Class objects, drop classes
	 * that cannot be redefined, then drop methods already instrumented. The result is exactly what
	 * gets published and reloaded.
	 */
	private HashMap filterCalledClassMethods(HashMap calledClassMethodMap) {
		HashMap notSkippedClassesMap = ClassUtil.filterSkippedClasses(fAgent, calledClassMethodMap);		
		HashMap classMethodMapWithClazz = ClassUtil.getJavaClassFromVM(notSkippedClassesMap, true, fAgent);
		HashMap classMethodMap = ClassUtil.filterUnRedefineableClasses(fAgent, classMethodMapWithClazz);
		return ClassUtil.filterInstrumentedMethods(fAgent, classMethodMap);
	}
	
	
	/**
	 * Returns the stored info array for a tracer code; the callers use element 0 as the class
	 * name, 1 as the method name and 2 as the descriptor.
	 */
	public String[] getIntelligentInstrumentationInfoForSequentialHashCode(int hashCode) {
		return (String[]) DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.get(hashCode);
	}
		
	/**
	 * For each gap class, reads its current bytes, models them with DGClass, and for each declared
	 * method listed in its ClassMethodInfo records every invoked method under the callee's
	 * reflection-friendly class name. For example, a gap method that calls load with descriptor
	 * (I)V on class p.B adds load(I)V to the entry for "p.B".
	 */
	private void processClassMethodsWithVisibilityGap(HashMap classMethodsWithGap, HashMap calledClassMethodMap) {
		int fClassFileSizeLimit = 1048576; 	
		DGMethod dgMethod;
		DGFieldMethodRefConstant dgMethodRef;
		Set keys = classMethodsWithGap.keySet();
		Iterator<String> it = keys.iterator();
		while(it.hasNext()){
			ClassMethodInfo cmvg = (ClassMethodInfo)classMethodsWithGap.get(it.next());
				byte[] classBytes = null;
				try {
					classBytes = ByteClassUtil.getBytesForClass(cmvg.clazz, fClassFileSizeLimit , fAgent.IAgent_getModuleFeedback());
					// class bytes may be unavailable; skip such classes
					if (classBytes == null) {
						continue;
					}
					ByteArrayInputStream input = new ByteArrayInputStream(classBytes);
					DGClass modeledClass = new DGClass(input);
					for (Iterator it1 = modeledClass.getAllDeclaredMethods(); it1.hasNext();) {
						dgMethod = (DGMethod)it1.next();
						if(cmvg.contains(dgMethod)){
							List calledMethods = dgMethod.getInvocations();							
							for (Iterator<DGFieldMethodRefConstant> itr = calledMethods.iterator(); itr.hasNext();) {
								dgMethodRef = (DGFieldMethodRefConstant)itr.next();
								try {
									// The invocation's class name is converted to the
									// reflection-friendly form used as the map key; a name that
									// fails to parse is printed and only that invocation is
									// skipped.
									IClassName iclass = ClassName.getClassName(dgMethodRef.getClassName());
									String className = iclass.getReflectionFriendlyQualifiedNameString();
									String methodName = dgMethodRef.getName();
									String descriptor = dgMethodRef.getType();
									ClassMethodInfo gapFiller = (ClassMethodInfo)calledClassMethodMap.get(className);
									if (gapFiller == null) {
										gapFiller = new ClassMethodInfo(className);
										calledClassMethodMap.put(className, gapFiller);		
									}												
									gapFiller.addMethod(methodName, descriptor);
									fAgent.IAgent_getModuleFeedback().trace(fModule , "Called Method :" + className +"::"+ methodName + descriptor);
								} catch (InvalidClassNameException e) {
									e.printStackTrace();
								}										
							}
						}
					}						
			    } catch (IOException e) {
					e.printStackTrace();
				} catch (DGClassLoadingException e) {
					e.printStackTrace();
				}
		}		
	}
		
	/**
	 * Turns each tracer code recorded by VisibilityGapManager into a class, method and descriptor
	 * triple, and merges it into classesToFind.
	 */
	private void processMethodsInstrumentedByIntelligentTracer(HashMap classesToFind){
		Set<Integer> keys = ((AbstractMap) VisibilityGapManager.methodByTracerCode).keySet();
		Iterator<Integer> it = keys.iterator();
		while(it.hasNext()){
			Integer tracerCode = it.next();
			String method[] = this.getIntelligentInstrumentationInfoForSequentialHashCode(tracerCode);
			fAgent.IAgent_getModuleFeedback().trace("DeepTrace Method with gap: "+method[0]+"::"+method[1]+method[2]);
			ClassMethodInfo gapclass = (ClassMethodInfo)classesToFind.get(method[0]);
			if(gapclass == null){
				gapclass = new ClassMethodInfo(method[0]);
				classesToFind.put(method[0], gapclass);	
			}
			gapclass.addMethod(method[1], method[2]);
		}
	}
	
	/**
	 * Does the same for probes recorded by ProbeInformation, taking the class, method and
	 * descriptor from each probe's identification.
	 */
	private void processMethodsInstrumentedByNormaltTracer(HashMap classesToFind){
		ClassMethodInfo gapclass;
		Set<ProbeInformation> keys = ((AbstractMap) VisibilityGapManager.methodByProbeInfo).keySet();
		Iterator<ProbeInformation> it = keys.iterator();
		while(it.hasNext()){
			ProbeInformation probeInfo = it.next();
			ProbeIdentification pId  = probeInfo.getProbeIdentification();
			String className  = pId.getProbeClassName();
			String methodName = pId.getProbeMethodName();
			String methodDesc = pId.getProbeMethodDescriptor();
			fAgent.IAgent_getModuleFeedback().trace("Normal Method with gap: "+className+"::"+methodName+methodDesc);
			gapclass = (ClassMethodInfo)classesToFind.get(className);
			if(gapclass == null)	{
				gapclass = new ClassMethodInfo(className);
				classesToFind.put(className, gapclass);	
			}
			gapclass.addMethod(methodName, methodDesc);
		}				
	}
	
	
	/**
	 * Called from each reloader's finally block; only the call that brings the count to zero
	 * releases the lock.
	 */
	public void notifyCompletedRedefinitionTask()	{
		if (fBatchCounter.decrementAndGet() == 0) {
			ExclusiveExecutionLock.resetExclusive();
		}
	}

	/**
	 * Same filter, publish and schedule steps as the gap path, but the input comes from
	 * fRedefineList and VisibilityGapManager is not cleared.
	 */
	public void redefineClassWithMethodsMarkedAsFrontend() {
		if (ExclusiveExecutionLock.getExclusive()) {			
			HashMap classesToFind = new HashMap();
			ClassUtil.createWrapperClassMethodHelper(fRedefineList, classesToFind);
			HashMap mapWithClasses = ClassUtil.getJavaClassFromVM(classesToFind, false, fAgent);
			HashMap redefineClassesMap = this.filterCalledClassMethods(mapWithClasses);
			if(redefineClassesMap.size() > 0)	{
				ClassUtil.publishAutoInstrumentedMethods(redefineClassesMap);
				scheduleReloadBatch(redefineClassesMap);
			} else	{
				ExclusiveExecutionLock.resetExclusive();
			}			
		}		
	}

	/**
	 * Registers each class name in slash form (for example a.b.C becomes a/b/C) in the do-not-skip
	 * list before storing the list for the AUTOFRONTEND run.
	 */
	public void setClassesToRedefine(ArrayList redefineList) {
		for(int i = 0; i < redefineList.size(); i++){
			String classNameDetail[] =(String[])redefineList.get(i);
			String className = classNameDetail[0];						
			AnalysedClassesMapInitializer.addToDoNotSkipList(className.replace('.','/'));
		}
		fRedefineList = redefineList;
	}

	

}
