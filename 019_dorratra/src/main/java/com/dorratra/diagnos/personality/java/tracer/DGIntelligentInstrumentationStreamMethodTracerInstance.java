/*
 * Holds a method-tracer instance that names a loader returning an intelligent instrumentation
 * tracer and registers an interface method reference for handing a thrown exception to that
 * tracer. Its static side keeps one shared probe list, and each entry is a seven-string array:
 * class, method, descriptor, parameter, "class::method", level and state. getDeepInstrumentationId
 * gives out a list index for each method and writes it back into the analysed-class metadata, and
 * getHashcode returns that index. isMethodTraced searches the list, setMethodState rewrites one
 * entry's state, and resetDeepInstrumentationParameter clears the parameter slots; every one of
 * these locks on the list.
 */
package com.dorratra.diagnos.personality.java.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DGIntelligentInstrumentationStreamMethodTracerInstance extends DGAggregateMethodTracerInstance {
    /**
     * An entry's position in this list is the id that getDeepInstrumentationId returns, so entries
     * must never be reordered or removed without also fixing the stored indices.
     */
    public static final List<String[]> kAllIntelligentProbeInfo;
    /**
     * Only read and advanced inside the lock on kAllIntelligentProbeInfo, once per append, so the
     * value handed out is the position the entry was appended at.
     */
    private static int fCount = 0; //starting position of the array - just a continuous number per event to keep the tree information cones sequential
	private int fCPISetThrownExceptionMethod;
	private static final String noneString = "None";
	/**
	 * Placeholder entry, always recognised by reference (==) and never by equals, so only this
	 * exact array counts as a placeholder.
	 */
	public static final String[] kDummyElement = new String[]{ "probeClassName", "methodName", "descriptor", "parameter", "probeClassName::methodName", noneString, noneString};
	
    static {
    	kAllIntelligentProbeInfo = new ArrayList<String[]>();	
    }

    public DGIntelligentInstrumentationStreamMethodTracerInstance(final DGAggregateMethodTracer pTracer, final DGMethod pMethod, final ClassName pTracerLoadingClass)throws DGClassModificationException {
        super(pTracer, pMethod, pTracerLoadingClass);
    	// initialize() repeats this registration, and both store the returned constant-pool index
    	// in the same field.
    	fCPISetThrownExceptionMethod = getConstantPool().addInterfaceMethodReferenceIfNecessary("com/dorratra/introscope/agent/trace/IIntelligentInstrumentationMethodTracer","IIntelligentInstrumentationMethodTracer_setThrownException","(Ljava/lang/Object;)V");

	}

    protected void initialize() throws DGClassModificationException {
       super.initialize();
       // add the constant pool entries we need for this method tracer.
       fCPISetThrownExceptionMethod = getConstantPool().addInterfaceMethodReferenceIfNecessary("com/dorratra/introscope/agent/trace/IIntelligentInstrumentationMethodTracer",
                                                     "IIntelligentInstrumentationMethodTracer_setThrownException",
                                                     "(Ljava/lang/Object;)V");

    }

    /**
     * Returns the constant-pool index of the setThrownException interface method reference
     * registered in the constructor and initialize().
     */
    protected int getTracerSetThrownExceptionCPI() {        
        return fCPISetThrownExceptionMethod;
    }

    protected String getLoaderName() {
        return "ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer";        
    }

    /**
     * The descriptor means the loader takes one int and returns an IMethodTracer.
     */
    protected String getLoaderDescriptor() {
        return "(I)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
    }    
    
    /**
     * Despite the name this is no hash, but the probe-list index, so a method whose metadata
     * already records an index gets that same value again.
     */
    protected int getHashcode(String probeClassName,String methodName,String descriptor, String parameter){
    	return getDeepInstrumentationId(probeClassName, methodName, descriptor,parameter);
    }

	protected boolean isMinimum() {
		return true;
	}
    

    /**
     * Returns the probe-list index for the method, either reusing the one recorded in its metadata
     * or appending a new entry.
     */
    public static int getDeepInstrumentationId(String probeClassName, String methodName, String descriptor,String parameter){    	
    	boolean logMessage = false;
    	int count;
    	// Index 0 holds the weightage and index 1 the stored list index, with zero meaning none
    	// yet; null means the method has no analysed metadata.
    	short[] methodInfo  = AnalysedClassesMapInitializer.getMethodMetadata(probeClassName, methodName, descriptor);
    	String instrumentationLevel = null;
    	int maxInstrumentations = IntelligentInstrumentationConfig.INSTANCE.getMaxIntelligentInstrumentations();
    	synchronized (kAllIntelligentProbeInfo) {
    		/*
    		 * Instrument methods with Low, Medium or High based on weightage.
    		 */
    		if(methodInfo != null){
                int methodWeightage = methodInfo[0];
                // Thresholds rise from high to medium to low. With high=10, medium=20 and low=30,
                // a weightage of 25 picks valid value [1] and 35 picks [0], while 5 matches no
                // branch, leaving a null level in slot 5.
                if (methodWeightage >= ClassSettingsApplier.fInstrumentationChangeListener.getHighInstrumentationLevel() && methodWeightage < ClassSettingsApplier.fInstrumentationChangeListener.getMediumInstrumentationLevel()) {
                    instrumentationLevel = ClassSettingsApplier.fInstrumentationChangeListener.getInstrumentationLevelValidValues()[2];
                } else if (methodWeightage >= ClassSettingsApplier.fInstrumentationChangeListener.getMediumInstrumentationLevel() && methodWeightage < ClassSettingsApplier.fInstrumentationChangeListener.getLowInstrumentationLevel()) {
                    instrumentationLevel = ClassSettingsApplier.fInstrumentationChangeListener.getInstrumentationLevelValidValues()[1];
                } else if (methodWeightage >= ClassSettingsApplier.fInstrumentationChangeListener.getLowInstrumentationLevel()) {
                    instrumentationLevel = ClassSettingsApplier.fInstrumentationChangeListener.getInstrumentationLevelValidValues()[0];
    			}
    			
	    		String[] methodFullSignature = new String[]{ probeClassName, methodName, descriptor, parameter,probeClassName+"::"+methodName,instrumentationLevel,FrontendCandidate.FrontEndCandidateState.INSTRUMENTED.toString()};
	    		// Zero in methodInfo[1] means no slot is recorded yet. The new index is stored
	    		// back into the metadata so later calls reuse it. Slot zero is held by the
	    		// placeholder, since zero means none yet.
	    		if(methodInfo[1] == 0){
	    		   // While fCount is still zero the placeholder takes index 0, so the first real
	    		   // entry here gets index 1 and never the "none yet" value.
	    		   if(fCount == 0){
	    			   kAllIntelligentProbeInfo.add(kDummyElement);
	    			   fCount++;
	    		   }
            	   count = fCount;
	  		       kAllIntelligentProbeInfo.add(methodFullSignature);
	    	       methodInfo[1] = (short)fCount;
	    	       AnalysedClassesMapInitializer.updateMethodMetadata(probeClassName, methodName, descriptor, methodInfo);
	    	       fCount++;
	    	   } else {
	    	    	// Reuses the recorded index; if that slot already holds a real entry, the
	    	    	// newly built signature is discarded.
	    	    	count= methodInfo[1];
	    	    	//handling for ordering of events
	    	    	if(kAllIntelligentProbeInfo.get(count) == kDummyElement){
	    	    		// Example: with count 3, the insert shifts the placeholder to 4 and
	    	    		// remove(4) drops it, so list size and every other index stay the same.
	    	    		kAllIntelligentProbeInfo.add(count,methodFullSignature);
	    	    		kAllIntelligentProbeInfo.remove(count+1); //remove the dummy child placeholder
	    	    	}
	    	   }
    		}    		
    		else {
    		   // Without metadata no index is stored, so each call for the same method appends
    		   // another entry with a new index and level "None".
    		   String[] methodFullSignature = new String[]{ probeClassName, methodName, descriptor, parameter,probeClassName+"::"+methodName,noneString, FrontendCandidate.FrontEndCandidateState.INSTRUMENTED.toString()};
    		   count = fCount;
        	   kAllIntelligentProbeInfo.add(methodFullSignature);
        	   fCount++;
    	    }
		}
    	// Runs outside the list lock and fires only when ClassSettingsApplier's counter equals the
    	// maximum.
    	if(ClassSettingsApplier.fInstrumentedMethodsCount.get() == maxInstrumentations){	
    		logMessage = true;
    		ClassSettingsApplier.setExceededMaxIntelligentInstrumentations(true);
    	}

    	if(logMessage){
			// If the agent is unavailable the message is dropped, but the index is still returned.
			try{
				IModuleFeedbackChannel mfc = AgentShim.getAgent().IAgent_getModuleFeedback();
				mfc.trace("Number of deeply instrumented methods capped at " +maxInstrumentations);
			}catch(AgentNotAvailableException e){
				//ignore
			}
    	}
    	return count;
    }
    
    public static void resetDeepInstrumentationParameter(){
    	synchronized(kAllIntelligentProbeInfo){
        	Iterator<String[]> i = kAllIntelligentProbeInfo.iterator();
        	while (i.hasNext())
        	{
        		String[] probeInfo = i.next();
        		// Skipping the shared placeholder keeps its fixed field values untouched.
        		if(probeInfo == kDummyElement){
        			continue;
        		}
        		// Entries stay in place, so every index handed out remains valid after the reset.
        		probeInfo[3]=null;
        	}        	
    	}
    }

    /**
     * This method checks if the methods are instrumented
     */
    public static boolean isMethodTraced(String className, String methodName, String descriptor)
    {
    	synchronized (kAllIntelligentProbeInfo) {

    		for (Iterator i = kAllIntelligentProbeInfo.iterator(); i.hasNext();)
    		{
    			// A linear scan comparing class, method and descriptor; the placeholder is skipped
    			// so its field names can never match.
    			Object[] probeInfo = (Object[]) i.next();
    			if(probeInfo == kDummyElement){
    				continue;
    			}
    			if (probeInfo[0].equals(className) && probeInfo[1].equals(methodName) && probeInfo[2].equals(descriptor))
    				return true;
    		}

    	}

    	return false;
    }

    /**
     * This method updates the state of a method based on its probe id
     */
    public static void setMethodState(int indexOfInstrumentedMethod,String state)
    {
    	synchronized (kAllIntelligentProbeInfo) {
    		// The index is one returned by getDeepInstrumentationId, and an index outside the list
    		// makes get throw IndexOutOfBoundsException.
    		String[] methodTupleToUpdate = kAllIntelligentProbeInfo.get(indexOfInstrumentedMethod); 
    		methodTupleToUpdate[6] = state;
    	}
    }
    
    
    
    
}
