/*
 * Selects, in every class, each declared method that is an entry point and has bytecode, and asks
 * the method mutator for an agent-initialization mutation on it. It passes itself to the mutator,
 * which exposes the instrumentation class name through its getter. Class-level mutation stays off
 * through the AEveryMethodTransformation base. generateTransformationBuilder returns a builder
 * that takes no state from this instance or from the settings builder.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.AgentInitializationTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class AgentInitializationTransformation extends AEveryMethodTransformation
{
    private final IClassName          fInstrumentationClassName;

    public AgentInitializationTransformation(final ICompilerLog log,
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
        // Every class is processed.
        return true;
    }

    protected boolean doShouldMutateMethod(final DGCompilerSettings settings,
                                           final IModeledMethod targetMethod)
    {
        // Only entry-point methods with bytecode are mutated.
        if (!targetMethod.isEntryPoint())
            return false;

        // An entry point is still rejected here when hasBytecode is false, so the mutator is only
        // handed methods that carry bytecode.
        if (!targetMethod.hasBytecode())
            return false;

        return true;
    }

    protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings,
                                                 final IMethodMutator mutator,
                                                 final IModeledMethod targetMethod)
    {
        return mutator.newAgentInitializationMethodMutation(settings, targetMethod, this);
    }

    /**
     * The settings builder argument is unused, and the returned builder is created with no
     * arguments, so the instrumentation class name of this instance is not carried into it.
     */
    public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder) {
        return new AgentInitializationTransformationBuilder();
    }
}
