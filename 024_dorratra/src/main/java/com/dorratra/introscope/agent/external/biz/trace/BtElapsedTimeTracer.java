/*
 * Records, once per outermost call on a thread, the milliseconds elapsed since a timestamp carried
 * in the invocation data, as an integer average under a business-transaction metric name ending
 * with this tracer's formatted name.
 */
package com.dorratra.introscope.agent.external.biz.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.bizdef.BizDefAdministrator;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class BtElapsedTimeTracer extends BtBaseTracer {
    public BtElapsedTimeTracer(IAgent agent, AttributeListing parameters,
                               ProbeIdentification probe, Object sampleTracedObject){
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected MutableInteger getStackDepth(){
        return stackDepthLocal.get();
    }

    /**
     * Separate from the other tracer classes' counters, so nesting is counted only among calls of
     * this class on the same thread.
     */
    private static ThreadLocal<MutableInteger> stackDepthLocal =
            new ThreadLocal<MutableInteger>(){
                @Override
                public MutableInteger initialValue(){
                    return new MutableInteger(0);
                }
            };

    private void updateElapsedTimeMetric(InvocationData data){
        //let's first retrieve timestamp
        long timeStamp=-1;
        String timestampString=(String) data.get("x-apm-bt.Timestamp");
        if(timestampString!=null){
            try{
                timeStamp=Long.parseLong(timestampString);
            }
            catch(NumberFormatException ignored){}
        }
        if(timeStamp>0){
            StringBuilder sb = BizDefAdministrator.createBtMetricBuilder(data);
            // Nothing is recorded when the builder comes back null.
            if(sb!=null) {
                // Example: a timestamp of 1000 read at clock 1250 records 250; the difference is
                // narrowed to int.
                int elapsedTime = (int) (System.currentTimeMillis() - timeStamp);

                sb.append(getFormattedName());
                IIntegerAverageDataAccumulator counter =
                        dataAccumulatorfactory.
                                safeGetBizTrxIntegerAverageDataAccumulator(sb.toString());
                counter.
                        IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime);
            }
        }
    }

    @Override
    protected void updateBtMetricAtStart(InvocationData data) {
        updateElapsedTimeMetric(data);
    }

    @Override
    protected void updateBtMetricAtFinish(InvocationData data) {

    }
}
