/*
 * Declares method-level operations: an already-instrumented check, a mark step, a preflight step,
 * and one factory per transformation kind, each returning an IMutation for one modeled method.
 * Factories for notice, substitute, throw, catch, agent initialization, socket IO and subscribe
 * take the compiler settings, while the tracer factories take a tracer and a tracing feed class
 * name instead. Only throwIfAlreadyInstrumented, markInstrumented and preflight declare checked
 * exceptions.
 */
package com.dorratra.diagnos.cmp.mutate;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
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
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public interface IMethodMutator {

	/**
	 * Unlike the factories, this returns nothing and signals its outcome by throwing
	 * DGAlreadyInstrumentedException.
	 */
	public void throwIfAlreadyInstrumented(IModeledMethod modeledMethod)
			throws DGAlreadyInstrumentedException;

	/**
	 * Takes the compiler settings and, like preflight, may fail with DGClassModificationException
	 * or IOException, which none of the factories below declare.
	 */
	public void markInstrumented(DGCompilerSettings compilerSettings, IModeledMethod modeledMethod)
			throws DGClassModificationException, IOException;

	public void preflight(DGCompilerSettings compilerSettings, IModeledMethod modeledMethod)
			throws DGClassModificationException, IOException;

	/**
	 * Each of these factories pairs the settings and the method with a transformation object
	 * describing the change; the returned IMutation has mutate() as its only operation.
	 */
	public IMutation newNoticeConstructorCompletionMethodMutation(
			DGCompilerSettings compilerSettings, IModeledMethod modeledMethod,
			NoticeConstructorCompletionTransformation noticeTransformation);

	public IMutation newNoticeFieldAssignmentMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod, NoticeFieldAssignmentTransformation noticeTransformation);

	public IMutation newNoticeObjectCreationMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod, NoticeObjectCreationTransformation noticeTransformation);

	public IMutation newSubstituteClassMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod, SubstituteClassTransformation substituteTransformation);

	public IMutation newSubstituteObjRefResultMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod,
			SubstituteObjRefResultTransformation substituteTransformation);

	public IMutation newSubstituteResultByNamedProxyMethodMutation(
			DGCompilerSettings compilerSettings, IModeledMethod modeledMethod,
			SubstituteResultByNamedProxyTransformation transformation);

	public IMutation newSubstituteParamByNamedProxyMethodMutation(
			DGCompilerSettings compilerSettings, IModeledMethod modeledMethod,
			SubstituteParamByNamedProxyTransformation transformation);

	public IMutation newThrowExceptionMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod, ThrowExceptionTransformation throwTransformation);

	public IMutation newCatchExceptionMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod, CatchExceptionTransformation transformation);

	public IMutation newAgentInitializationMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod,
			AgentInitializationTransformation agentInitializationMethod);

	/**
	 * Socket IO follows the same shape, taking the settings and an InsertOnSocketIOTransformation.
	 */
	public IMutation newSocketIOMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod, InsertOnSocketIOTransformation transformation);

	/**
	 * Hands the method to the subscriber plugin of the given name.
	 */
	public IMutation newSubscribeToOneMethodMutation(DGCompilerSettings compilerSettings,
			IModeledMethod modeledMethod, String subscriberPluginName);

	/**
	 * The tracer factories come in pairs, one for ordinary methods and a Constructor variant with
	 * the same arguments; none take compiler settings, and each names a tracing feed class.
	 */
	public IMutation newAggregateMethodTracerMutation(IModeledMethod modeledMethod,
			DGAggregateMethodTracer methodTracer, IClassName tracingFeedName);

	public IMutation newAggregateConstructorMethodTracerMutation(IModeledMethod modeledMethod,
			DGAggregateMethodTracer methodTracer, IClassName tracingFeedName);

	/**
	 * The all-parameter pair takes a DGAggregateAllParameterMethodTracer instead of the plain
	 * aggregate tracer.
	 */
	public IMutation newAggregateAllParameterMethodTracerMutation(IModeledMethod modeledMethod,
			DGAggregateAllParameterMethodTracer methodTracer, IClassName tracingFeedName);

	public IMutation newAggregateAllParameterConstructorMethodTracerMutation(
			IModeledMethod modeledMethod, DGAggregateAllParameterMethodTracer methodTracer,
			IClassName tracingFeedName);

	/**
	 * The custom pair reuses the plain DGAggregateMethodTracer type with the same three arguments.
	 */
	public IMutation newCustomConstructorMethodTracerMutation(IModeledMethod modeledMethod,
			DGAggregateMethodTracer methodTracer, IClassName tracingFeedName);

	public IMutation newCustomMethodTracerMutation(IModeledMethod modeledMethod,
			DGAggregateMethodTracer methodTracer, IClassName tracingFeedName);

}
