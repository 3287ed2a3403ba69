/*
 * Holds what is needed to build an InsertOnSocketIOTransformation: a tracer group builder, the
 * method to match and the method to insert. generateTransformation resolves the tracer group
 * builder against the map of built tracer groups and passes the result, with both method names, to
 * the transformation's constructor. The tracer group builder may be null; toString, equals and
 * generateTransformation all allow for that, and the transformation then gets a null tracer group.
 */
package com.dorratra.diagnos.cmp.transform.builder;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.InsertOnSocketIOTransformation;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Map;

/**
 * A InsertOnSocketIOTransformationBuilder is used by instrumentation clients and
 * compilers to build an InsertOnSocketIOTransformation.<br/>
 * 
 */
public final class InsertOnSocketIOTransformationBuilder implements ITransformationBuilder
{
	// === Fields =======================
	private final TracerGroupBuilder fTracerGroupBuilder;
	/**
	 * The transformation turns this name into a NamedMethodMatcher that picks the target methods
	 * in matched classes.
	 */
	private final IMethodName fSourceMethod;
	private final FullyQualifiedMethodName fInsertionMethod;
	
	// === Constructor =======================
	public InsertOnSocketIOTransformationBuilder(IMethodName sourceMethod, FullyQualifiedMethodName substitutionMethod)
	{
		// Leaves the tracer group builder null, so the built transformation has no tracer group.
		this(null, sourceMethod, substitutionMethod);
	}
	
	public InsertOnSocketIOTransformationBuilder(final TracerGroupBuilder tracerGroupBuilder, IMethodName sourceMethod, FullyQualifiedMethodName insertionMethod)
	{
		this.fTracerGroupBuilder = tracerGroupBuilder;
		this.fSourceMethod = sourceMethod;
		this.fInsertionMethod = insertionMethod;
	}

	// === Custom Methods ===============================
	public TracerGroupBuilder getTracerGroupBuilder() { return this.fTracerGroupBuilder; }
	public IMethodName getSourceMethod() { return this.fSourceMethod; }
	public FullyQualifiedMethodName getInsertionMethod() { return this.fInsertionMethod; }
			
	// === ITransformationBuilder Requirements ===============================
	/**
	 * Builds an InsertOnSocketIOTransformation
	 * @return an appropriate transformation
	 */
	@Override
	public ITransformation generateTransformation(ICompilerLog log, IClassName instrumentationClass, Map tracerGroups)
	{
		// Looks up only when a builder is present; a null builder gives a null tracer group
		// instead of calling lookupTracerGroup on null.
		TracerGroup tracerGroup = (this.getTracerGroupBuilder() == null) ? null : this.getTracerGroupBuilder().lookupTracerGroup(tracerGroups);
		return new InsertOnSocketIOTransformation(log, tracerGroup, this.getSourceMethod(), this.getInsertionMethod());
	}
	
	// === Object Overrides ================================
	@Override
	public String toString() { return (this.fTracerGroupBuilder == null ? null : this.fTracerGroupBuilder.getName()) + "@" + this.fSourceMethod.getNameAndSignatureString() + "@" + this.fInsertionMethod.getFullyQualifiedNameString(); }
	
	@Override
	public boolean equals(Object o)
	{
		if( o instanceof InsertOnSocketIOTransformationBuilder )
		{
			InsertOnSocketIOTransformationBuilder that = (InsertOnSocketIOTransformationBuilder)o;
			// Equal when the source method, insertion method and tracer group builder all match;
			// two null tracer group builders count as equal.
			return this.fSourceMethod.equals(that.getSourceMethod()) && 
			this.fInsertionMethod.equals(that.getInsertionMethod()) &&
			(this.fTracerGroupBuilder == null ? that.getTracerGroupBuilder() == null : this.fTracerGroupBuilder.equals(that.getTracerGroupBuilder()));
		}
		
		// Any other type, and null, is never equal.
		return false;
	}
}
