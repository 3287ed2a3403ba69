/*
 * Builds method tracers whose placement is described by a label, a temporary or permanent flag and
 * an optional declaring class. These extras are written into the tracer parameters during
 * postValidate. One constructor starts from directive values and lets the tracer class be resolved
 * later by tracer name. The other rebuilds a builder from an existing MethodTracer, copying its
 * class, ordering and parameters and marking it permanent. Either way, validation and tracer
 * creation are inherited from MethodTracerBuilder.
 */
package com.dorratra.diagnos.cmp.tracer.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IDynamicClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.properties.AttributeListing;

public class DynamicMethodTracerBuilder extends MethodTracerBuilder {
	//	---------------------------------------------------------------------------------------
	//	Instance Fields
	//	---------------------------------------------------------------------------------------
	private final String fLabel;
	private final boolean fTemporary;
	private final boolean fPermanent;
	private final IClassName fDeclaringClassName;
	
	//	---------------------------------------------------------------------------------------
	//	Constructor
	//	---------------------------------------------------------------------------------------
	public DynamicMethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher, TracerName tracerName, String name,		
			TracerGroupBuilder flag, String labelName, boolean isTemporary, boolean isPermanent, IClassName declaringName) {
		// The name becomes the "name" parameter and no threshold is passed, so the tracer class
		// stays null. It must then come from the tracer class mapping, which has to be set before
		// validation.
		super(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, name, null, flag, false);
		fLabel = labelName;
		fTemporary = isTemporary;
		fPermanent = isPermanent;
		fDeclaringClassName = declaringName;
	}
	
	public DynamicMethodTracerBuilder(CompilerSettingsBuilder builder, MethodTracer tracer) {
		super(null, 0, tracer.getClassMatcher(), tracer.getMethodMatcher(), tracer.getTracerName(), tracer.getTracerClass(),
				tracer.getTracerOrdering(), new AttributeListing(tracer.getTracerParameters()), builder.getTracerGroupBuilder(tracer.getTracerGroup()), tracer.needsParameterAccess());
		// A rebuilt builder has no label, is not temporary and counts as permanent, so
		// postValidate writes "dynamic" as "false".
		fLabel = null;
		fTemporary = false;
		fPermanent = true;
		fDeclaringClassName = ((IDynamicClassMatcher)tracer.getClassMatcher()).getClassName();
	}
	
	//	---------------------------------------------------------------------------------------
	//	Overrides
	//	---------------------------------------------------------------------------------------
	@Override
	public void postValidate() {
		// Only declaringClass is optional. Every other key below is added on each call, and a
		// repeated call writes the same keys again.
		if (fDeclaringClassName != null) {
			addParameter("declaringClass", fDeclaringClassName.getReflectionFriendlyQualifiedNameString());
		}
		// "dynamic" is the inverse of permanent: fPermanent true writes "false", false writes
		// "true".
		addParameter("dynamic", fPermanent ? "false" : "true");
		addParameter("label", fLabel);
		// This reads the group builder without a null check, so this builder needs a non-null flag
		// to generate a tracer.
		addParameter("groupName", getFlag().getName().getName());
		addParameter("tracerName", getTracerName().getName());
		addParameter("temporary", fTemporary ? "true" : "false");
	}
}
