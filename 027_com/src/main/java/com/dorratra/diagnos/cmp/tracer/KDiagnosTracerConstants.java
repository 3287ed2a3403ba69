/*
 * Holds method names, JVM method descriptors and slash-separated internal class names of the
 * entry-point and tracer interface methods, in the form class files use to refer to methods.
 */
package com.dorratra.diagnos.cmp.tracer;

public abstract class KDiagnosTracerConstants {

	//methods on entry point class
	public static final String kTracerLoaderName = "ProbeBuilderEntryPoint_loadTracer";
	/**
	 * Descriptor for a method taking String, Object, String, String, String and returning
	 * IMethodTracer.
	 */
	public static final String kTracerLoaderDescriptor = "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
	public static final String kTracerInterfaceName = "com/dorratra/introscope/agent/trace/IMethodTracer";
	public static final String kTracerStartName = "IMethodTracer_startTrace";
	public static final String kTracerStartDescriptor = "()V";
	public static final String kTracerFinishName = "IMethodTracer_finishTrace";
	public static final String kTracerFinishDescriptor = "()V";
	public static final String kTracerSetInvocationObjectName = "IMethodTracer_setInvocationObject";
	public static final String kTracerSetInvocationObjectDescriptor = "(Ljava/lang/Object;)V";
	
	//parameterized tracer methods on entry point class
	public static final String kAllParameterTracerLoaderName = "ProbeBuilderEntryPoint_loadParameterizedTracer";
	public static final String kAllParameterTracerInterfaceName = "com/dorratra/introscope/agent/trace/IParameterizedMethodTracer";
	/**
	 * Same as the plain loader descriptor but with a sixth String parameter, returning
	 * IParameterizedMethodTracer.
	 */
	public static final String kAllParameterTracerLoaderDescriptor = "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;";
	public static final String kTracerSetParameterName = "IParameterizedMethodTracer_setParameter";
	/**
	 * Joining prefix, one field descriptor and suffix forms a method descriptor taking an int and
	 * that type and returning void, e.g. (I + J + )V gives (IJ)V for an int and a long.
	 */
	public static final String kTracerSetParameterDescriptorPrefix = "(I";
	public static final String kTracerSetParameterDescriptorSuffix = ")V";
	public static final String kTracerSetReturnValueName = "IParameterizedMethodTracer_setReturnValue";
	/**
	 * Joining prefix, one field descriptor and suffix gives a one-argument void descriptor, e.g.
	 * (Ljava/lang/Object;)V.
	 */
	public static final String kTracerSetReturnValueDescriptorPrefix = "(";
	public static final String kTracerSetReturnValueDescriptorSuffix = ")V";
	public static final String kTracerSetThrownExceptionName = "IParameterizedMethodTracer_setThrownException";
	public static final String kTracerSetThrownExceptionDescriptor = "(Ljava/lang/Object;)V";  	
	
	/**
	 * Shares the plain loader's descriptor but names a different entry-point method.
	 */
	public static final String kNameOnlyTracerLoaderName = "ProbeBuilderEntryPoint_loadNameTracer";
	public static final String kNameOnlyTracerLoaderDescriptor = "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
	
	public static final String kNameAttribute = "name";
	public static final String kThresholdAttribute = "threshold";
		
	//aggregate tracer loaders
	public static final String kAggregateTracerLoaderName = "ProbeBuilderEntryPoint_loadTracer";
	/**
	 * Uses the same name as kTracerLoaderName with a different descriptor (int, three Strings,
	 * Object, String); the JVM identifies methods by name plus descriptor, so the two are separate
	 * overloads. The all-parameter loader pair below works the same way.
	 */
	public static final String kAggregateTracerLoaderDescriptor = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IMethodTracer;";
	
	public static final String kAggregateAllParameterTracerLoaderName = "ProbeBuilderEntryPoint_loadParameterizedTracer";
	public static final String kAggregateAllParameterTracerLoaderDescriptor ="(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;";
	
	public static final String kInitializationMethodName ="ProbeBuilderEntryPoint_initializeAgentShim";
	public static final String kInitializationMethodDescriptor = "(Ljava/lang/String;)V";
	public static final String kProxyConstructorMethodName = "createProxyObject";
	
	public static final String kTracerShouldStub = "IMethodTracer_shouldStub";
	/**
	 * Descriptor of a method with no arguments returning boolean.
	 */
	public static final String kTracerShouldStubDescriptor = "()Z";
}
