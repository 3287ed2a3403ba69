/*
 * Watches for a change in the configured instrumentation level and turns it into batched class
 * reloads. Each run compares the current level from IntelligentInstrumentationConfig with the last
 * level it saw. When they differ, getClasses takes ExclusiveExecutionLock and walks every loaded
 * class that AnalysedClassesMapInitializer marks as a candidate. It rescores each method's
 * metadata against the old and new level thresholds and collects the classes whose methods change
 * state. scheduleReloadBatch then splits that list into IntelligentInstrumentationReloader jobs on
 * the executor, spaced a fixed number of minutes apart. The level indices and batch flags are
 * static, so getCurrentStatus and the reload jobs read the same values.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracerInstance;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.probebuilder.intelligent.analysis.ExclusiveExecutionLock;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.java.ClassName;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LevelChangeChecker implements Runnable {
	/**
	 * Level index seen at the end of the previous run; a change is detected only when the current
	 * level differs from it.
	 */
	int lastcheckedlevel;
	IAgent fAgent;
	IDynamicInstrumentationTransformer dit;
	static int previousInstrumentationLevelInt;
	static int currentInstrumentationLevelInt;
	boolean flag = true;
	/**
	 * Counts methods whose old probe ID was retired because the new level drops them (state 3); it
	 * is reset at the start of each scan.
	 */
	public static int fInstrumentationremovedCount;

	ScheduledExecutorService executor;

	/**
	 * Rebuilt on each scan; the start and end indices given to each reload job are positions in
	 * this list.
	 */
	public static ArrayList<IClassName> allClassesToReload = new ArrayList<IClassName>();

	public static boolean batchInProgress;

	public static boolean levelChangedDuringBatching;

	public static int numClassesToReload;

	// Sustainabilty related
	public static String sSustainabilityBaseMetricName = "Agent Stats|Sustainability|Deep Tracing";
	/**
	 * Static, so each newly constructed checker replaces the accumulator used for the
	 * candidate-class count.
	 */
	static IIntegerFluctuatingCounterDataAccumulator metricAccumulator = null;

	/**
	 * Reads the starting baseline and current level from config, clears both batch flags and looks
	 * up the metric accumulator for the candidate-class count.
	 */
	public LevelChangeChecker(IAgent fAgent, ScheduledExecutorService executor) {
		this.fAgent = fAgent;
		this.dit = dit;
		this.executor = executor;
		lastcheckedlevel = IntelligentInstrumentationConfig.getPreviousInstrumentationLevel();
		currentInstrumentationLevelInt = IntelligentInstrumentationConfig.getCurrentInstrumentationLevel();
		batchInProgress = false;
		levelChangedDuringBatching = false;		
		DataAccumulatorFactory daf = fAgent.IAgent_getDataAccumulatorFactory();
		metricAccumulator = daf
				.safeGetIntegerFluctuatingCounterDataAccumulator(
						sSustainabilityBaseMetricName + "|" + "Instrumentation Level:"
								+ "Number Of Candidate Classes For Reinstrumentation");
	}

	/**
	 * While a batch is still running, this returns before lastcheckedlevel is updated, so a later
	 * run still sees the level difference and processes it then.
	 */
	public void run() {
		int currentLevel = IntelligentInstrumentationConfig.getCurrentInstrumentationLevel();
		// A raised config Flag resets the baseline to the configured previous level once; the flag
		// is then cleared so later runs keep their own baseline.
		if (IntelligentInstrumentationConfig.Flag) {

			lastcheckedlevel = IntelligentInstrumentationConfig.getPreviousInstrumentationLevel();
			IntelligentInstrumentationConfig.Flag = false;

		}

		if (batchInProgress) {
			fAgent.IAgent_getModuleFeedback().info(
					"Previous level change in progress, current  level change will be processed subsequently ..");
			levelChangedDuringBatching = true;
			return;
		}
		if (currentLevel != lastcheckedlevel) {
			getClasses();
		}
		lastcheckedlevel = currentLevel;
	}

	private void getClasses() // This function checks each and every class for
								// its current level and bring its down or up.
	{
		// Without the lock, the scan is rescheduled and abandoned for this run.
		if (!ExclusiveExecutionLock.getExclusive()) {
			// make this runnable retry
			ExclusiveExecutionLock.scheduleLevelChangeExecutor();
			return;
		}
		// Both level indices are copied into static fields so the scoring below, the reload jobs
		// and getCurrentStatus all use the same pair.
		previousInstrumentationLevelInt = lastcheckedlevel;
		currentInstrumentationLevelInt = IntelligentInstrumentationConfig.getCurrentInstrumentationLevel();

		TransformerAdministrator tAdm = fAgent.IAgent_getTransformerAdministrator();
		IDynamicInstrumentationTransformer dit = tAdm.getDynamicInstrumentationTransformer();
		dit = tAdm.getDynamicInstrumentationTransformer();

		IClassRedefinitionDelegate.IRedefinedClassRepository rep = dit.getClasses();

		TreeSet<String> myset = new TreeSet<String>();
		IClassName name = null;
		short arr[] = null;
		boolean breakFromLoopFlag = false;
		allClassesToReload.clear();
		fInstrumentationremovedCount=0;


		int size = rep.getAllClassInVM().length;	
		int fClassFileSizeLimit = Integer.MAX_VALUE;
		// A failure on any one class is logged at debug level and skipped, so one unreadable class
		// does not stop the scan.
		for (int i = 0; i < size; i++) {
			Class clazz = rep.getAllClassInVM()[i];
			breakFromLoopFlag = false;
			try {

				name = ClassName.getClassName(clazz.getName());
				byte[] classBytes = null;
				// Only candidate classes are parsed; a class whose bytes come back null is passed
				// over.
				if (AnalysedClassesMapInitializer.isCandidateClass(name.getPackageAndNameString())) {
					classBytes = ByteClassUtil.getBytesForClass(clazz, fClassFileSizeLimit, fAgent.IAgent_getModuleFeedback());

					if (classBytes != null) {
						ByteArrayInputStream input = new ByteArrayInputStream(classBytes);
						DGClass modeledClass = new DGClass(input);
						Iterator<DGMethod> ii = modeledClass.getAllDeclaredMethods();

						while (ii.hasNext()) {
							DGMethod m = ii.next();
							arr = AnalysedClassesMapInitializer.getMethodMetadata(
									m.getModeledClass().getClassName().getPackageAndNameString(),
									m.getMethodName().getNameAndSignatureString(), "");
							// Metadata layout used here: arr[0] is the method score, arr[1] its
							// probe ID and arr[2] the state written below.
							if (arr != null) { // Initialize the status
								int currentMethodScore = arr[0];
								
								int previousLevelScore = IntelligentInstrumentationProperties.kInstrumentationLevelIntMap[previousInstrumentationLevelInt];
								int currentLevelScore = IntelligentInstrumentationProperties.kInstrumentationLevelIntMap[currentInstrumentationLevelInt];
								
								// A method is instrumented at a level when its score reaches that
								// level's threshold. For example, score 40 with previous threshold
								// 50 and current threshold 30 gives was=false and is=true, so
								// state 2; the reverse gives 3, both true gives 1 and both false
								// gives 4.
								boolean wasInstrumented = (currentMethodScore >= previousLevelScore);
								boolean isInstrumented = (currentMethodScore >= currentLevelScore);
								
								if (!wasInstrumented && isInstrumented) {
									arr[2] = 2;
								} else if (wasInstrumented && !isInstrumented) {
									arr[2] = 3;
								} else if (wasInstrumented && isInstrumented) {
									arr[2] = 1;
								} else if (!wasInstrumented && !isInstrumented) {
									arr[2] = 4;
								}
								
								//Cleanup old ID
								short id = arr[1];
								int state = arr[2];
								// Only methods whose state changes (2 or 3) and still hold a live
								// probe ID get their slot retired; ID 0 and slots already holding
								// the dummy are left alone.
								if(id != 0 && state != 1 && state != 4 && 
										DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.get(id) != DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement){
									// The insert and the removal of the old entry run under the
									// collection's lock, so code synchronizing on it never sees
									// the slot half-replaced.
									synchronized(DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo ){
										//Replace the entry at id with the dummy element
										DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.add(id, DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement);
										DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.remove(id+1);
									}
									if(arr[2] == 3)
										fInstrumentationremovedCount++;
								}
																
								// Written back for every scored method, even after its class is
								// already queued, so every method carries its new state.
								AnalysedClassesMapInitializer.updateMethodMetadata(
										m.getModeledClass().getClassName().getPackageAndNameString(),
										m.getMethodName().getNameAndSignatureString(), "", arr);
								// A class is queued at most once, on its first method that gains
								// or loses instrumentation, while the loop continues to update the
								// remaining methods.
								if (breakFromLoopFlag == false) {
									if (arr[2] == 3 || arr[2] == 2) {
										allClassesToReload.add(name);
										breakFromLoopFlag = true;
									}
								}

							}
							
						}
					}
				} 

			} catch (Exception e) {
				if (fAgent != null && fAgent.IAgent_getModuleFeedback().isDebugEnabled())
					fAgent.IAgent_getModuleFeedback().debug("Could not get the class name " + e.getMessage());
				continue;
			} 

		}
		// Runs even when no class changed; with an empty list, no batch is scheduled.
		scheduleReloadBatch();
	}

	
	/**
	 * Splits allClassesToReload into consecutive inclusive ranges of batchSize, with batch k
	 * delayed by k times batchInterval minutes. For example, 25 classes, size 10 and interval 2
	 * give ranges 0-9, 10-19 and 20-24 at 0, 120 and 240 seconds.
	 */
	private void scheduleReloadBatch() {
		int start_index = 0;
		int size = allClassesToReload.size();
		int time_counter = 0;
		int batchInterval = IntelligentInstrumentationConfig.INSTANCE.getReloadedClassesBatchInterval();
		int batchSize = IntelligentInstrumentationConfig.INSTANCE.getReloadedClassesBatchSize();

		// sanity check against invalid values
		if (batchInterval < 1) {
			batchInterval = IntelligentInstrumentationProperties.kReloadedClassesBatchIntervalDefault;
		}
		// Falling back to the defaults for values below 1 keeps the loop advancing and the delay
		// non-negative.
		if (batchSize < 1) {
			batchSize = IntelligentInstrumentationProperties.kReloadedClassesBatchSizeDefault;
		}

		while (start_index < size) {
			// Only the first pass publishes the class count, sets batchInProgress and logs the
			// start message.
			if (start_index == 0) {
				// first batch scheduled, printing a message to indicate level
				// change start
				numClassesToReload = size;
				if (IntelligentInstrumentationConfig.INSTANCE.isDeepTraceSustainabilityMetricsEnabled())
				{
					metricAccumulator.IIntegerCounterDataAccumulator_setValue(numClassesToReload);
				}
				batchInProgress = true;
				IntelligentInstrumentationConfig.INSTANCE.getModuleFeedbackChannel().info("Processing level change from "
						+ IntelligentInstrumentationProperties.kInstrumentationLevelValidValues[previousInstrumentationLevelInt] + " to "
						+ IntelligentInstrumentationProperties.kInstrumentationLevelValidValues[currentInstrumentationLevelInt] + " started");

			}

			Runnable reloadClassesWorker = new IntelligentInstrumentationReloader(fAgent, start_index,
					Math.min(start_index+batchSize-1, size-1), previousInstrumentationLevelInt, currentInstrumentationLevelInt);
			executor.schedule(reloadClassesWorker, batchInterval * 60 * time_counter, TimeUnit.SECONDS);
			start_index += batchSize;
			time_counter++;
		}
	}
	
	/**
	 * Returns the level index captured when the last scan started, not the live config value.
	 */
	public static int getCurrentInstrumentationLevelAfterProcessingStarted(){
		return currentInstrumentationLevelInt;
	}
	
	/**
	 * During a batch, reports previous and current level names joined by an arrow; otherwise
	 * reports only the current level name.
	 */
	public static String getCurrentStatus(){
		String status = "None";
		if(batchInProgress){
			status = IntelligentInstrumentationProperties.kInstrumentationLevelValidValues[previousInstrumentationLevelInt] + " --> " + IntelligentInstrumentationProperties.kInstrumentationLevelValidValues[currentInstrumentationLevelInt];
		}else{
			status = IntelligentInstrumentationProperties.kInstrumentationLevelValidValues[currentInstrumentationLevelInt];
		}
		return status;
	}	


}
