/*
 * Holds a tracer group builder, a method name and a subscriber plugin name, and turns them into a
 * SubscribeToOneMethodTransformation once the tracer groups exist. generateTransformation looks up
 * the tracer group through the builder and passes it, with the method name and plugin name, to the
 * transformation, which builds its method matcher from that name.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubscribeToOneMethodTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Map;

/**
 * A SubscribeToOneMethodTransformationBuilder is used by instrumentation clients and
 * compilers to build a SubscribeToOneMethodTransformation.<br/>
 * 
 */
public class SubscribeToOneMethodTransformationBuilder implements ITransformationBuilder
{
	// === Fields =======================
	private final TracerGroupBuilder fTracerGroupBuilder;
	/**
	 * The name and signature that the transformation's matcher compares against each method of a
	 * matched class.
	 */
	private final IMethodName fMethodName;
	private final String fSubscriberPluginName;
	
	// === Constructor =======================
	public SubscribeToOneMethodTransformationBuilder(final TracerGroupBuilder tracerGroupBuilder, IMethodName MethodName, String subscriberPluginName)
	{
		this.fTracerGroupBuilder = tracerGroupBuilder;
		this.fMethodName = MethodName;
		this.fSubscriberPluginName = subscriberPluginName;
	}

	// === Custom Methods ===============================
	public TracerGroupBuilder getTracerGroupBuilder() { return this.fTracerGroupBuilder; }
	public IMethodName getMethodName() { return this.fMethodName; }
	public String getSubscriberPluginName() { return this.fSubscriberPluginName; }
			
	// === ITransformationBuilder Requirements ===============================
	/**
	 * Builds a SubscribeToOneMethodTransformation
	 * @return an appropriate transformation
	 */
	@Override
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// The tracer group builder must be non-null here, because lookupTracerGroup is called on
		// it without a check.
		return new SubscribeToOneMethodTransformation(log, this.getTracerGroupBuilder().lookupTracerGroup(tracerGroups), this.getMethodName(), this.getSubscriberPluginName() );
	}
	
}
