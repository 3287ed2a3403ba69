/*
 * Specializes the combined base so that no method is selected by default, leaving subclasses to
 * decide only about the class itself; it reports that it does not alter class structure, so it is
 * not skipped when started through agentmain.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

/**
 * Base class for transformations that operate potentially on a class only, and
 * not on its methods. See {@link AClassAndEveryMethodTransformation} for more information.
 *
 */
public abstract class AClassTransformation extends AClassAndEveryMethodTransformation
{
    protected AClassTransformation(final ICompilerLog log)
    {
        super(log);
    }

    /**
     * Because this returns false, both generateMutations paths pass over every method, so
     * doGenerateMethodMutation below is not reached unless a subclass overrides this.
     */
    protected boolean doShouldMutateMethod(final DGCompilerSettings settings,
                                           final IModeledMethod targetMethod)
    {
        return false;
    }

    protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings,
                                                 final IMethodMutator mutator,
                                                 final IModeledMethod targetMethod)
    {
        Assertion.unimplemented();
        return null;
    }

    public boolean isClassStructureAltering() {
        return false;
    }
}
