/*
 * Adds a tracer for remote methods to the compiler settings being built, scoped to the classes
 * covered by a named flag's tracer group. applyToSettings looks up the group builder by flag name
 * and reuses its class matcher with a RemoteMethodMatcher. It then passes that group builder
 * itself into the new tracer and records this directive's source on the group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

final public class TraceRemoteMethodsIfFlaggedDirective extends ADirective
	{
	private final FlagName fFlagName;
	private final TracerName fTracerName;
	private final String fNameParameter;

	public TraceRemoteMethodsIfFlaggedDirective(String source, int lineNumber, FlagName name, TracerName tracerName, String nameParameter)
		{
		super(source, lineNumber);
		fFlagName = name;
		fTracerName = tracerName;
		fNameParameter = nameParameter;
		}
	
	private FlagName getFlagName()
		{
		return fFlagName;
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
		TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
		// The class matcher is read from the group before setSource runs, and the same group
		// builder object goes into the tracer as its last argument.
		builder.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), flag.getClassMatcher(), new RemoteMethodMatcher(), getTracerName(), getNameParameter(), flag));
		flag.setSource(getSource());
		}
	}
