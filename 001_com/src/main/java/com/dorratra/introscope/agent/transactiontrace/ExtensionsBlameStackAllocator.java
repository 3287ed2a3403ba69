/*
 * Hands out blame stacks built from a blame stack class registered at run time, or a
 * NullBlameStack when that tracing is switched off or construction fails.
 * registerExtensionBlameStack must run first: it reads the enable flag, clamp and cache flush
 * frequency from the agent's properties, subscribes to configuration changes and stores the class.
 * Until then fTraceEnabled keeps its default of false, so every allocation yields a
 * NullBlameStack. Later property changes reach checkAndUpdate through the inner listener class,
 * which replaces the three settings in place.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.DuplicateHandlingBlameStack;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.NullBlameStack;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

public class ExtensionsBlameStackAllocator implements IBlameStackAllocator
{
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ITransactionTraceListener fListener;
    private IAllocatorChangeListener fChangeListener;
    private Class                           fRegisteredExtensionBlameStack;
    private int                             fTraceClamp;
  	private long                            fCacheFlushFrequency;
    private boolean                         fTraceEnabled;  
  	private IAgent                          fAgent;   
  	private IConfigurationListener       	fConfigListener;
    
    public static final String kBundledTraceEnablingProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.enable";
    public static final String kBundledTraceClampProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.clamp";
    public static final String kBundledTraceCacheFlushFrequency = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.cacheFlushFrequency";

    public static final int kBundledTraceSizeDefaultValue = 1000;
    public static final int kBundledTraceClampDefaultValue = 10000;
    public static final long kBundledTraceCacheFlushDefaultValue = 30L;
    /**
     * 86,400,000 ms. The flush frequency property is given in days and multiplied by this value,
     * so the default of 30 becomes 2,592,000,000 ms.
     */
    private static final long kNumberOfMillisecsInOneDay = 24L * 60 * 60 * 1000L; 
    
    public ExtensionsBlameStackAllocator(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener, IAgent agent)
    {
        fFeedback = feedback;
        fLocalizer = localizer;
        fListener = listener;
        fChangeListener = null;
        fAgent = agent;
    }
    
    /**
     * Rereads the three settings and replaces the fields only if at least one differs, logging
     * once for each real change. A reload with unchanged values does nothing. The defaults are a
     * clamp of 10000, tracing enabled, and 30 days.
     */
    private void checkAndUpdate(IndexedProperties props)
    {
        int     traceClamp;
        boolean traceEnabled;
        long    cacheFlushFrequency;
		
		traceClamp = props.getIntProperty(kBundledTraceClampProperty, kBundledTraceClampDefaultValue);

        traceEnabled = props.getBooleanProperty(kBundledTraceEnablingProperty, true);

        cacheFlushFrequency = props.getLongProperty(kBundledTraceCacheFlushFrequency, kBundledTraceCacheFlushDefaultValue) * kNumberOfMillisecsInOneDay;
        
        if ( (traceClamp != fTraceClamp) || (traceEnabled != fTraceEnabled) || (fCacheFlushFrequency != cacheFlushFrequency) )
        {
        	fTraceClamp = traceClamp;
        	fTraceEnabled = traceEnabled;
        	fCacheFlushFrequency = cacheFlushFrequency;
			fFeedback.info("DependencyMap properties were changed and reconfigured");
        }
    }
    
    public boolean isTraceExtensionEnabled()
    {
    	return this.fTraceEnabled;
    }
    
    public void registerExtensionBlameStack(Class extensionStack)
    {
    	// The initial values are read here, before the listener is added, so the fields hold the
    	// current settings before any change event can reach checkAndUpdate.
    	fTraceClamp = fAgent.IAgent_getIndexedProperties().getIntProperty(kBundledTraceClampProperty, kBundledTraceClampDefaultValue);
        fTraceEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kBundledTraceEnablingProperty, true);
        fCacheFlushFrequency = fAgent.IAgent_getIndexedProperties().getLongProperty(kBundledTraceCacheFlushFrequency, kBundledTraceCacheFlushDefaultValue) * kNumberOfMillisecsInOneDay;

    	fConfigListener = new ExtensionStackConfigurationListener(this);
        fAgent.addConfigurationListener(fConfigListener);
        
    	fRegisteredExtensionBlameStack = extensionStack;
    	
    }
	
	@Override
	public IBlameStack allocateBlameStack( BlameStackSnapshotPolicy policy )
    {
        if (fTraceEnabled)   //trace is enabled
        {
	        try
	        {
	        	// The registered class needs a public constructor taking exactly these five types
	        	// in this order. The clamp and flush period are boxed to match its Integer and
	        	// Long parameters, and the new stack is wrapped in a DuplicateHandlingBlameStack.
	        	Constructor c = fRegisteredExtensionBlameStack.getConstructor(new Class[]{IModuleFeedbackChannel.class, IStringLocalizer.class, ITransactionTraceListener.class, java.lang.Integer.class, java.lang.Long.class});
	            return new DuplicateHandlingBlameStack((IBlameStack)c.newInstance(fFeedback, this.fLocalizer, this.fListener, new Integer(fTraceClamp), new Long (fCacheFlushFrequency)));
	        }
	            
	        catch(Exception e)   //IllegalAccessException | IllegalArgumentException | InstantiationException | SecurityException | InvocationTargetException | NoSuchMethodException
	        {
	            // Any reflection or constructor failure is logged and falls through to a
	            // NullBlameStack, so this method returns a stack in every case and never null.
	            fAgent.IAgent_getModuleFeedback().error("ExtensionsBlameStackAllocator: allocate blame stack failed with " + e.getMessage());
	            fAgent.IAgent_getModuleFeedback().debug(e);
	        }
        }
        else   //trace is disabled
        {
            if (fAgent.IAgent_getModuleFeedback().isDebugEnabled())
            {
                fAgent.IAgent_getModuleFeedback().debug("ExtensionsBlameStackAllocator: allocating a NullBlameStack since BundleTrace was disabled");
            }
        }
        return new NullBlameStack();
        
	}

	@Override
	public void addAllocatorChangeListener(IAllocatorChangeListener listener)
	{
	    // Only one change listener is kept, and a second registration triggers the assertion
	    // failure.
	    synchronized ( this )
	    {
	        if ( fChangeListener != null )
	        {
	            Assertion.wilyFail("Error: only one listener currently supported");
	        }
			fChangeListener = listener;
	    }    
	}    
	
	
	/**
	 * Passes each configuration change on to the allocator that created it.
	 */
	private static class ExtensionStackConfigurationListener implements IConfigurationListener
	{
		ExtensionsBlameStackAllocator parent;
		
		public ExtensionStackConfigurationListener(ExtensionsBlameStackAllocator parent)
		{
			this.parent = parent;
		}
		
	    @Override
	    public void onChange(IndexedProperties props)
	    {
	        parent.checkAndUpdate(props);
	    }
		
	}
}
