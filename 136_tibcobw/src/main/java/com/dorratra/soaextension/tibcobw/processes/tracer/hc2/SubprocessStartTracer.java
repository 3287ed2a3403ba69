/*
 * Records the start side of subprocess timing. At the end of a traced call, doOnEndTrace passes
 * the start blame point to updateCustomMetricsIfAnywithTracerIndex. That method stores the
 * invocation's wall-clock finish time as a string, keyed by component name, in a HashMap held in a
 * field of the invoked object, and then increments concurrent invocations. SubprocessFinishTracer
 * later reads and removes that entry to compute the elapsed time. Field access goes through
 * TibcoReflectionCache, and failures are wrapped as TibcoPPException.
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
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class SubprocessStartTracer extends BlamePointTracer implements IInvocationDataParameterCallback{

	private static final String TracerName = "SubprocessStartTracer: ";

	/**
	 * Any failure, including a field value that is not a HashMap, is rethrown as a
	 * TibcoPPException with this tracer's name.
	 */
	private HashMap getJobHashMap(Object createdJobObject) throws TibcoPPException {
	       HashMap variablesMap = null;
	       try{
	             variablesMap = (HashMap)TibcoReflectionCache.getF_Job_M(createdJobObject).get(createdJobObject);
	       }catch (Exception e) {
	             throw new TibcoPPException(TracerName, e.getMessage());
	       }
	       return variablesMap;
    }
	
	private void setJobHashMap(Object createdJobObject,HashMap variablesMap) throws TibcoPPException {
         try{
        	 TibcoReflectionCache.getF_Job_M(createdJobObject).set(createdJobObject,variablesMap);
         }catch (Exception e) {
      	   throw new TibcoPPException(TracerName, e.getMessage());
         }
    }
	
	public SubprocessStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

  	
	/**
	 * A component already in the map is skipped entirely, so repeated starts before a finish
	 * neither overwrite the stored time nor raise concurrency twice.
	 */
	protected void updateCustomMetricsIfAnywithTracerIndex(WilyTransactionElement wte, InvocationData data,int index)
	{
			String component = data.getComponentNameAt(index);
			Object objparentJob = data.getInvocationObject();
			int hashcode = data.hashCode();
			try{
				HashMap variablesMap = getJobHashMap(objparentJob);
				// A missing map is created here, and it is saved on the job only when a new entry
				// is added.
				if(variablesMap ==null)
				{
					variablesMap = new HashMap();
				}
				if(!variablesMap.containsKey(component))
				{
					// Keep the start time per component on the job for the finish tracer
					long sttime = data.getWallClockFinishTime();
					variablesMap.put(component,String.valueOf(sttime));	
					setJobHashMap( objparentJob,variablesMap);
					IRepository cin = wte.getConcurrentInvocations();
				    if( cin == null ) 
				    {
				    	
				    	IRepository[] repArray = wte.getConcurrentInvocationsRepositoryAsArray();
				    	// When getConcurrentInvocations returns null, each non-null repository in
				    	// the array is increased instead.
				    	for( int i=0; i < repArray.length; i++){
				        	if( repArray[i] != null )
				        		 repArray[i].update( BlamePointTracer.getIncreaser(), 0, sttime, hashcode);
				        }
				    }
				    else
				    {	
				    	cin.update( BlamePointTracer.getIncreaser(), 0, sttime, hashcode);		
				    }					
				}
			}catch(TibcoPPException e){
				// The error is printed and this invocation is not counted.
				e.printStackTrace();
			}
		}

	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
    	// Marks where this tracer's data begins in the element for tracerIndex.
    	InvocationData data = (InvocationData) elementData;
    	data.setStartCursorAt(element, tracerIndex);
    }
		
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
	{
	    WilyTransactionElement we = (WilyTransactionElement)element;
	    InvocationData data = (InvocationData)elementData;
	    // Metrics go to the blame point where the trace started, not to the ending element.
	    WilyTransactionElement start = (WilyTransactionElement)we.getStartTraceBlamePoint();
	    updateCustomMetricsIfAnywithTracerIndex(start, data,tracerIndex);
	}

	public void ITracer_startTrace(int i, InvocationData invocationdata)
    {
        // Registers this tracer as the invocation's parameter callback before the base start logic
        // runs.
        invocationdata.setParameterCallback(this);
        super.ITracer_startTrace(i, invocationdata);
    }
		
	public void IInvocationDataParameterCallback_addParameters(InvocationData data,
			Map params) {
		String businessProcessName = (String)data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
		
		// The logger and its debug flag are fetched on every call, so a level change takes effect
		// at once.
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		if(isDebugEnabled)
		{
			TibcoBWUtils.getLogger().debug(TracerName + "ProcessName for SOA TT Filter = " + businessProcessName);	
		}
		
		// A null or empty name leaves params unchanged.
		if(businessProcessName!=null && businessProcessName.length()>0){
			params.put("businessprocess", businessProcessName);
		}
	}
	 
	protected long getFilterEnablerBit() {
		return 8L;
	}
}
