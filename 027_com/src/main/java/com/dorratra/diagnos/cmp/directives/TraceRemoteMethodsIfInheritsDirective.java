/*
 * Adds a tracer for remote methods to the compiler settings being built, scoped by inheritance
 * from one configured class name rather than by a flag. A DGInheritedClassMatcher over that name
 * picks the classes, and a RemoteMethodMatcher picks the methods.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

final public class TraceRemoteMethodsIfInheritsDirective extends ADirective
	{
	private final IClassName fClassName;
	private final TracerName fTracerName;
	private final String fNameParameter;

	public TraceRemoteMethodsIfInheritsDirective(String source, int lineNumber, IClassName className, TracerName tracerName, String nameParameter)
		{
		super(source, lineNumber);
		fClassName = className;
		fTracerName = tracerName;
		fNameParameter = nameParameter;
		}
	
	private IClassName getClassName()
		{
		return fClassName;
		}
	
	private TracerName getTracerName()
		{
		return fTracerName;
		}

	private String getNameParameter()
		{
		return fNameParameter;
		}

	@Override
	protected void applyToSettings(CompilerSettingsBuilder builder)
		{
		// Unlike the flag-based directive, this call passes no tracer group builder, and nothing
		// here touches a group.
		builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGInheritedClassMatcher(getClassName()), new RemoteMethodMatcher(), getTracerName(), getNameParameter()));
		}
	}
