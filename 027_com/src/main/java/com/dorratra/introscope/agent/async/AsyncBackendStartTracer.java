/*
 * Opens an asynchronous backend call and defines the metrics for it. At start, if the transaction
 * cache holds no backend invocation, it builds an AsyncComponentInvocation named "Backends|" plus
 * the formatted probe name and links it to the caller transaction and to a frontend. It pushes
 * that entry on the shared AsyncVirtualStack, caches it, flags the InvocationData, and gives a
 * correlation id to the subclass hook. At finish, only the call that created the cache entry
 * clears it. The metric methods build five repositories per component at fixed slots and update
 * them, mirroring each update onto the business transaction metrics when those exist.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncBackendStartTracer extends BlamePointTracer implements IAsyncMetricProvider
{	
    public static final String kBackendsAsyncCategoryPrefix = "AsyncBackendStart|";

    /**
     * Key on the InvocationData that records that this call created the cached backend entry;
     * ITracer_finishTrace checks it.
     */
    static final String ASYN_BACKEND_CORRELATION_INSERTED = "asyn.ackend.correlation.inserted";
    
    /**
     * Slot numbers within the five-element holder array built by
     * constructAsyncComponentMetrics(String); AsyncBackendEndTracer uses the same constants.
     */
    public static final int kConcurrentMetricIndex = 0;
    public static final int kTimerMetricIndex = 1;
    public static final int kPerIntervalMetricIndex = 2;
    public static final int kStallMetricIndex = 3;
    public static final int kErrorMetricIndex = 4;
    
    protected final IModuleFeedbackChannel feedback;
    
    protected static Module module = new Module("AsyncBackendStartTracer");
    
    protected final AsyncVirtualStack asyncStack;
        
    public AsyncBackendStartTracer(IAgent agent, AttributeListing parameters, 
            ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.feedback = agent.IAgent_getModuleFeedback();
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
    }
    
    protected String getComponentName(InvocationData data)
    {
        String name = formatParameterizedName(data);
        // For example, a formatted name "Db|query" becomes "AsyncBackendStart|Db|query".
        name = kBackendsAsyncCategoryPrefix + name;
        return name;
    }
    
    /**
     * Hook for subclasses to insert the correlation id into the outgoing request.
     */
    protected void insertCorrelationIdToRequest(InvocationData data, CorrelationId corId)
    {
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // see what we're currently correlated with
        AsyncTransactionContext.AsyncComponentInvocation info = asyncStack.getAsyncBackendInfoFromTransactionCache(data);
        // An entry that is already cached is left as it is, so the call that created it keeps the
        // job of clearing it.
        if(info == null)
        // not correlated. try to get correlation information
        {
            // get tranaction executor component name
            String name = super.formatParameterizedName(data);
            // add backend prefix
            String component = "Backends|" + name;
            info = new AsyncTransactionContext.AsyncComponentInvocation();
            info.componentName = component;
            // The backend's caller is whatever transaction is current on this thread, and the
            // backend gets a transaction id of its own.
            info.callerTxId = CrossProcessCorrelationAdmin.getTransactionIdFromCacheForSnapshot(data);
            info.transactionId = GUIDGenerator.getInstance().generateKey();
            info.correlationGuid = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache().getCorrelationID();
            info.frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
            // When no async frontend is recorded, a synchronous frontend record is created, so a
            // backend started outside an async frontend still gets frontendInfo.
            if (info.frontendInfo == null)
                info.frontendInfo = asyncStack.createSyncFrontendInfo(data);
            // push may return a different object, and the returned one is what gets cached and
            // used for the correlation id.
            info = asyncStack.push(info, data, this);    
            asyncStack.putAsyncBackendInfoToTransactionCache(data, info);
            // The flag ties clearing to this InvocationData; a call that only found an existing
            // entry never sets it.
            data.put(ASYN_BACKEND_CORRELATION_INSERTED, true);
            
            // The id is built only after push, so it is derived from the invocation the stack
            // actually holds.
            CorrelationId corId = asyncStack.createCorrelationIdForComponent(info);
            // this will insert correlation id into tested protocol using subclass specific way
            insertCorrelationIdToRequest(data, corId);
        }
        // Blame point tracing runs in every case, whether or not this call created the
        // correlation.
        super.ITracer_startTrace(tracerIndex, data);
    }
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        AsyncTransactionContext.AsyncComponentInvocation info = asyncStack.getAsyncBackendInfoFromTransactionCache(data);
        // Both checks are needed: an entry must exist, and this call must be the one that inserted
        // it.
        if((info != null) && (data.get(ASYN_BACKEND_CORRELATION_INSERTED) != null))
        {
            asyncStack.clearAsyncBackendInfoToTransactionCache(data);
        }
        
        super.ITracer_finishTrace(tracerIndex, data);
    }    
    
    /**
     * Blame metrics for the component, and business transaction metrics when a business
     * transaction name is given.
     */
    public AsyncVirtualStack.AsyncComponentMetrics constructAsyncComponentMetrics(String componentName, String bizTrxName)
    {
        AsyncVirtualStack.AsyncComponentMetrics metrics = new AsyncVirtualStack.AsyncComponentMetrics();
        metrics.blameMetrics = constructAsyncComponentMetrics(componentName);
        // btMetrics stays null when no business transaction name is given; every update method
        // below checks for null before using it.
        if (bizTrxName != null)
            metrics.btMetrics = constructAsyncComponentMetrics(bizTrxName);
        return metrics;
    }

    public void updateAsyncComponentMetricsAtStart(AsyncVirtualStack.AsyncComponentMetrics metrics, long startTime)
    {
        // The blame set and the business transaction set are updated independently, each only if
        // present.
        if (metrics.blameMetrics != null)
            updateAsyncComponentMetricsAtStart(metrics.blameMetrics, startTime);
        if (metrics.btMetrics != null)
            updateAsyncComponentMetricsAtStart(metrics.btMetrics, startTime);
    }

    public void updateAsyncComponentMetricsAtStall(AsyncVirtualStack.AsyncComponentMetrics metrics, long time)
    {
        if (metrics.blameMetrics != null)
            updateAsyncComponentMetricsAtStall(metrics.blameMetrics, time);
        if (metrics.btMetrics != null)
            updateAsyncComponentMetricsAtStall(metrics.btMetrics, time);
    }

    public void updateAsyncComponentMetricsAtError(AsyncVirtualStack.AsyncComponentMetrics metrics, long time)
    {
        if (metrics.blameMetrics != null)
            updateAsyncComponentMetricsAtError(metrics.blameMetrics, time);
        if (metrics.btMetrics != null)
            updateAsyncComponentMetricsAtError(metrics.btMetrics, time);
    }

    public void updateAsyncComponentMetricsAtAbort(AsyncVirtualStack.AsyncComponentMetrics metrics, long time, boolean didStall)
    {
        if (metrics.blameMetrics != null)
            updateAsyncComponentMetricsAtAbort(metrics.blameMetrics, time, didStall);
        if (metrics.btMetrics != null)
            updateAsyncComponentMetricsAtAbort(metrics.btMetrics, time, didStall);
    }

    public AsyncVirtualStack.AsyncMetricHolder[] constructAsyncComponentMetrics(String componentName)
    {
        IRepository concurrentSds = null;
        IRepository timerSds = null;
        IRepository stallSds = null;
        IRepository errorsSds = null;
        IRepository perIntervalSds = null;
        
        // Five slots, one per slot constant; every slot is filled below.
        AsyncVirtualStack.AsyncMetricHolder[] metrics = new AsyncVirtualStack.AsyncMetricHolder[5];
        
        // concurrent invocations
        AgentMetric[] concurrentMetric = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(componentName));
        // The concurrent, stall and error metrics get unstriped repositories from
        // getSharedRepositoryNoSharedStructure, which are later cast to ICounterRepository; timer
        // and per-interval metrics get striped shared repositories.
        concurrentSds = getSharedRepositoryNoSharedStructure(false);
        metrics[kConcurrentMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(concurrentSds, concurrentMetric);
        
        // timer
        AgentMetric[] timerMetric = createTimerMetric(getTimerMetricName(componentName));
        timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
        metrics[kTimerMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(timerSds, timerMetric);

        // per interval
        AgentMetric[] perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(componentName));
        perIntervalSds = getSharedRepository(true, fNumberOfStripes);
        metrics[kPerIntervalMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(perIntervalSds, perIntervalMetric);
        
        // stall
        AgentMetric[] stallMetric = createStallsMetric(getStallsMetricName(componentName));
        stallSds = getSharedRepositoryNoSharedStructure(false);
        metrics[kStallMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(stallSds, stallMetric);
        
        // errors
        AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(componentName));
        errorsSds = getSharedRepositoryNoSharedStructure(false);
        metrics[kErrorMetricIndex] = new AsyncVirtualStack.AsyncMetricHolder(errorsSds, errorMetric);

        return metrics;    
    }

    public void updateAsyncComponentMetricsAtStart(AsyncVirtualStack.AsyncMetricHolder[] metrics, long startTime)
    {
        // The increase here is undone by a decrease in either
        // AsyncBackendEndTracer.updateAsyncComponentMetricsAtEnd or
        // updateAsyncComponentMetricsAtAbort.
        ICounterRepository cin = (ICounterRepository)metrics[AsyncBackendStartTracer.kConcurrentMetricIndex].sds;
        if(cin != null)
            cin.increase(startTime);
    }

    public void updateAsyncComponentMetricsAtStall(AsyncVirtualStack.AsyncMetricHolder[] metrics, long time)
    {
        AsyncVirtualStack.AsyncMetricHolder holder = metrics[kStallMetricIndex];
        // Unlike the start and abort updates, this method checks for a null holder and for a
        // non-counter repository, and skips counting in either case.
        if(holder != null)
        {
            IRepository sds = holder.sds;
            if(sds instanceof ICounterRepository)
            {
                ICounterRepository cr = (ICounterRepository)sds; 
                cr.increase(time);
            }
        }
    }

    public void updateAsyncComponentMetricsAtError(AsyncVirtualStack.AsyncMetricHolder[] metrics, long time)
    {
        AsyncVirtualStack.AsyncMetricHolder holder = metrics[kErrorMetricIndex];
        if(holder != null)
        {
            IRepository sds = holder.sds;
            if(sds instanceof ICounterRepository)
            {
                ICounterRepository cr = (ICounterRepository)sds; 
                cr.increase(time);
            }
        }
    }
    
    /**
     * An abort undoes the concurrent count and, if the call stalled, the stall count, as the
     * normal end does, but it records no timer or per-interval value.
     */
    public void updateAsyncComponentMetricsAtAbort(AsyncVirtualStack.AsyncMetricHolder[] metrics, long time, boolean didStall)
    {
        ICounterRepository cin = (ICounterRepository)metrics[AsyncBackendStartTracer.kConcurrentMetricIndex].sds;
        long endTime = time;
        
        // update concurrent invocation metric decrease count
        if(cin != null)
            cin.decrease(endTime);
        
        if(didStall)
        {
            // stall metric
            cin = (ICounterRepository)metrics[AsyncBackendStartTracer.kStallMetricIndex].sds;
            if(cin != null)
                cin.decrease(endTime);
        }
    }
    
}
