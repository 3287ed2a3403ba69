/*
 * Picks, in classes that pass its tracer group, each instance-constructor match that has bytecode,
 * and asks the method mutator for a constructor-completion mutation. The mutation receives this
 * instance and, through it, the notification method. A class is processed only if
 * ClassSettingsApplier does not skip it for the group and the group's class matcher accepts it.
 * Within such a class, an InstanceConstructorMethodMatcher created in the constructor filters the
 * methods. Class-level mutation stays off through the AEveryMethodTransformation base, and
 * generateTransformationBuilder turns the tracer group and notification method back into a
 * builder.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.InstanceConstructorMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeConstructorCompletionTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * This transformation instruments the instance constructors of matched classes so that
 * completion of a constructor is reported to a notification method.
 */
public final class NoticeConstructorCompletionTransformation extends AEveryMethodTransformation
{
    /**
     * Supplies both the skip decision and the class matcher in doShouldProcessClass; the
     * two-argument constructor leaves it null.
     */
    private final TracerGroup              fTracerGroup;
    // The fully-qualified name of the method that will be called when the new instance
    // has been completely initialized.
    private final FullyQualifiedMethodName fNotificationMethod;
    /**
     * Created once per instance rather than passed in, so every instance filters methods with the
     * same matcher type.
     */
    private final IMethodMatcher           fMethodMatcher;

    public NoticeConstructorCompletionTransformation(final ICompilerLog log,
                                                     final FullyQualifiedMethodName notificationMethod)
    {
        this(log, null, notificationMethod);
    }

    public NoticeConstructorCompletionTransformation(final ICompilerLog log,
                                                     final TracerGroup tracerGroup,
                                                     final FullyQualifiedMethodName notificationMethod)
    {
        super(log);
        fTracerGroup = tracerGroup;
        fNotificationMethod = notificationMethod;
        fMethodMatcher = new InstanceConstructorMethodMatcher();
    }

    public TracerGroup getTracerGroup() {
        return fTracerGroup;
    }

    public FullyQualifiedMethodName getNotificationMethod()
    {
        return fNotificationMethod;
    }

    /**
     * A class must get through the tracer-group skip check and then match the group's class
     * matcher; failing either returns false before any method is examined.
     */
    protected boolean doShouldProcessClass(final DGCompilerSettings settings,
                                           final IModeledClass targetClass)
    {
        if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, 
                getTracerGroup()))
            return false;
        final IClassMatcher classMatcher = getTracerGroup().getClassMatcher();
        if (!classMatcher.IClassMatcher_matches(targetClass))
            return false;
        return true;
    }

    /**
     * The matcher test runs first, then the bytecode test, and a method failing either gets no
     * mutation.
     */
    protected boolean doShouldMutateMethod(final DGCompilerSettings settings,
                                           final IModeledMethod targetMethod)
    {
        if (!fMethodMatcher.IMethodMatcher_matches(targetMethod))
            return false;

        if (!targetMethod.hasBytecode())
            return false;

        return true;
    }

    protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings,
                                                 final IMethodMutator mutator,
                                                 final IModeledMethod targetMethod)
    {
        return mutator.newNoticeConstructorCompletionMethodMutation(settings, targetMethod, this);
    }

    /**
     * Resolves the tracer group through the settings builder and passes the notification method
     * unchanged. The method matcher is not carried over, since each instance creates its own.
     */
    public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder) {
        return new NoticeConstructorCompletionTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()),
                getNotificationMethod());
    }
}
