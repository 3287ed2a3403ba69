/*
 * Closes out a subprocess timing at the end of a traced call. doOnEndTrace reads a HashMap held in
 * a field of the call's first argument through TibcoReflectionCache. It takes the start-time
 * string stored under the component name, removes that entry, writes the map back, and then
 * updates the start blame point's repositories. Those updates decrement concurrent invocations,
 * add the elapsed time to the timer and increase the per-interval count. The tracer also registers
 * itself as parameter callback, so a non-empty subprocess name is added as "businessprocess".
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class SubprocessFinishTracer extends BlamePointTracer implements IInvocationDataParameterCallback,KConstants{
	private static final String TracerName = "JobCourierTracer: ";
	/**
	 * Writes the map back into the job's field; any reflection failure becomes a TibcoPPException
	 * prefixed with the tracer name.
	 */
	private void setJobHashMap(Object createdJobObject,HashMap variablesMap) throws TibcoPPException {
        try{
	          TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject,variablesMap);
        }catch (Exception e) {
	          throw new TibcoPPException(TracerName, e.getMessage());
        }
        
   }
	
	/**
	 * A field value that is not a HashMap fails the cast inside the try, so it also surfaces as a
	 * TibcoPPException; a null field value is returned as null.
	 */
	private HashMap getJobHashMap(Object createdJobObject) throws  TibcoPPException {
	       HashMap variablesMap = null;
	       try{
	             variablesMap = (HashMap)TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
	       }catch (Exception e) {
	             throw new TibcoPPException(TracerName, e.getMessage());
	       }
	       return variablesMap;
   }
	 public SubprocessFinishTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
				Object sampleTracedObject) {
			super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * A missing or empty name adds nothing, and params is left as it was.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
		String businessProcessName = (String)data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey"); 
		if(businessProcessName!=null && businessProcessName.length()>0){
			params.put("businessprocess", businessProcessName);
		}
	 }
	
	protected void updateCustomMetricsIfAny(String st,WilyTransactionElement start,InvocationData data)
	{	    
	    // st must be a decimal string. For example, st "1000" and a finish time of 1250 give an
	    // elapsed time of 250.
	    long startTime = Long.valueOf(st);
	    long endTime =  data.getWallClockFinishTime();
	    long elapsed = endTime -startTime;
	    IRepository cin = start.getConcurrentInvocations();
	    int hashcode = data.hashCode();
	    // When there is no single concurrent repository, each non-null entry of the array is
	    // decremented instead; data.hashCode() is passed with every update.
	    if( cin == null ) 
	    {   
	    	IRepository[] repArray = start.getConcurrentInvocationsRepositoryAsArray(); 	    	
	        for( int i=0; i < repArray.length; i++){	        
	         if( repArray[i] != null )
	        		 repArray[i].update( BlamePointTracer.getDecreaser(), 0, endTime, hashcode);
	        }
	     }else{
	            cin.update( BlamePointTracer.getDecreaser(), 0, endTime, hashcode);
	      }
	    IRepository rep = start.getTimerRepository();
	    if( rep != null ) 
		     rep.update( BlamePointTracer.getUpdater(), elapsed, endTime, hashcode );
	    
	    // The per-interval repository gets the increaser with a zero value and the end time.
	    rep = start.getPerIntervalRepository();
	    if( rep != null ) 
		     rep.update( BlamePointTracer.getIncreaser(), 0, endTime, hashcode );
	    
	}
	
	
    public void doOnEndTrace(int tracerIndex, IStackElement dataElement, ITransactionElement element)
    {
        WilyTransactionElement we = (WilyTransactionElement)element;
	    InvocationData data = (InvocationData)dataElement;
	    WilyTransactionElement start = (WilyTransactionElement)we.getStartTraceBlamePoint();
	    Object objcreatedJob = data.getInvocationParameterAsObject(0);
	    String component = data.getComponentNameAt(tracerIndex);
	    HashMap variablesMap = null;
    	// A TibcoPPException from reading or writing the field is dropped, and this end is then
    	// not counted.
    	try{
    		// The start time was stored on the job by the subprocess start tracer
    		variablesMap = getJobHashMap(objcreatedJob);
    		// The key is removed before the metrics update, so a second end for the same component
    		// finds no entry and is not counted twice.
    		if(variablesMap!=null && variablesMap.containsKey(component))
    		{
    			String st = (String) variablesMap.get(component);
    			variablesMap.remove(component);
        		setJobHashMap(objcreatedJob, variablesMap);
        		updateCustomMetricsIfAny(st,start,data);
    		}
    	}catch(TibcoPPException e){
    	}
    }

    public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
    	InvocationData data = (InvocationData) elementData;
    	data.setStartCursorAt(element, tracerIndex);
    }

    public void ITracer_startTrace(int i, InvocationData invocationdata)
    {
        // The callback is set before the base start logic runs.
        invocationdata.setParameterCallback(this);
        super.ITracer_startTrace(i, invocationdata);
    }

	/**
	 * Returns the same bit as SubprocessStartTracer.
	 */
	protected long getFilterEnablerBit() {	
		return 8L;
	}
}
