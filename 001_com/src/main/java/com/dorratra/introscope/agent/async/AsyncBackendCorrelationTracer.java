/*
 * Correlates async backend calls by handing a chosen context object to an
 * InjectedFieldCorrelationHelper, either when a probed method starts or when it finishes. The
 * "contextObject" attribute picks the object: the invoked object, the return value, or a parameter
 * by index. Start handles parameters and the invoked object of ordinary methods. Finish handles
 * the return value and a constructor's own object, since neither exists before the method returns.
 * The transaction hooks are empty, and the tracer never reports a shutoff.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AsyncBackendCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
	/** The key to get the data from the parameter-list.*/
	private static final String kContextObjextIndexKey="contextObject";
	
	
	/**
	 * Sentinel values for the attribute. Any other integer is used directly as a parameter index,
	 * with no range check here.
	 */
	private static final int USE_THIS_AS_CONTEXT=-1;
	private static final int USE_RETVAL_AS_CONTEXT=9999;
	
	private final InjectedFieldCorrelationHelper correlationHelper;
	
	protected final IModuleFeedbackChannel feedback;
	protected static Module module = new Module( "AsyncBackendCorrelationTracer");
	
	/** Taken from the attribute kContextObjextIndexKey:
	 *   USE_THIS_AS_CONTEXT for the invoked object, USE_RETVAL_AS_CONTEXT for the
	 *   return value, any other value i for parameter i.
	 */
	private final int contextObjectIndex;
	/**
	 * Constructors are recognised by the method name "<init>".
	 */
	private final boolean isConstructor;


	public AsyncBackendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		this.correlationHelper=new InjectedFieldCorrelationHelper(agent, parameters,probe,null);
		this.feedback=agent.IAgent_getModuleFeedback();
		
		// USE_THIS_AS_CONTEXT is passed as the default for this attribute.
		contextObjectIndex = calculateIntegerParameter(kContextObjextIndexKey, USE_THIS_AS_CONTEXT);
		isConstructor=probe.getProbeMethodName().equals("<init>");
	}
	/**
	 * Returns null for return-value mode and for a constructor's own object, leaving both to
	 * ITracer_finishTrace. A parameter index yields whatever object the invocation holds at that
	 * position.
	 */
	private Object findContextObject(InvocationData data)
	{
		if (this.contextObjectIndex==USE_THIS_AS_CONTEXT)
		{
			//Constructors can't use 'this' as they don't have it until after return.
			if (isConstructor)
				return null;
			return data.getInvocationObject();
		}
		else if (this.contextObjectIndex==USE_RETVAL_AS_CONTEXT)
			return null;
		else
		{	
			return data.getInvocationParameterAsObject(this.contextObjectIndex);
		}
	}

	
	public void ITracer_startTrace(int stackIndex, InvocationData data)
	{
		Object contextObject=findContextObject(data);
		
		// The context object's runtime class is logged when one exists, since it can be more
		// specific than the probed class.
		if (feedback.isDebugEnabled(module))
		{
			String className;
			if (contextObject!=null)
			{
				className=contextObject.getClass().getName();
			}
			else
			{
				//Use the probe info method if no context-object is available.
				className=data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName();
			}
			feedback.debug(module, "In thread "+Thread.currentThread().getName()+ " start trace called for method " +className+"." +
					data.getProbeInformation().getProbeIdentification().getProbeMethodName() +"() ");
		}
		// A null context ends start handling here; for return-value and constructor cases, the
		// object is supplied later at finish.
		if (contextObject==null)
			return;
		correlationHelper.updateContextForBackend(data, contextObject);
	}
	
	/**
	 * Resolves only the two cases that start could not. Parameter and ordinary invoked-object
	 * modes leave contextObject null here, so each call updates the backend context once, not
	 * twice.
	 */
	public void ITracer_finishTrace(int stackIndex, InvocationData data)
	{
		Object contextObject=null;
		if (contextObjectIndex==USE_RETVAL_AS_CONTEXT)
		{
			contextObject=data.getInvocationReturnValueAsObject();
		}
		else if (isConstructor && (contextObjectIndex==USE_THIS_AS_CONTEXT))
		{
			//Use the 'this' that will now be initialized, rather than the 0'th param's uninitialized this pointer. 
			contextObject=data.getInvocationObject();
		}
		if (contextObject!=null)
		{
			correlationHelper.updateContextForBackend(data, contextObject);
		}
	}
		
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	
	
	/**
	 * The transaction element hooks are left empty, so this tracer records no metrics through
	 * them.
	 */
	protected void doOnAbortedTransactionEndTrace(int stackIndex, IStackElement data)
	{
	}

	public void doOnStartTrace(int stackIndex, IStackElement data, ITransactionElement element)
	{
	}

	
	
	public void doOnEndTrace(int stackIndex, IStackElement data, ITransactionElement element)
	{
	}

}
