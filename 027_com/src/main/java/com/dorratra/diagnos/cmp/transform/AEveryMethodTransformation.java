/*
 * Mirror of the class-only base: class-level mutation is switched off so subclasses decide per
 * method only, and the transformation reports that it does not alter class structure, which keeps
 * it active when started through agentmain.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

/**
 * Base class for transformations that operate potentially only on methods of classes, not on
 * the classes themselves.
 */
public abstract class AEveryMethodTransformation extends AClassAndEveryMethodTransformation
{
    protected AEveryMethodTransformation(final ICompilerLog log)
    {
        super(log);
    }

    /**
     * Because this returns false, the base class never requests a class-level mutation, so
     * doGenerateClassMutation is not reached unless a subclass overrides this.
     */
    protected boolean doShouldMutateClass(final DGCompilerSettings settings,
                                          final IModeledClass targetClass)
    {
        return false;
    }

    protected IMutation doGenerateClassMutation(final DGCompilerSettings settings,
                                                final IClassMutator mutator,
                                                final IModeledClass targetClass)
    {
        Assertion.unimplemented();
        return null;
    }

    public boolean isClassStructureAltering() {
        return false;
    }
}
