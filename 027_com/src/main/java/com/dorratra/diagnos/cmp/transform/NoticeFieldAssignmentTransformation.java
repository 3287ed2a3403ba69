/*
 * Mutates every method with bytecode in the classes it processes, asking the method mutator for a
 * field-assignment mutation that receives this instance. Through it, the mutator reaches the
 * instrumentation class, the event-noticing class and the scope matcher. Processing is gated by
 * two tracer groups: a class is dropped if ClassSettingsApplier skips it for the main group or for
 * the scope group. A class not dropped must then match the scope class matcher. The main group's
 * own class matcher is not consulted in this file.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.classmatcher.DGAllClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeFieldAssignmentTransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class NoticeFieldAssignmentTransformation extends AEveryMethodTransformation
{
    private final IClassName          fInstrumentationClassName;
    private final TracerGroup         fTracerGroup;
    private final IClassName          fEventNoticingClass;
    /**
     * A null value is handled by getScopeClassMatcher, which then builds a new DGAllClassMatcher
     * on each call instead of reading a group's matcher.
     */
    private final TracerGroup         fScopeTracerGroup;

    public NoticeFieldAssignmentTransformation(final ICompilerLog log,
                                               final IClassName instrumentationClassName,
                                               final TracerGroup tracerGroup,
                                               final IClassName eventNoticingClass,
                                               final TracerGroup scopeTracerGroup)
    {
        super(log);
        fInstrumentationClassName = instrumentationClassName;
        fTracerGroup = tracerGroup;
        fEventNoticingClass = eventNoticingClass;
        fScopeTracerGroup   = scopeTracerGroup;
    }

    public IClassName getInstrumentationClassName()
    {
        return fInstrumentationClassName;
    }

    public TracerGroup getTracerGroup() {
        return fTracerGroup;
    }

    public IClassName getEventNoticingClass()
    {
        return fEventNoticingClass;
    }

    public TracerGroup getScopeTracerGroup() {
        return fScopeTracerGroup;
    }

    // Without a scope tracer group every class is in scope.
    public IClassMatcher getScopeClassMatcher() {
        return getScopeTracerGroup() == null ? new DGAllClassMatcher( ) : getScopeTracerGroup( ).getClassMatcher( );
    }

    /**
     * Both skip checks run before any matching, the main group first and then the scope group.
     * Only a class that neither check rejects reaches the scope class matcher.
     */
    protected boolean doShouldProcessClass(final DGCompilerSettings settings,
                                           final IModeledClass targetClass)
    {
        if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass,
                getTracerGroup()))
            return false;
        if (ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass,
                                                                getScopeTracerGroup()))
            return false;
        if (!getScopeClassMatcher().IClassMatcher_matches(targetClass))
            return false;
        return true;
    }

    protected boolean doShouldMutateMethod(final DGCompilerSettings settings,
                                           final IModeledMethod targetMethod)
    {
        // Every method with bytecode is mutated.
        if (!targetMethod.hasBytecode())
            return false;

        return true;
    }

    /**
     * Passes this instance, so the mutator can read the instrumentation class, the event-noticing
     * class and the scope class matcher through the getters.
     */
    protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings,
                                                 final IMethodMutator mutator,
                                                 final IModeledMethod targetMethod)
    {
        return mutator.newNoticeFieldAssignmentMethodMutation(settings, targetMethod, this);
    }

    /**
     * Both tracer groups are resolved through the settings builder, and the event-noticing class
     * is passed as is; the instrumentation class name is not among the values passed on.
     */
    public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder) {
        return new NoticeFieldAssignmentTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()),
                getEventNoticingClass(), builder.getTracerGroupBuilder(getScopeTracerGroup()));
    }
}
