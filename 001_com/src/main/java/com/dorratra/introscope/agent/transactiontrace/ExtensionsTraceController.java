/*
 * Connects a plugin-supplied blame stack to the agent's component tracer and passes on the traces
 * it produces. The constructor creates an ExtensionsBlameStackAllocator with this controller as
 * its transaction trace listener. Transactions reported by the extension stacks therefore arrive
 * at ITransactionTraceListener_reportTransaction and are forwarded to the outer listener.
 * registerBlameStackWithPluginType finds and loads the plugin class, hands it to the allocator and
 * then adds the allocator to the component tracer, succeeding at most once.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

public class ExtensionsTraceController
implements ITransactionTraceListener
{
    private final ITransactionTraceListener fListener;
    private final MetricRecordingAdministrator fAdministrator;
    private final IntervalHeartbeat fHeartbeat;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ITransactionEnvironment fTransactionEnv;
    private final IAgent fAgent;
    private final ExtensionsBlameStackAllocator fAllocator;
	private static final int kCurrentBlameStackPluginVersion = 1;
	/**
	 * Plugin name that is matched, ignoring case, against the plugins of the requested type.
	 */
	private static final String kExpectedExtensionPluginName = "MapTracingStack";
    
    /**
     * Set only after a successful registration, so a failed attempt can be retried by a later
     * call.
     */
    private boolean fWasAllocatorRegistered = false;
    
    public ExtensionsTraceController(
            ITransactionTraceListener listener, 
            IAgent agent, 
            MetricRecordingAdministrator administrator,
            ComponentTracer componentTracer,
            IntervalHeartbeat heartbeat,
            IModuleFeedbackChannel feedback,
            IStringLocalizer localizer)
    {
        fLocalizer          = localizer;
        fAdministrator      = administrator;
        fHeartbeat          = heartbeat;
        fListener           = listener;
        fFeedback           = feedback;
        fTransactionEnv     = componentTracer;
        fAgent				= agent;
        
        fAllocator = new ExtensionsBlameStackAllocator(feedback, localizer, this,agent);
       
    }
    
    public ExtensionsBlameStackAllocator getBlameStackAllocator()
    {
        return fAllocator;
    }
    
    public boolean isTraceExtensionEnabled()
    {
    	if(fAllocator!=null)
    	{
    		return fAllocator.isTraceExtensionEnabled();
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Walks the plugins of the given type in the order the administrator returns them. It returns
     * the entry point class of the first plugin named MapTracingStack that loads at plugin version
     * 1 as an IBlameStack. A matching plugin whose class loads as null is skipped and the search
     * continues. Any exception thrown during the search is logged and yields null.
     */
    private Class loadExtensionBlameStackWithPluginType(String pluginType)
    {
    	try
    	{ 
    		ExtensionAdministrator extensionAdministrator = fAgent.IAgent_getExtensionAdministrator();
    		Assertion.wilyAssert(extensionAdministrator != null);
    		IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(pluginType);
    		for(int i=0; i<plugins.length; i++)
    		{
    			if(plugins[i].IPlugin_getName().equalsIgnoreCase(kExpectedExtensionPluginName))
    			{
    				Class pluginClass = ExtensionUtilities.loadEntryPointClass(
    		                fAgent.IAgent_getModuleFeedback(),
		                    fAgent.IAgent_getStringLocalizer(), 
    		                plugins[i], 
    		                kCurrentBlameStackPluginVersion, 
    		                IBlameStack.class);
    		        if(pluginClass!=null)
    		        {		       	            
    		        	return pluginClass;
    		        }
    			}
    		}
    		return null;
            
    	}
        catch (Exception e)
        {
            fAgent.IAgent_getModuleFeedback().error("ExtensionsTraceController: unable to instantiate normalizer plugin extension " + e.getMessage());
            fAgent.IAgent_getModuleFeedback().debug(e);
            return null;
        }
        
    }
    
    public void registerBlameStackWithPluginType (String pluginType)
    {
    	// Block multiple registrations of the allocator
    	if (!fWasAllocatorRegistered)
    	{
	    	Class extensionBlameStack = loadExtensionBlameStackWithPluginType(pluginType);
	    	if (extensionBlameStack != null)
	    	{
	    		// The allocator gets its class and settings before it is added to the component
	    		// tracer, so it is configured before the tracer can ask it for stacks.
	    		this.fAllocator.registerExtensionBlameStack(extensionBlameStack);
	    		fAgent.IAgent_getModuleFeedback().info("ExtensionsTraceController: call to register extension of plugintype " + pluginType + " succeeded ");
	    		fAgent.IAgent_getComponentTracer().addBlameStackAllocator(this.fAllocator);
	    		fWasAllocatorRegistered = true;
	    	}
	    	else
	    	{
	    		fAgent.IAgent_getModuleFeedback().error("ExtensionsTraceController: call to register extension of plugintype " + pluginType + " failed ");
	    	}
    	}
    	else
    	{
    		fAgent.IAgent_getModuleFeedback().debug("ExtensionsTraceController: registerBlameStack not registering since we already have a pre-registered allocator");
    	}
    }
    
    @Override
    public void ITransactionTraceListener_reportTransaction(TransactionComponentData root)
	{
		// Extension stacks report here because the allocator was given this controller as its
		// listener, and the root is passed on unchanged.
		fListener.ITransactionTraceListener_reportTransaction(root);
	}
    
    
    
}
