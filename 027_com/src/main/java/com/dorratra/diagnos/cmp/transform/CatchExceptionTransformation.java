/*
 * Applies a catch-exception mutation to each declared method that has bytecode, in every class. It
 * passes itself to the method mutator, so the instrumentation class name is available through its
 * getter. Class-level mutation is disabled by the AEveryMethodTransformation base, and no tracer
 * group or matcher narrows which classes are processed.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.CatchExceptionTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class CatchExceptionTransformation extends AEveryMethodTransformation
{
    private final IClassName          fInstrumentationClassName;

    public CatchExceptionTransformation(final ICompilerLog log,
                                        final IClassName instrumentationClassName)
    {
        super(log);
        fInstrumentationClassName = instrumentationClassName;
    }

    public IClassName getInstrumentationClassName()
    {
        return fInstrumentationClassName;
    }

    protected boolean doShouldProcessClass(final DGCompilerSettings settings,
                                           final IModeledClass targetClass)
    {
        // We notice every exception we can so we process every class.
        return true;
    }

    /**
     * hasBytecode is the single condition, so unlike AgentInitializationTransformation no
     * entry-point test narrows the set of methods.
     */
    protected boolean doShouldMutateMethod(final DGCompilerSettings settings,
                                           final IModeledMethod targetMethod)
    {
        return targetMethod.hasBytecode();
    }

    protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings,
                                                 final IMethodMutator mutator,
                                                 final IModeledMethod targetMethod)
    {
        return mutator.newCatchExceptionMethodMutation(settings, targetMethod, this);
    }

    /**
     * The settings builder is unused and the returned builder is made without arguments, so the
     * instrumentation class name is not passed on.
     */
    public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder) {
        return new CatchExceptionTransformationBuilder();
    }
}
