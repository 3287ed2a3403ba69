/*
 * Adds one field, given as a name and a descriptor string, to each class that passes its tracer
 * group. A class is processed only when ClassSettingsApplier does not skip it for the group and
 * the group's class matcher accepts it; each processed class then gets exactly one class-level
 * mutation from the class mutator. No method is selected, and the transformation reports that it
 * alters class structure, so the base class rejects every class when started through agentmain.
 * equals and hashCode use the tracer group, name and descriptor but not the log.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.InjectFieldIntoClassTransformationBuilder;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * This transformation injects a field into the classes matched by its tracer group.
 */
public class InjectFieldIntoClassTransformation extends AClassAndEveryMethodTransformation
{
    private final TracerGroup fTracerGroup;
    private final String      fFieldName;
    private final String      fFieldDesc;

    /**
     * Folds the three value fields with a 31 multiplier, counting a null field as 0, over the same
     * fields equals compares, so equal instances hash equally. Example: with all three fields
     * null, the result is 31*(31*(31*1+0)+0)+0 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fFieldDesc == null) ? 0 : fFieldDesc.hashCode());
        result = prime * result + ((fFieldName == null) ? 0 : fFieldName.hashCode());
        result = prime * result + ((fTracerGroup == null) ? 0 : fTracerGroup.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals an instance of
     * this class. Each field is compared null-safely, with two nulls counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InjectFieldIntoClassTransformation other = (InjectFieldIntoClassTransformation) obj;
        if (fFieldDesc == null) {
            if (other.fFieldDesc != null)
                return false;
        } else if (!fFieldDesc.equals(other.fFieldDesc))
            return false;
        if (fFieldName == null) {
            if (other.fFieldName != null)
                return false;
        } else if (!fFieldName.equals(other.fFieldName))
            return false;
        if (fTracerGroup == null) {
            if (other.fTracerGroup != null)
                return false;
        } else if (!fTracerGroup.equals(other.fTracerGroup))
            return false;
        return true;
    }

    public TracerGroup getTracerGroup() {
        return fTracerGroup;
    }

    public String getFieldName() {
        return fFieldName;
    }
    
    public String getFieldDesc() {
        return fFieldDesc;
    }

    /**
     * Builds an instance with no tracer group, storing the field name and descriptor as given.
     */
    public InjectFieldIntoClassTransformation(final ICompilerLog log, String name, String desc) {
        this(log, null, name, desc);
    }

    public InjectFieldIntoClassTransformation(final ICompilerLog log, final TracerGroup tracerGroup, String name, String desc)
    {
        super(log);
        fTracerGroup = tracerGroup;
        fFieldName   = name;
        fFieldDesc   = desc;
    }

    /**
     * Turns this instance back into a builder, resolving the tracer group through the settings
     * builder and carrying the field name and descriptor over unchanged.
     */
    public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder) {
        return new InjectFieldIntoClassTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()),
                getFieldName(), getFieldDesc());
    }

    /**
     * Returning true makes the base class's shouldProcessClass reject every class when started
     * through agentmain, so no field is injected in that mode.
     */
    public boolean isClassStructureAltering() {
        return true;
    }

    /**
     * The skip check runs before the matcher, and the matcher is read from the tracer group only
     * for classes not skipped; a class must pass both checks.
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

    protected boolean doShouldMutateClass(final DGCompilerSettings settings,
            final IModeledClass targetClass)
    {
        return true;
    }

    protected boolean doShouldMutateMethod(final DGCompilerSettings settings,
            final IModeledMethod targetMethod)
    {
        return false;
    }

    /**
     * Hands this instance to the mutator, which can read the field name and descriptor through the
     * getters.
     */
    protected IMutation doGenerateClassMutation(final DGCompilerSettings settings,
            final IClassMutator mutator, final IModeledClass targetClass)
    {
        return mutator.newInjectFieldIntoClassMutation(settings, targetClass, this);
    }

    /**
     * Not reached through the base class, because doShouldMutateMethod returns false for every
     * method.
     */
    protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings,
            final IMethodMutator mutator, final IModeledMethod targetMethod)
    {
        return null;
    }
}
