/*
 * Implements the shared decision flow for transformations. A class is first gated by
 * shouldProcessClass. The class itself and then each of its declared methods are asked separately
 * whether they should be mutated, and each positive answer yields one mutation from the matching
 * generate hook. Subclasses supply the five abstract do-hooks and isClassStructureAltering. The
 * private wrappers only forward to those hooks, except shouldProcessClass, which first checks the
 * runtime flag together with isClassStructureAltering. willMutate runs the same checks in the same
 * order as generateMutations, but stops at the first positive answer and builds nothing.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for transformations that operate potentially both on classes and on all of
 * their methods.
 */
public abstract class AClassAndEveryMethodTransformation implements ITransformation
{
    /**
     * Kept for subclasses through getLog; the tracer-group subclasses hand it to
     * ClassSettingsApplier when deciding whether to skip a class.
     */
    private final ICompilerLog      fLog;
    /**
     * Fixed at construction: true only when the system property
     * com.dorratra.introscope.agent.starter equals exactly "agentmain". An unset property gives
     * false, because the literal is the receiver of equals.
     */
    private final boolean           runtimeTransformation;

    protected AClassAndEveryMethodTransformation(final ICompilerLog log)
    {
        super();
        fLog = log;
        runtimeTransformation = "agentmain".equals(System.getProperty("com.dorratra.introscope.agent.starter"));
    }

    protected final ICompilerLog getLog()
    {
        return fLog;
    }

    protected abstract boolean doShouldProcessClass(DGCompilerSettings settings, IModeledClass targetClass);

    protected abstract boolean doShouldMutateClass(DGCompilerSettings settings, IModeledClass targetClass);

    protected abstract boolean doShouldMutateMethod(DGCompilerSettings settings, IModeledMethod targetMethod);

    protected abstract IMutation doGenerateClassMutation(DGCompilerSettings settings, IClassMutator mutator,
                                                         IModeledClass targetClass);

    protected abstract IMutation doGenerateMethodMutation(DGCompilerSettings settings, IMethodMutator mutator,
                                                          IModeledMethod targetMethod);

    /**
     * A class rejected by shouldProcessClass gives false before any of its methods is looked at.
     * Otherwise the class-level answer is checked first, then each declared method in iterator
     * order, returning at the first one that would be mutated.
     */
    public boolean willMutate(final DGCompilerSettings settings, final IModeledClass targetClass)
    {
        if (!shouldProcessClass(settings, targetClass))
            return false;
        if (shouldMutateClass(settings, targetClass))
            return true;
        // The suppression covers assigning the returned iterator to a typed Iterator; each element
        // is still cast explicitly below.
        @SuppressWarnings("unchecked")
        final Iterator<IModeledMethod> methods = targetClass.getAllDeclaredMethods();
        while (methods.hasNext())
        {
            IModeledMethod method = (IModeledMethod) methods.next();
            if (shouldMutateMethod(settings, method))
                return true;
        }
        return false;
    }

    /**
     * Shared gate for willMutate and both generateMutations overloads. In the agentmain case for a
     * structure-altering transformation, the subclass hook is never called at all.
     */
    private boolean shouldProcessClass(final DGCompilerSettings settings, final IModeledClass targetClass)
    {
        // Structure-altering transformations are skipped when started through agentmain.
        if (runtimeTransformation && isClassStructureAltering()) {
            return false;
        }
        return doShouldProcessClass(settings, targetClass);
    }

    private boolean shouldMutateClass(final DGCompilerSettings settings, final IModeledClass targetClass)
    {
        return doShouldMutateClass(settings, targetClass);
    }

    private IMutation generateClassMutation(final DGCompilerSettings settings, final IClassMutator mutator,
                                            final IModeledClass targetClass)
    {
        return doGenerateClassMutation(settings, mutator, targetClass);
    }

    private boolean shouldMutateMethod(final DGCompilerSettings settings, final IModeledMethod targetMethod)
    {
        return doShouldMutateMethod(settings, targetMethod);
    }

    private IMutation generateMethodMutation(final DGCompilerSettings settings, final IMethodMutator mutator,
                                             final IModeledMethod targetMethod)
    {
        return doGenerateMethodMutation(settings, mutator, targetMethod);
    }

    /**
     * Builds the mutations in a fixed order: the class-level mutation first if the class
     * qualifies, then one per qualifying declared method in iterator order. Example: a class that
     * qualifies itself and has two of its five methods qualifying yields an array of three. A
     * class rejected by shouldProcessClass yields the shared empty array.
     */
    public final IMutation[] generateMutations(final DGCompilerSettings settings, final IModeledClass targetClass,
                                               final IClassMutator mutator)
    {
        if (!shouldProcessClass(settings, targetClass))
            return IMutation.kZeroLengthArray;

        List mutations = new ArrayList();
        if (shouldMutateClass(settings, targetClass))
        {
            IMutation mutation = generateClassMutation(settings, mutator, targetClass);
            mutations.add(mutation);
        }
        @SuppressWarnings("unchecked")
        final Iterator<IModeledMethod> methods = targetClass.getAllDeclaredMethods();
        while (methods.hasNext())
        {
            IModeledMethod method = (IModeledMethod) methods.next();
            if (shouldMutateMethod(settings, method))
            {
                IMutation mutation = generateMethodMutation(settings, mutator, method);
                mutations.add(mutation);
            }
        }
        // toArray with the zero-length constant allocates a new IMutation array of the list's size
        // whenever the list is non-empty, so the shared constant is never written into.
        return (IMutation[]) mutations.toArray(IMutation.kZeroLengthArray);
    }

    /**
     * Method-level entry point. The class gate is applied to the method's owning class, so a
     * method of a rejected class gets no mutation. Otherwise at most one mutation is produced, and
     * the class-level hooks are not consulted.
     */
    public final IMutation[] generateMutations(final DGCompilerSettings settings,
                                               final IModeledMethod targetMethod, final IMethodMutator mutator)
    {
        if (!shouldProcessClass(settings, targetMethod.getModeledClass()))
            return IMutation.kZeroLengthArray;

        List mutations = new ArrayList();
        Assertion.wilyAssert(false);
        if (shouldMutateMethod(settings, targetMethod))
        {
            IMutation mutation = generateMethodMutation(settings, mutator, targetMethod);
            mutations.add(mutation);
        }
        return (IMutation[]) mutations.toArray(IMutation.kZeroLengthArray);
    }
}
