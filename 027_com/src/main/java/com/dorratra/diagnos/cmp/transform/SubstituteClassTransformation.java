/*
 * Substitutes a replacement class for a source class in every class that refers to the source
 * class, except the source class itself. For each accepted class, the class mutator makes a
 * superclass-substitution mutation. The method mutator makes a class-substitution mutation for
 * each method with bytecode. Both mutators are given this object, so they can read the source and
 * replacement names. Instances compare equal on source, replacement and tracer group, and the
 * transformation reports that it does not alter class structure.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteClassTransformationBuilder;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class SubstituteClassTransformation extends AClassAndEveryMethodTransformation implements ITracerGroupTransformation
{
	private final TracerGroup fTracerGroup;
	private final IClassName fSourceClass;
	private final IClassName fReplacementClass;

	/**
	 * Leaves out the tracer group and passes null for it. equals and hashCode must therefore cope
	 * with a null group.
	 */
	public SubstituteClassTransformation(ICompilerLog log, IClassName sourceClass, IClassName replacementClass)
	{
		this(log, null, sourceClass, replacementClass);
	}

	public SubstituteClassTransformation(ICompilerLog log, TracerGroup tracerGroup, IClassName sourceClass, IClassName replacementClass)
	{
		super(log);
		fTracerGroup = tracerGroup;
		fSourceClass = sourceClass;
		fReplacementClass = replacementClass;
	}

	@Override
	public TracerGroup getTracerGroup()
	{
		return fTracerGroup;
	}

	public IClassName getSourceClass()
	{
		return fSourceClass;
	}

	public IClassName getReplacementClass()
	{
		return fReplacementClass;
	}

	/**
	 * Two nulls count as equal. Otherwise the result comes from equals on the first argument, so a
	 * null argument is never dereferenced here.
	 */
	private static boolean nullEquals(Object obj1, Object obj2)
	{
		return (obj1 == null) ? (obj2 == null) : obj1.equals(obj2);
	}

	/**
	 * Source and replacement are compared with plain equals, which relies on the source of this
	 * instance being non-null. The tracer group may be null on either side. Example: two instances
	 * with the same two classes are unequal if one has a null group and the other has a group.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof SubstituteClassTransformation)
		{
			SubstituteClassTransformation sct = (SubstituteClassTransformation) obj;

			if (getSourceClass().equals(sct.getSourceClass()))
				if (getReplacementClass().equals(sct.getReplacementClass()))
					if (nullEquals(getTracerGroup(), sct.getTracerGroup()))
						return true;

			return false;
		}

		return false;
	}

	/**
	 * Starts at 17 and folds in the same three fields that equals compares, in a fixed order.
	 * Equal instances therefore get equal hash codes.
	 */
	@Override
	public int hashCode()
	{
		int result = 17;

		result = HashCodeUtils.accumulateHashCode(result, getSourceClass());
		result = HashCodeUtils.accumulateHashCode(result, getReplacementClass());
		result = HashCodeUtils.accumulateHashCode(result, getTracerGroup());

		return result;
	}

	@Override
	public boolean isClassStructureAltering()
	{
		return false;
	}

	/**
	 * Builds text for logs from the source class, the replacement class and the tracer group.
	 * StringBuilder prints an absent group as null.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("source Class = ") //$NON-NLS-1$
			.append(getSourceClass())
			.append(" replacement Class = ") //$NON-NLS-1$
			.append(getReplacementClass())
			.append(" tracer group = ") //$NON-NLS-1$
			.append(getTracerGroup());
		return sb.toString();
	}

	/**
	 * Compares the class's own name with the source name using equals.
	 */
	private static boolean mutatedClassIsSourceClass(IModeledClass mutatedClass, IClassName sourceClass)
	{
		IClassName mutatedClassName = mutatedClass.getClassName();

		if (mutatedClassName.equals(sourceClass))
			return true;

		return false;
	}
	
	/**
	 * Three filters run in order. First comes the tracer-group skip check. Next, a class that
	 * never references the source class has nothing to substitute. Last, the source class itself
	 * is left alone so it is not rewritten against itself.
	 */
	@Override
	protected boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup())){
			return false;
		} else if (!targetClass.referencesClass(getSourceClass())){
			return false;
		} else {
			if (!mutatedClassIsSourceClass(targetClass, getSourceClass()))
				return true;
			else
				return false;
		}
	}

	@Override
	protected boolean doShouldMutateClass(DGCompilerSettings settings, IModeledClass targetClass)
	{
		return true; // handled by processing filter
	}

	@Override
	protected IMutation doGenerateClassMutation(DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass)
	{
		return mutator.newSubstituteSuperclassClassMutation(settings, targetClass, this);
	}

	/**
	 * Only methods with bytecode can contain references to rewrite.
	 */
	@Override
	protected boolean doShouldMutateMethod(DGCompilerSettings settings, IModeledMethod targetMethod)
	{
		return targetMethod.hasBytecode();
	}

	@Override
	protected IMutation doGenerateMethodMutation(DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod)
	{
		return mutator.newSubstituteClassMethodMutation(settings, targetMethod, this);
	}

	/**
	 * The tracer group goes through the settings builder, while the two class names are passed as
	 * they are.
	 */
	@Override
	public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
	{
		return new SubstituteClassTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()), getSourceClass(), getReplacementClass());
	}
}
