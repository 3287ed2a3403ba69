/*
 * Hands out method tracers for instrumented probes and registers name formatters, tracer factories
 * and trace supports through their loaders. Each loadTracer or loadParameterizedTracer call looks
 * up probe information in a ProbeLookup, whose creator calls back into createProbeInformation to
 * parse the tracer encoding into tracer factories. Tracers come from a swappable external-tracer
 * factory: until notifyOnPostConstructInitializationComplete runs, it returns one shared no-op
 * tracer, and afterwards it builds tracers from ProbeInformation or a new InvocationData. Calls
 * made on a thread whose class is exactly AgentFactoryThread get a no-op tracer. The
 * sustainability and intelligent-instrumentation services are optional, set later through volatile
 * fields, and attached to each tracer only when present.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentFactoryThread;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.remote.IRemoteTracedObject;
import com.dorratra.introscope.agent.sustainability.ISustainabilityService;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class TracerAdministrator
{


	/**
	 * Optional, set by setService; null turns off sustainability traces. When set, loadTracer and
	 * the six-argument loadParameterizedTracer start one trace per call.
	 */
	private volatile ISustainabilityService fService;
	/**
	 * Optional helper; when non-null, each built tracer receives it together with the probe hash.
	 */
	private volatile IIntelligentInstrumentationTracerHelper fIntelligentInstrumentationService;

	/**
	 * Returned by createTracerFactories when parsing or creation throws, so a probe gets zero
	 * tracer factories instead of null.
	 */
	private static final ITracerFactory[]        kTracerFactoryEmptyArray = new ITracerFactory[0];
	private static final InvocationHandler       sNoOpHandler = new NoOpInvocationHandler();
	/**
	 * Dynamic proxy whose handler returns null for every call; loadTracer returns it when no
	 * tracer is built.
	 */
	private static final IMethodTracer           sNoOpMethodTracer       = (IMethodTracer) Proxy.newProxyInstance(
		IMethodTracer.class.getClassLoader(), new Class []{ IMethodTracer.class }, sNoOpHandler);
	/**
	 * Returned by the parameterized loaders on the factory thread.
	 */
	private static final IParameterizedMethodTracer   sNoOpParameterizedTracer = new EmptyMethodTracer();



	private final IAgent  fAgent;
	/**
	 * Holds ProbeInformation per probe; its creator routes to createProbeInformation, so entries
	 * are built with this class's loaders.
	 */
	private final ProbeLookup fProbeLookup;
    private final TracerFactoryLoader       fTracerFactoryLoader;
    private final NameFormatterLoader 		fNameFormatterLoader;
    private final TraceSupportFactoryLoader fTraceSupportFactoryLoader;    
    /**
     * Maps a descriptor string to its parsed IMethodSignature; a plain HashMap whose writes happen
     * only inside synchronized blocks in getClassFileMethodDescriptor.
     */
    private final Map fMethodDescriptorCache;
    private final ComponentTracer fComponentTracer;
    /**
     * Starts as the no-op factory and is replaced once in
     * notifyOnPostConstructInitializationComplete; volatile so every tracing thread sees the swap.
     */
    private volatile IExternalTracerFactory externalTracerFactory;

    /**
     * The single tracer the no-op factory hands out for every probe.
     */
    private static final IExternalTracer kNoOpExternalTracer = new NoOpExternalTracer();

	public TracerAdministrator( IAgent iAgent )
	{
		fAgent = iAgent;
		fComponentTracer = iAgent.IAgent_getComponentTracer();
		fMethodDescriptorCache = new HashMap();
		fProbeLookup = new ProbeLookup( (IProbeInformationCreator) new ProbeInformationCreator() );
        fTracerFactoryLoader = new TracerFactoryLoader(iAgent );
        fNameFormatterLoader = new NameFormatterLoader(iAgent );
        fTraceSupportFactoryLoader = new TraceSupportFactoryLoader(iAgent);
        // Until post-construct initialization completes, every tracer built is the shared no-op
        // tracer.
        externalTracerFactory = new NoopExternalTracerFacotory();
	}

	private IAgent getAgent()
	{
		return fAgent;
	}
	private IModuleFeedbackChannel getModuleFeedback()
	{
		return getAgent().IAgent_getModuleFeedback();
	}
	private IStringLocalizer getStringLocalizer()
	{
		return getAgent().IAgent_getStringLocalizer();
	}

	/**
	 * Registration errors reach the caller as the declared duplicate or invalid class exceptions.
	 */
	public final void registerNameFormatter( String nameFormatterName, Class nameFormatterClass, IStringLocalizer nameFormatterLocalizer ) throws DuplicateDynamicClassException, InvalidDynamicClassException
	{
		fNameFormatterLoader.register( null, nameFormatterName, nameFormatterClass, nameFormatterLocalizer );
	}

    public final INameFormatter loadNameFormatter(String nameFormatterName)
    {
            return fNameFormatterLoader.loadNameFormatter(nameFormatterName);
    }

    /**
     * Returns null when the loader throws; the localized message and the exception are both sent
     * to verbose feedback.
     */
    public final ITraceSupportFactory loadTraceSupport( String tracerSupportName, String parameters )
    {
        ITraceSupportFactory result = null;
        try
        {
            result =  fTraceSupportFactoryLoader.createTracerSupportFactory(tracerSupportName, parameters);
        }
        catch (Exception e)
        {
            getModuleFeedback().verbose( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                    "Agent_Tracer_Factory_Creation_Error_Message", tracerSupportName ) );
            getModuleFeedback().verbose(e);
        }
        return result;
    }
    /**
     * Loads a trace support that an OSGi container's bundle provides under the given plugin name. The
     * agent's extensions register their plugins by name with the same loader, so the name is
     * resolved as loadTraceSupport resolves any registered name.
     */
    public final ITraceSupportFactory loadTraceSupportOSGi( String pluginName, String parameters )
    {
        return loadTraceSupport( pluginName, parameters );
    }

	/**
	 * Registered factories are later created by name in createTracerFactories.
	 */
	public final void registerTracer( String tracerFactoryName, Class tracerFactoryClass, IStringLocalizer tracerFactoryLocalizer ) throws DuplicateDynamicClassException, InvalidDynamicClassException
	{
		fTracerFactoryLoader.register( null, tracerFactoryName, tracerFactoryClass, tracerFactoryLocalizer );
	}

	/**
	 * Returns a tracer that has already been started, unlike the parameterized loaders, which
	 * return theirs unstarted.
	 */
	public final IMethodTracer loadTracer( int hashForProbe, String name, String operationName, String argumentTypes, Object invocant, String encoding )
	{
		// Stays the no-op proxy when the call runs on the agent factory thread.
		IMethodTracer result = sNoOpMethodTracer;
		if(fService != null)
		{
			// The sustainability trace is requested before the thread check, and a null trace is
			// tolerated below.
			ISustainabilityServiceTrace trace = fService.startSustainabilityTrace();
			// Exact class comparison, so threads of a subclass of AgentFactoryThread are still
			// traced.
			if( !Thread.currentThread().getClass().equals( AgentFactoryThread.class ))
			{
				ProbeInformation probeInformation = getProbeInformation( hashForProbe, name, operationName, argumentTypes, invocant, encoding );
				// attach the sustainability trace to the tracer
				IExternalTracer externalTracer = getExternalTracer(probeInformation, invocant);
				if(trace != null) 
				{
					externalTracer.setSustainabilityTrace(trace);
				}
				if(fIntelligentInstrumentationService != null)
				{
     				 externalTracer.setIntelligentInstrumentationService(fIntelligentInstrumentationService, hashForProbe);
				}
				externalTracer.IMethodTracer_startTrace();
				result = externalTracer;
			}
		} else
		{
			// Same steps as above, without a sustainability trace.
			if( !Thread.currentThread().getClass().equals( AgentFactoryThread.class ))
			{
				ProbeInformation probeInformation = getProbeInformation( hashForProbe, name, operationName, argumentTypes, invocant, encoding );
				IExternalTracer externalTracer = getExternalTracer(probeInformation, invocant);
				if(fIntelligentInstrumentationService != null)
				{
     				 externalTracer.setIntelligentInstrumentationService(fIntelligentInstrumentationService, hashForProbe);
				}
				externalTracer.IMethodTracer_startTrace();
				result = externalTracer;
			}

		}
		return result;
	}

	/**
	 * The clock overload never consults fService, and its tracer comes from the factory's
	 * delegate-clock path.
	 */
	public IMethodTracer loadTracer( int hashForProbe, String name, String operationName, String argumentTypes, Object invocant, String tracerEncoding,
									 IWallClockDelegate delegateClock )
	{
        IMethodTracer result = sNoOpMethodTracer;
        if( !Thread.currentThread().getClass().equals( AgentFactoryThread.class ))
        {
            ProbeInformation probeInformation = getProbeInformation( hashForProbe, name, operationName, argumentTypes, invocant, tracerEncoding );
            IExternalTracer externalTracer = getExternalTracer(probeInformation, invocant, delegateClock);
            if(fIntelligentInstrumentationService != null)
            {
            	 externalTracer.setIntelligentInstrumentationService(fIntelligentInstrumentationService, hashForProbe);
            }
            externalTracer.IMethodTracer_startTrace();
            result = externalTracer;
        }
		return result;
	}

	/**
	 * Returns the tracer with parameter space sized from argumentTypes but not started.
	 */
	public IParameterizedMethodTracer loadParameterizedTracer( int hashForProbe, String name, String operationName, String argumentTypes, Object invocant, String encoding )
	{
		IParameterizedMethodTracer result = sNoOpParameterizedTracer;
		IExternalTracer externalTracer= null;
		if(fService!= null)
		{
			ISustainabilityServiceTrace trace = fService.startSustainabilityTrace(); 
			if( !Thread.currentThread().getClass().equals( AgentFactoryThread.class ))
			{
				ProbeInformation probeInformation = getProbeInformation( hashForProbe, name, operationName, argumentTypes, invocant, encoding );
				externalTracer = getExternalTracer(probeInformation, invocant);
				// The descriptor is parsed once and cached by getClassFileMethodDescriptor.
				externalTracer.allocateSpaceForParameters( getClassFileMethodDescriptor( argumentTypes ) );
				if(trace != null)
				{
					externalTracer.setSustainabilityTrace(trace);
				}
				if(fIntelligentInstrumentationService != null)
				{
	 			     externalTracer.setIntelligentInstrumentationService(fIntelligentInstrumentationService, hashForProbe);
				}
				result = externalTracer;
			}
		} else
		{
			if( !Thread.currentThread().getClass().equals( AgentFactoryThread.class ))
			{
				ProbeInformation probeInformation = getProbeInformation( hashForProbe, name, operationName, argumentTypes, invocant, encoding );
				externalTracer = getExternalTracer(probeInformation, invocant);
				externalTracer.allocateSpaceForParameters( getClassFileMethodDescriptor( argumentTypes ) );
				if(fIntelligentInstrumentationService != null)
				{
	 			     externalTracer.setIntelligentInstrumentationService(fIntelligentInstrumentationService, hashForProbe);
				}
				result = externalTracer;
			}
		}
		return result;
	}

	/**
	 * Delegate-clock variant of the parameterized loader; no sustainability trace is attached
	 * here.
	 */
	public IParameterizedMethodTracer loadParameterizedTracer( int hashForProbe, String name, String operationName, String argumentTypes, Object invocant,
			String tracerEncoding, IWallClockDelegate delegateClock )
	{
		IParameterizedMethodTracer result = sNoOpParameterizedTracer;
		if( !Thread.currentThread().getClass().equals( AgentFactoryThread.class ))
		{
			ProbeInformation probeInformation = getProbeInformation( hashForProbe, name, operationName, argumentTypes, invocant, tracerEncoding );
			IExternalTracer externalTracer = getExternalTracer(probeInformation, invocant, delegateClock);
			externalTracer.allocateSpaceForParameters( getClassFileMethodDescriptor( argumentTypes ) );
			if(fIntelligentInstrumentationService != null)
			{
 			     externalTracer.setIntelligentInstrumentationService(fIntelligentInstrumentationService, hashForProbe);
			}
			result = externalTracer;
		}
		return result;
	}
	/**
	 * Uses the actual class of the traced instance unless it is null or an IRemoteTracedObject;
	 * for example, a probe declared on class A but invoked on a subclass B yields B's full name.
	 */
	private String getRuntimeFullClassName( String probeInstantiatedClassName, Object instanceBeingTraced )
	{
		return instanceBeingTraced != null && !(instanceBeingTraced instanceof IRemoteTracedObject)? NameUtilities.getFullClassName( instanceBeingTraced ) : probeInstantiatedClassName;
	}

	private ProbeInformation getProbeInformation( int hashForProbe, String name, String operationName, String argumentTypes, Object instanceBeingTraced, String encoding )
	{
		String runtimeFullClassName = getRuntimeFullClassName( name, instanceBeingTraced );
		// Both the declared name and the runtime name go to the lookup, so one probe can hold
		// entries for different runtime classes.
		return fProbeLookup.getProbeInformation( hashForProbe, name, operationName, argumentTypes, runtimeFullClassName, instanceBeingTraced, encoding );
	}

	private ProbeInformation createProbeInformation( String name, String operationName, String argumentTypes, String runtimeFullClassName, Object instanceBeingTraced, String encoding )
	{
		// The source file line is set on this identification later, while the encoding is parsed.
		ProbeIdentification probeIdentifier = new ProbeIdentification( name, operationName, argumentTypes, runtimeFullClassName );
		ITracerFactory[] tracers = createTracerFactories( encoding, probeIdentifier, instanceBeingTraced );
		return new ProbeInformation( fAgent, probeIdentifier, tracers );
	}

	/**
	 * Encoding is comma-separated: unless it starts with a comma, the first token is an attribute
	 * listing whose "source" value becomes the source line, and the remaining tokens are
	 * name/parameters pairs. For "src,F1,p1,F2,p2" there are 5 tokens, 4 remain after the first,
	 * and 2 factories are created.
	 */
	private ITracerFactory[] createTracerFactories( String encoding, ProbeIdentification probeIdentifier, Object instanceBeingTraced )
	{
		ITracerFactory[] result;
		try
		{
			// StringTokenizer skips empty tokens, so a leading comma yields no empty first token
			// and the pairs start at once.
			StringTokenizer t = new StringTokenizer( encoding, "," );
			int count = t.countTokens();
			if (!encoding.startsWith(","))
			{
				String fileAndLineNumber = t.nextToken();
				--count;
				AttributeListing fileAndLineAttribute = new AttributeListing( fileAndLineNumber );
				String sourceFileLine = fileAndLineAttribute.get( "source" );
				probeIdentifier.setSourceFileLine( sourceFileLine );
			}
			Assertion.wilyAssert( count >= 0 );

			// Integer division drops an unpaired trailing token; 5 remaining tokens give 2
			// factories.
			result = new ITracerFactory[ count/2 ];
            IMetricNameFormatListener[] fTracerFactoriesListeners = null;
            boolean hasListeners = false;
			for (int i = 0; i < result.length; i++)
			{
				String name = t.nextToken();
				String parameters = t.nextToken();
				result[i] = fTracerFactoryLoader.createTracerFactory(name, parameters, probeIdentifier, instanceBeingTraced);

                if(result[i] != null && result[i] instanceof IMetricNameFormatListener)
                {
                	hasListeners = true;
                	if(fTracerFactoriesListeners == null)
                		fTracerFactoriesListeners = new IMetricNameFormatListener[count/2];
                    fTracerFactoriesListeners[i] = (IMetricNameFormatListener) result[i];
                }
			}
			// Each factory that is a name-format listener is added to every other factory, never
			// to itself; with three factories and a listener at index 1, factories 0 and 2 receive
			// it.
			if(hasListeners)
            for(int i = 0; i < fTracerFactoriesListeners.length; i++)
            {
                if(fTracerFactoriesListeners[i] != null)
                    for(int j = 0; j < result.length; j++)
                        if(j != i)
                            result[j].ITracerFactory_addMetricNameFormatListener(fTracerFactoriesListeners[i]);
            }
		}
		catch( Exception e )
		{
			// Any exception, a null encoding for example, is logged and replaced by the empty
			// array.
			getModuleFeedback().verbose( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
			    "Agent_Tracer_Factory_Creation_Error_Message", encoding ) );
			getModuleFeedback().verbose( e );
	    	e.printStackTrace();
			result = kTracerFactoryEmptyArray;

		}
		return result;
	}

	/**
	 * Reads the volatile factory once per call, so one tracer comes entirely from either the no-op
	 * or the real factory.
	 */
	private IExternalTracer getExternalTracer( ProbeInformation probeInformation, Object tracedObject ) 
	{
		return this.externalTracerFactory.getExternalTracer( probeInformation, tracedObject);
	}

	private IExternalTracer getExternalTracer( ProbeInformation probeInformation, Object tracedObject, IWallClockDelegate delegateClock )
	{
		return this.externalTracerFactory.getExternalTracer( probeInformation, tracedObject, delegateClock );
	}

	/**
	 * Double-checked caching: an unsynchronized read first, then a re-check under the map's lock,
	 * so each descriptor is parsed at most once.
	 */
	private IMethodSignature getClassFileMethodDescriptor( String descriptor )
	{
		IMethodSignature result = (IMethodSignature) fMethodDescriptorCache.get( descriptor );
		if( result == null )
		{
			synchronized( fMethodDescriptorCache )
			{
				result = (IMethodSignature) fMethodDescriptorCache.get( descriptor );
				if( result == null )
				{
					try
					{
						result = NativeClassSchemaPolicy.getNativeClassSchemaPolicy().getMethodSignature( descriptor );
						fMethodDescriptorCache.put( descriptor, result );
					}
					catch( InvalidMethodDescriptorException imde )
					{
						// An invalid descriptor is never cached, and the result stays null unless
						// wilyFail throws.
						Assertion.wilyFail( "Tracing invalid descriptor: " + descriptor );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Adapter that lets ProbeLookup build entries with this administrator's loaders; the signature
	 * becomes argumentTypes and the blame encoding becomes the tracer encoding.
	 */
	private final class ProbeInformationCreator implements IProbeInformationCreator
	{
		public ProbeInformation IProbeInformationCreator_createProbeInformation( String className, String methodName, String signature, String invocantClassName, Object invocant, String blameEncoding )
		{
			return createProbeInformation( className, methodName, signature, invocantClassName, invocant, blameEncoding );
		}
	}

	/**
	 * Backs sNoOpMethodTracer, returning null for each call.
	 */
	private static final class NoOpInvocationHandler implements InvocationHandler
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			return null;
		}
	}

	/**
	 * Passing null turns sustainability traces off for later loads.
	 */
	public void setService(ISustainabilityService sustainabilityService)
	{
		fService = sustainabilityService;
	}
	
	/**
	 * Read on each load call; null stops attaching the helper to new tracers.
	 */
	public void setIntelligentInstrumentationService(IIntelligentInstrumentationTracerHelper service)
	{
		this.fIntelligentInstrumentationService = service;
	}
	
	public IIntelligentInstrumentationTracerHelper getIntelligentInstrumentationService()
	{
		return this.fIntelligentInstrumentationService;
	}

	/**
	 * After this call, newly loaded tracers come from ProbeInformation or InvocationData instead
	 * of the no-op tracer; tracers already handed out are unchanged.
	 */
	public void notifyOnPostConstructInitializationComplete() 
	{
		// The factory is swapped before the warm-up object is built.
		this.externalTracerFactory = new InvocationDataFacotory(); 
		// build one throwaway invocation to warm up the tracing classes
		new InvocationData( this.fAgent,
				new ProbeInformation( this.fAgent,
						new ProbeIdentification( "java.lang.Object", "toString", "()Ljava/lang/String;", "java.lang.Object" ),
						new ITracerFactory[0] ),
				new Object(), false, null );
	}

	/**
	 * Empties fProbeLookup, so probe information and tracer factories built earlier are no longer
	 * held there.
	 */
	public void clearProbeLookupTable() 
	{
		this.fProbeLookup.clear();
	}

	/**
	 * Both overloads ignore their arguments and return the same shared no-op tracer.
	 */
	private static class NoopExternalTracerFacotory implements IExternalTracerFactory
	{
		public IExternalTracer getExternalTracer(ProbeInformation probeInformation, Object tracedObject)
		{
			return TracerAdministrator.kNoOpExternalTracer;
		}
		public IExternalTracer getExternalTracer(ProbeInformation probeInformation, Object tracedObject, IWallClockDelegate delegateClock) 
		{
			return TracerAdministrator.kNoOpExternalTracer;
		}
	}
	
	/**
	 * Inner class, so it reads the agent and component tracer of the enclosing administrator.
	 */
	private class InvocationDataFacotory implements IExternalTracerFactory
	{
		public IExternalTracer getExternalTracer(ProbeInformation probeInformation, Object tracedObject)
		{
			// Delegates tracer creation to the probe information and passes the component tracer's
			// old-mode flag.
			return probeInformation.getExternalTracer( getAgent(), tracedObject, TracerAdministrator.this.fComponentTracer.isAgentOldMode() );
		}
		
		public IExternalTracer getExternalTracer(ProbeInformation probeInformation, Object tracedObject, IWallClockDelegate delegateClock)
		{
            // Builds a new InvocationData on every call, with the caller's clock and the frontend
            // tracer flag cleared.
            InvocationData result = new InvocationData(TracerAdministrator.this.getAgent(), probeInformation, tracedObject, false, delegateClock );
            result.setContainsFrontendTracer( false );
            // Old mode is read from the agent's component tracer at call time, and the sandwich
            // flag comes from the probe.
            result.initializeForTransactionElements( getAgent().IAgent_getComponentTracer().isAgentOldMode(), probeInformation.hasSandwich() );
            return result;
		}
	}
	
	/**
	 * Lets the tracer source switch from no-op to real without changing the load methods.
	 */
	private interface IExternalTracerFactory
	{
		public IExternalTracer getExternalTracer(ProbeInformation probeInformation, Object tracedObject);
		public IExternalTracer getExternalTracer(ProbeInformation probeInformation, Object tracedObject, IWallClockDelegate delegateClock); 
	}
}
