/*
 * Holds a tracer group builder and a subscriber plugin name, and turns them into a
 * SubscribeToClassTransformation once the tracer groups exist. generateTransformation looks up the
 * tracer group in the given map through the builder and passes it, with the plugin name, to the
 * transformation.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.SubscribeToClassTransformation;
import com.dorratra.util.classfile.IClassName;

import java.util.Map;

/**
 * A SubscribeToClassTransformationBuilder is used by instrumentation clients and
 * compilers to build a SubscribeToClassTransformation.<br/>
 * 
 */
public class SubscribeToClassTransformationBuilder implements ITransformationBuilder
{
	// === Fields =======================
	private final TracerGroupBuilder fTracerGroupBuilder;
	/**
	 * The transformation hands this name to each subscribe-to-class mutation it creates.
	 */
	private final String fSubscriberPluginName;
	
	// === Constructor =======================
	public SubscribeToClassTransformationBuilder(final TracerGroupBuilder tracerGroupBuilder, String subscriberPluginName)
	{
		this.fTracerGroupBuilder = tracerGroupBuilder;
		this.fSubscriberPluginName = subscriberPluginName;
	}

	// === Custom Methods ===============================
	public TracerGroupBuilder getTracerGroupBuilder() { return this.fTracerGroupBuilder; }
	public String getSubscriberPluginName() { return this.fSubscriberPluginName; }
			
	// === ITransformationBuilder Requirements ===============================
	/**
	 * Builds a SubscribeToClassTransformation
	 * @return an appropriate transformation
	 */
	@Override
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// Unlike the socket IO builder, this has no null check, so the tracer group builder must
		// be set before this is called.
		return new SubscribeToClassTransformation(log, this.getTracerGroupBuilder().lookupTracerGroup(tracerGroups), this.getSubscriberPluginName() );
	}
	
}
