/*
 * Records, once per outermost call on a thread, the milliseconds between the caller's timestamp,
 * taken from shared cross-process data, and now, as an integer average under a
 * business-transaction metric name ending with this tracer's formatted name. Only the start of a
 * call records; finish does nothing.
 */
package com.dorratra.introscope.agent.external.biz.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.bizdef.BizDefAdministrator;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.properties.AttributeListing;

public class BtLatencyTracer extends BtBaseTracer {
    public BtLatencyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject){
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected MutableInteger getStackDepth(){
        return stackDepthLocal.get();
    }

    /**
     * Its own counter, so this class's nesting is tracked apart from the other tracers on the same
     * thread.
     */
    private static ThreadLocal<MutableInteger> stackDepthLocal =
            new ThreadLocal<MutableInteger>(){
                @Override
                public MutableInteger initialValue(){
                    return new MutableInteger(0);
                }
            };

    private void updateLatencyTimeMetric(InvocationData data){
        //let's first retrieve timestamp
        long timeStamp=-1;
        // Without cross-process data, or without a numeric CallerTimestamp parameter, the value
        // stays -1 and no data point is recorded.
        SharedCrossProcessData scd=data.getSharedCrossProcessData();
        if(scd!=null){
            try{
                String timestampString=scd.getStringParamIn("CallerTimestamp");
                if(timestampString!=null) {
                    timeStamp = Long.parseLong(timestampString);
                }
            }
            catch(NumberFormatException ignored){}
        }
        if(timeStamp>0){
            // The name starts from the builder for this invocation; a null builder skips
            // recording.
            StringBuilder sb = BizDefAdministrator.createBtMetricBuilder(data);
            if(sb!=null) {
                // Example: a caller timestamp of 5000 read at clock 5040 records 40; a caller
                // clock ahead of this one yields a negative value.
                int latency = (int) (System.currentTimeMillis() - timeStamp);

                sb.append(getFormattedName());
                IIntegerAverageDataAccumulator counter =
                        dataAccumulatorfactory.
                                safeGetBizTrxIntegerAverageDataAccumulator(sb.toString());
                counter.
                        IIntegerAggregatingDataAccumulator_recordDataPoint(latency);
            }
        }
    }

    @Override
    protected void updateBtMetricAtStart(InvocationData data) {
        updateLatencyTimeMetric(data);
    }

    @Override
    protected void updateBtMetricAtFinish(InvocationData data) {

    }

}
