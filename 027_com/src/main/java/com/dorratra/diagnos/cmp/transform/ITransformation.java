package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A transformation that can be applied to a class, its methods, or both.
 * Implementers generally choose their base class based on the sorts of methods and
 * classes they would like to operate on.
 */
public interface ITransformation
{
    /**
     * Shared empty result. A zero-length array has no elements to change, so one instance serves
     * every caller.
     */
    public static final ITransformation[] kZeroLengthArray = new ITransformation[0];

    /**
     * Should be true exactly when the class overload of generateMutations would return at least
     * one mutation.
     */
    public boolean willMutate(DGCompilerSettings settings, IModeledClass targetClass);

    public IMutation[] generateMutations(DGCompilerSettings settings,
                                         IModeledClass targetClass, IClassMutator mutator);

    public IMutation[] generateMutations(DGCompilerSettings settings,
                                         IModeledMethod targetMethod, IMethodMutator mutator);

    public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder);

    /**
     * True for transformations that change a class's shape, such as adding a field. The base class
     * skips these when the agent is started through agentmain.
     */
    public boolean isClassStructureAltering();
}
