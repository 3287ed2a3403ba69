package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.TransactionCache;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.trace.ICallbackOnLazyPushOwnerName;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer that lazily pushes the current owner name into the cross-process data.
 */
public class AppMapLazyNameTracer extends AppMapApplicationNameTracer implements IOSGiClassPlugin {
    
    public AppMapLazyNameTracer(){
        // nothing to do
    }
    
    public AppMapLazyNameTracer(IAgent agent,AttributeListing parameters,ProbeIdentification probeIdentification,Object sampleTracedObject){
        super(agent,parameters,probeIdentification,sampleTracedObject);
    }

    

    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
        // The decision is stored in a field so that ITracer_finishTrace skips its cleanup whenever
        // this start skipped its work.
        fTracingEnabled = !ITracerFactory_isShutoff();
        if(!fTracingEnabled){return;}
        if(!isCrossProcessSupportRequired()){return;}
        if(data.isTransactionAborted()){return;}
        
        // Check if already checked for AppMap Lazy Name ; if so, we don't need to push any new name
        TransactionCache cache = VirtualStack.getTransactionCache();
        // This flag is per transaction, so only the first lazy-name tracer in a transaction
        // registers a callback. Later ones only find it already set.
        if(!cache.fHasAlreadyCheckedAppMapLazyName){
            data.ensureCrossProcessCache(); // Make sure TracedObjectData has its spot
            // The callback runs only when a name is actually requested. If it never runs, no name
            // is stored and ITracer_finishTrace pops nothing.
            getNameHelper().lazyPushCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(),new ICallbackOnLazyPushOwnerName(){
                public String getOwnerName() {
                    String name = formatParameterizedName(data);
                    // Storing the name at tracerIndex is what lets ITracer_finishTrace pop exactly
                    // this name later.
                    data.setComponentNameAt(name,tracerIndex);
                    // Map information is pushed as soon as the name is requested
                    pushAgentTriplet(getAgent(),data.getSharedCrossProcessData());
                    return name;
                }
            });
            // The flag is set whether or not the callback ever fires, so a transaction never
            // registers a second callback.
            cache.fHasAlreadyCheckedAppMapLazyName = true;
        }
    }

  
    
    

    /**
     * Replays the lazy push of the current owner name for cross-process data.
     */
    public void replay_crossProcess(final InvocationData data,SharedCrossProcessData cache){
        // This replay proceeds only when the service reports that cross-process support is not
        // required.
        if(AppMapService.isCrossProcessSupportRequired()){return;}
        // Check if already checked for AppMap Lazy Name ; if so, we don't need to push any new name
        TransactionCache cacheTransaction = VirtualStack.getTransactionCache();
        if(!cacheTransaction.fHasAlreadyCheckedAppMapLazyName){
            data.ensureCrossProcessCache(); // Make sure tracedobject has hashmap spot to receive custom properties
            getNameHelper().lazyPushCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(),new ICallbackOnLazyPushOwnerName(){
                public String getOwnerName() {
                    // Unlike ITracer_startTrace, the name is not stored at tracerIndex, so no
                    // later pop is tied to it.
                    String name = formatParameterizedName(data);
                    // Map information is pushed as soon as the name is requested
                    pushAgentTriplet(getAgent(),data.getSharedCrossProcessData());
                    return name;
                }
            });
            cacheTransaction.fHasAlreadyCheckedAppMapLazyName = true;
        }
    }
    
   
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if(!fTracingEnabled){return;}
        if(!isCrossProcessSupportRequired()){return;}
        // The name is non-null only if the callback from ITracer_startTrace ran for this
        // invocation.
        String name = data.getComponentNameAt(tracerIndex);
        if(name != null){
            // Clean up the name stored in the stack
            getNameHelper().popCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(),name);
        }
    }
    
    /**
     * Looks up the owner from the parent, then the invocation object, then the configuration.
     */
    protected IAppMapOwner getOwner(InvocationData data){
        // The first owner that is non-null and not a null instance wins. The order is parent, then
        // invocation object, then configuration.
        IAppMapOwner owner = getOwnerFromParent();
        if(owner != null && !owner.isNullInstance()){return owner;} 
        
        owner = getOwnerFromInvocationObject(data);
        if(owner != null && !owner.isNullInstance()){return owner;}
        
        owner = getOwnerFromConfiguration();
        if(owner != null && !owner.isNullInstance()){return owner;}
        
        // Returns null when all three sources fail.
        return null;
    }
    
    
    
    
    

    static Class pluginClass;
    public Class getPluginClass() {
        Class c = pluginClass;
        if(c == null){
            try {
                // Concurrent first calls may each run forName, but each stores the Class it gets.
                pluginClass = c = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.AppMapLazyNameTracer");
            } catch (ClassNotFoundException e) {
                // The checked exception is rethrown as an Error, so callers need no catch.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return c;
    }

    public String getName() {
        Class c = pluginClass;
        if(c == null){
            try {
                pluginClass = c = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.AppMapLazyNameTracer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return c.getName();
    }
    
   
}
