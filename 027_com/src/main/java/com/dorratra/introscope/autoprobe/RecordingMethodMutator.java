/*
 * Implements the method mutator callbacks without changing any method. Every factory method hands
 * back one shared mutation whose mutate does nothing, and the preflight, already-instrumented
 * check and mark steps are empty. The code's only effect is to record, in a single field, a tracer
 * encoding built from the tracer passed to any of the four aggregate tracer factories. A caller
 * drives a method through these callbacks and then reads getTracerEncoding to see the encoding
 * from the last aggregate tracer request. The custom tracer factories and all transformation
 * factories leave that field as it was.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.diagnos.cmp.transform.InsertOnSocketIOTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteParamByNamedProxyTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

class RecordingMethodMutator implements IMethodMutator
{
	/**
	 * Holds the encoding from the most recent aggregate tracer request. It is null until one of
	 * those four factories runs, and each later call overwrites it rather than adding to it.
	 */
	private TracerEncoding fTracerEncoding;
	
	/**
	 * Returns whatever the last aggregate tracer factory stored. Read it after the callbacks for
	 * the method of interest and before the same instance handles another method.
	 */
	public TracerEncoding getTracerEncoding()
	{
		return fTracerEncoding;
	}
	
	/**
	 * Makes no checks, so it never throws despite its declared exceptions.
	 */
	@Override
	public void preflight(DGCompilerSettings settings, IModeledMethod targetMethod) throws DGClassModificationException,
			IOException 
	{
		
	}

	/**
	 * Never throws, so every method passes this check.
	 */
	@Override
	public void throwIfAlreadyInstrumented(IModeledMethod targetMethod) throws DGAlreadyInstrumentedException 
	{
		
	}

	/**
	 * Empty, so nothing is recorded for the target method.
	 */
	@Override
	public void markInstrumented(DGCompilerSettings settings, IModeledMethod targetMethod)
			throws DGClassModificationException, IOException 
	{
		
	}

	/**
	 * A single stateless no-op instance shared by every factory below. Running it never alters the
	 * target method, so handing the same object to many callers creates no interplay between them.
	 */
	private static final IMutation kEmptyMutation = new IMutation()
	{
		@Override
		public void mutate() throws DGClassModificationException, IOException 
		{
			
		}		
	};
	
	@Override
	public IMutation newAgentInitializationMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			AgentInitializationTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newAggregateAllParameterConstructorMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateAllParameterMethodTracer tracer, IClassName tracerLoadingClass) 
	{
		// Uses the two-argument form with true, which is the only difference from the plain
		// aggregate factories. The constructor and method variants record the same thing.
		fTracerEncoding = new TracerEncoding(tracer.getTracerParameter(), true);
		return kEmptyMutation;
	}

	@Override
	public IMutation newAggregateAllParameterMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateAllParameterMethodTracer tracer, IClassName tracerLoadingClass) 
	{
		fTracerEncoding = new TracerEncoding(tracer.getTracerParameter(), true);
		return kEmptyMutation;
	}

	@Override
	public IMutation newAggregateConstructorMethodTracerMutation(IModeledMethod targetMethod,
			DGAggregateMethodTracer tracer, IClassName tracerLoadingClass) 
	{
		// One-argument form, used by both plain aggregate factories. The target method and loading
		// class are ignored; only the tracer parameter is used.
		fTracerEncoding = new TracerEncoding(tracer.getTracerParameter());
		return kEmptyMutation;
	}

	@Override
	public IMutation newAggregateMethodTracerMutation(IModeledMethod targetMethod, DGAggregateMethodTracer tracer,
			IClassName tracerLoadingClass) 
	{
		fTracerEncoding = new TracerEncoding(tracer.getTracerParameter());
		return kEmptyMutation;
	}

	/**
	 * Like every transformation factory from here on, this ignores its arguments and returns the
	 * shared no-op.
	 */
	@Override
	public IMutation newCatchExceptionMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			CatchExceptionTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newNoticeConstructorCompletionMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, NoticeConstructorCompletionTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newSocketIOMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			InsertOnSocketIOTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newSubscribeToOneMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			String subscriberPluginName) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newNoticeFieldAssignmentMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			NoticeFieldAssignmentTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newNoticeObjectCreationMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			NoticeObjectCreationTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newSubstituteClassMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			SubstituteClassTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newSubstituteObjRefResultMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			SubstituteObjRefResultTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newSubstituteResultByNamedProxyMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, SubstituteResultByNamedProxyTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newSubstituteParamByNamedProxyMethodMutation(DGCompilerSettings settings,
			IModeledMethod targetMethod, SubstituteParamByNamedProxyTransformation transform) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newThrowExceptionMethodMutation(DGCompilerSettings settings, IModeledMethod targetMethod,
			ThrowExceptionTransformation transform) 
	{
		return kEmptyMutation;
	}

	/**
	 * Custom tracers take the same tracer type as the aggregate factories but record no encoding,
	 * so getTracerEncoding keeps its previous value.
	 */
	@Override
	public IMutation newCustomConstructorMethodTracerMutation(IModeledMethod method, DGAggregateMethodTracer dgTracer,
			IClassName tracerLoadingClass) 
	{
		return kEmptyMutation;
	}

	@Override
	public IMutation newCustomMethodTracerMutation(IModeledMethod method, DGAggregateMethodTracer dgTracer,
			IClassName tracerLoadingClass) 
	{
		return kEmptyMutation;
	}

}
