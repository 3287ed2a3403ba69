/*
 * Redefines one batch of classes from LevelChangeChecker.allClassesToReload after an
 * instrumentation level change, at indices start_index through end_index. The instance whose
 * end_index is the list's last index also completes the change: it resets the reload count and
 * metric, clears the in-progress flag, logs the change and releases the exclusive lock. If the
 * level changed meanwhile, it schedules the executor again.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.probebuilder.intelligent.analysis.ExclusiveExecutionLock;

public class IntelligentInstrumentationReloader implements Runnable{

	IDynamicInstrumentationTransformer dit;
	int start_index;
	int end_index;
	
	IAgent fAgent;
	int previousInstrumentationLevelInt,currentInstrumentationLevelInt;
    public IntelligentInstrumentationReloader(IAgent fAgent,int start_index, int end_index,int previousInstrumentationLevelInt,int currentInstrumentationLevelInt){
    	this.fAgent=fAgent;
        this.start_index=start_index;
    	this.end_index=end_index;
        this.previousInstrumentationLevelInt=previousInstrumentationLevelInt;
        this.currentInstrumentationLevelInt=currentInstrumentationLevelInt;
    }
	
    //Redefines the classes of this batch
	@Override
	public void run() {
				
		final TransformerAdministrator tAdm = fAgent.IAgent_getTransformerAdministrator();
		IDynamicInstrumentationTransformer dit = tAdm.getDynamicInstrumentationTransformer();
		
		// Both bounds are inclusive; each class is redefined separately through the agent's class
		// redefinition delegate.
		for(int x = start_index; x<=end_index; x++  ) {
				dit.getClassRedefinitionDelegate().IClassRedefinitionDelegate_redefine(LevelChangeChecker.allClassesToReload.get(x), null 
			);
		}
		

		// For example, with 12 classes to reload, only the instance with end_index 11 runs this
		// completion step.
		if (end_index == LevelChangeChecker.allClassesToReload.size()-1) {
			LevelChangeChecker.numClassesToReload = 0;
			if (IntelligentInstrumentationConfig.INSTANCE.isDeepTraceSustainabilityMetricsEnabled()) {
				LevelChangeChecker.metricAccumulator.IIntegerCounterDataAccumulator_setValue(LevelChangeChecker.numClassesToReload); 
			}
			

			LevelChangeChecker.batchInProgress = false;
			// The level ints index kInstrumentationLevelValidValues, so 0, 1 and 2 log as low,
			// medium and high.
			IntelligentInstrumentationConfig.INSTANCE.getModuleFeedbackChannel().info("Processing level change from " + IntelligentInstrumentationProperties.kInstrumentationLevelValidValues[previousInstrumentationLevelInt] + " to " + IntelligentInstrumentationProperties.kInstrumentationLevelValidValues[currentInstrumentationLevelInt] + " ended");

			ExclusiveExecutionLock.resetExclusive();
			// The flag is cleared before rescheduling, so a level change during the next run can
			// set it again.
			if(LevelChangeChecker.levelChangedDuringBatching) {
				LevelChangeChecker.levelChangedDuringBatching=false;
				
				// Run the LevelChangeExecutor again
				LevelChangeExecutor.scheduleExecutor(fAgent);
			}
			
		}

	}

}
