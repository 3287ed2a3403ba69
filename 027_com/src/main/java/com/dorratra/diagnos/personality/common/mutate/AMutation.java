/*
 * Base class that keeps the compiler settings, class mutator and target class given at
 * construction and hands them to subclasses through protected getters. It implements no IMutation
 * behaviour itself, so subclasses supply the mutation logic.
 */
package com.dorratra.diagnos.personality.common.mutate;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Common facilities for personality-specific mutations.
 */
public abstract class AMutation
	implements IMutation
{
	private final DGCompilerSettings fSettings;
	
	private final IModeledClass fTargetClass;
	
	private final IClassMutator fMutator;
	
	/**
	 * All three fields are final, so a mutation stays bound to one target class and mutator for
	 * its whole lifetime.
	 */
	protected AMutation(
			DGCompilerSettings settings,
			IClassMutator mutator,
			IModeledClass targetClass)
	{
		fSettings = settings;
		fMutator = mutator;
		fTargetClass = targetClass;
	}
	
	protected DGCompilerSettings getSettings()
	{
		return fSettings;
	}
	
	protected IModeledClass getTargetClass()
	{
		return fTargetClass;
	}
	
	protected IClassMutator getClassMutator()
	{
		return fMutator;
	}
}
