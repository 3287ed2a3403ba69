/*
 * Measures the general processor, zAAP and zIIP CPU time used by each traced invocation and
 * records each amount as an average metric. On start, a ProcessorTimes snapshot read through
 * SystemInfo is stored in the invocation data under a fixed key. On finish, a second snapshot is
 * taken and each difference is clamped at zero. General CPU time is then recorded under the
 * component name, and zAAP and zIIP time under the node name joined with a metric suffix. Start
 * and finish return early unless the native library loaded, and the constructor tries to load it
 * once; start must run before finish on the same InvocationData so the snapshot can be found.
 */
package com.dorratra.powerpack.zos.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.powerpack.zos.LibraryLoader;
import com.dorratra.powerpack.zos.SystemInfo;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public final class ProcessorTimeTracer extends ASingleInstanceTracerFactoryHC
{        
    private static final Module kModule = new Module("zOS.ProcessorTime");       
    private static IModuleFeedbackChannel feedback;
    private ReentrancyLevel fReentrancyLevel;
    
    InvocationData startData;    
    
    private static final String PROCESSOR_TIMES_KEY = "PROCESSOR_TIMES_KEY";
    private static final String ZAAP_TIME_METRIC = "ZAAP CPU Time (us)";
    private static final String ZIIP_TIME_METRIC = "ZIIP CPU Time (us)";

    public ProcessorTimeTracer(IAgent theAgent, AttributeListing theMetricDef, ProbeIdentification theProbeId,
            Object theSampleObject)
    {
        super(theAgent, theMetricDef, theProbeId, theSampleObject);      
        feedback = getAgent().IAgent_getModuleFeedback();
        // The level is computed once here from kNone and ITracerFactory_getReentrancyLevel returns
        // it unchanged.
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
        // A load failure is only reported, and the tracer is still built; later trace calls check
        // libraryLoaded and do nothing.
        try 
        {            
	    LibraryLoader.loadLibrary(theAgent);
        }
        catch (Exception ex) 
        {
            System.out.println("ProcessorTimeTracer can't load library: " + ex.toString());
            feedback.warn(kModule, "ProcessorTimeTracer can't load library: " + ex.toString());
        }
    }

    public void ITracer_startTrace(int iProbeId, InvocationData theData)
    {        
        if (!LibraryLoader.libraryLoaded())
            return;        
        
	startData = theData;
        // The snapshot stored here is read back by recordMetrics under PROCESSOR_TIMES_KEY when
        // the invocation finishes.
        saveStartProcessorTimesIn(theData);
    }
    
    private void saveStartProcessorTimesIn(InvocationData theData)
    {
        try
        {
            theData.put(PROCESSOR_TIMES_KEY, new ProcessorTimes());
        }
        catch (Exception e)
        {
            feedback.error(kModule, "Save the processor times exception: ", e);
        }
    }

    public void ITracer_finishTrace(int iProbeId, InvocationData theData)
    {
	// Any exception while recording is logged through the feedback channel rather than passed to
	// the traced code.
	try 
        {
	    recordMetrics(theData);
	} 
        catch (Exception e) 
        {
	    feedback.error(kModule, "Record metrics exception: ", e);
	}
    }

    /**
     * Calculate the delta between the processor times saved in the invocation data 
     * and the current processor times, then record the delta in an hc2 metric based 
     * on the invocation node.
     */
    private void recordMetrics(InvocationData theData) throws Exception 
    {
        if (!LibraryLoader.libraryLoaded())
            return;
        
        if (theData == null)
            return;
        
        // The node name groups the zAAP and zIIP metrics; if no name source gives a value, nothing
        // is recorded for this invocation.
        String nodeName = nodeNameFromData(theData);
        if (nodeName == null)
        {
            System.out.println("ProcessorTimeTracer is unable to extract a node name");
            feedback.info(kModule, "ProcessorTimeTracer is unable to extract a node name");
            return;
        }
        
        ProcessorTimes startTimes  = (ProcessorTimes) theData.get(PROCESSOR_TIMES_KEY);
        ProcessorTimes endTimes    = new ProcessorTimes();
        
        // Each counter difference is clamped so a lower end reading never records a negative
        // point, for example start 1500 and end 1200 gives -300, which becomes 0.
        long cpTimeDelta = nonNegative(endTimes.cpTime - startTimes.cpTime);
        long zaapTimeDelta = nonNegative(endTimes.zaapTime - startTimes.zaapTime);
        long ziipTimeDelta = nonNegative(endTimes.ziipTime - startTimes.ziipTime);
        // General CPU time is keyed by the full component name, while the zAAP and zIIP metrics
        // below use the trimmed node name.
        ILongAverageDataAccumulator cpTimeMetric = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(getComponentName(theData));
        ILongAverageDataAccumulator zaapTimeMetric = metricFor(nodeName, ZAAP_TIME_METRIC);
        ILongAverageDataAccumulator ziipTimeMetric = metricFor(nodeName, ZIIP_TIME_METRIC);
        recordMetric(cpTimeMetric, cpTimeDelta);
        recordMetric(zaapTimeMetric, zaapTimeDelta);
        recordMetric(ziipTimeMetric, ziipTimeDelta);        
    }
    
    /**
     * Tries the component name, then the original component name, then the formatted parameterized
     * name, stopping at the first that is not null.
     */
    private String nodeNameFromData(InvocationData theData)
    {
        String nodeName = theData.getComponentName();
        if (nodeName == null)
            nodeName = theData.getOriginalComponentName();
        if (nodeName == null)
            nodeName = formatParameterizedName(theData);
        if (nodeName == null)
            return null;
        return nodeNameFromFullMetric(nodeName);
    }
    
    /**
     * Keeps the text before the first colon, so "Node|Sub:Metric" becomes "Node|Sub"; with no
     * colon, or one at index 0, the whole string is returned.
     */
    private String nodeNameFromFullMetric(String theMetricName)
    {
        int colonIndex = theMetricName.indexOf(":");
        if (colonIndex > 0)
            return theMetricName.substring(0, colonIndex);
        return theMetricName;
    }
    
    private ILongAverageDataAccumulator metricFor(String theNodeName, String theMetricName)
    {
        // For node "Node|Sub" this gives "Node|Sub:ZAAP CPU Time (us)".
        String fullMetricName = theNodeName + ":" + theMetricName;
        return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(fullMetricName);
    }
    
    private void recordMetric(ILongAverageDataAccumulator theMetric, long theValue)
    {
        if (shouldRecordMetric(theMetric))
            theMetric.ILongAggregatingDataAccumulator_recordDataPoint(theValue);
    }
    
    /**
     * A null or shut-off accumulator is skipped, so that metric gets no data point.
     */
    private boolean shouldRecordMetric(ILongAverageDataAccumulator theMetric)
    {
        if (theMetric == null || theMetric.IDataAccumulator_isShutOff())
            return false;
        return true;
    }

    private long nonNegative(long theDelta)
    {
        return (theDelta < 0) ? 0 : theDelta;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReentrancyLevel;
    }

    /**
     * Always false, so this factory never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff()
    { 
        return false; 
    }

    /**
     * These transaction hooks are empty; the timing work is done in ITracer_startTrace and
     * ITracer_finishTrace.
     */
    protected void doOnAbortedTransactionEndTrace(int probeID, IStackElement stackElement)
    { }

    public void doOnStartTrace(int iProbeId, IStackElement theElement, ITransactionElement theTransaction)
    { }

    public void doOnEndTrace(int iProbeId, IStackElement theElement, ITransactionElement theTransaction)
    {}
    
    /**
     * Holds one reading of the three processor time counters, taken when the object is built.
     */
    private class ProcessorTimes
    {
        public long cpTime;
        public long zaapTime;
        public long ziipTime;
        
        public ProcessorTimes()
        {
            SystemInfo systemInfo = new SystemInfo();
            // The current times are refreshed before the getters are read, so the snapshot shows
            // the moment of construction.
            systemInfo.updateCurrentProcessorTimes();
            cpTime = systemInfo.getTotalTime();
            zaapTime = systemInfo.getZaapTime();
            ziipTime = systemInfo.getZiipTime();
        }        
    }
}
