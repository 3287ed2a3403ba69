/*
 * Base for business-transaction tracers that record one metric per outermost traced call on a
 * thread. Subclasses supply a per-thread depth counter and the start and finish updates.
 * ITracer_startTrace and ITracer_finishTrace move that counter so that nested calls of the same
 * tracer class are ignored. The support bean is loaded once in the constructor and decides whether
 * the tracer is shut off.
 */
package com.dorratra.introscope.agent.external.biz.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.HttpServletTracer.MutableInteger;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.util.properties.AttributeListing;

public abstract class BtBaseTracer extends ASingleMetricTracerFactory {
    protected final DataAccumulatorFactory dataAccumulatorfactory;
    protected final IBizDefSupportBean bizDefSupport;

    public BtBaseTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject){
        super(agent, parameters, probe, sampleTracedObject);
        dataAccumulatorfactory=agent.IAgent_getDataAccumulatorFactory();
        // Runs after the superclass constructor and may leave the final field null, which
        // ITracerFactory_isShutoff then turns into a shutoff for the life of this tracer.
        bizDefSupport = getBizDefSupportBean(agent);
    }

    private IBizDefSupportBean getBizDefSupportBean(IAgent agent){
        IBizDefSupportBean bean=null;
        // Any Throwable from loading or casting the support is swallowed, so construction never
        // fails on it and null is returned instead.
        try {
            bean=(IBizDefSupportBean)
                    agent.IAgent_getTracerAdministrator().
                            loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory",
                                        "").
                            getTraceSupportInstance();
        } catch (Throwable ignored) {}
        return bean;
    }

    /**
     * Must return the same per-thread counter for every call on a thread, or start and finish
     * would not pair up; each subclass keeps its own static ThreadLocal so that their depths stay
     * separate.
     */
    protected abstract MutableInteger getStackDepth();

    private static ThreadLocal<MutableInteger> stackDepthLocal =
                                    new ThreadLocal<MutableInteger>(){
                                        @Override
                                        public MutableInteger initialValue(){
                                            return new MutableInteger(0);
                                        }
                                    };

    @Override
    public boolean ITracerFactory_isShutoff(){
        if(bizDefSupport==null){
           //disable BT metric collection if cannot load BizDef support bean
           return true;
        }
        //otherwise, use BizDef support's definition (feature on==> shutoff false)
        return !bizDefSupport.isFeatureOn();
    }

    protected abstract void updateBtMetricAtStart(InvocationData data);

    protected abstract void updateBtMetricAtFinish(InvocationData data);

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data){
        MutableInteger stackDepth = getStackDepth();
        stackDepth.inc();
        // Example: outer call A raises depth to 1 and records; a nested call B raises it to 2 and
        // returns here; B's finish drops it to 1 and is skipped, and A's finish drops it to 0 and
        // runs updateBtMetricAtFinish.
        if(stackDepth.getValue()>1){
            return;
        }
        updateBtMetricAtStart(data);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data){
        MutableInteger stackDepth = getStackDepth();
        stackDepth.dec();
        if(stackDepth.getValue()>0){
            return;
        }
        updateBtMetricAtFinish(data);
    }

    @Override
    protected void doOnStartTrace(int tracerIndex, IStackElement data,
                                              ISingleMetricHolder mh){

    }

    @Override
    protected void doOnEndTrace(int tracerIndex, IStackElement data,
                                            ISingleMetricHolder mh){

    }

    @Override
    protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) {
        return null;
    }

}
