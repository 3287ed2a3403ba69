package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/** A filter that can indicate that a type is not re-transformable.
 */
public interface IDynamicInstrumentationFilter
{
    /** Whether the previous loaded version of the class can be redefined or not.
     */
    public boolean canRedefine(Class clazz);
    /**
     * Same question as canRedefine(Class), but asked of a modeled class and one of its methods
     * rather than a loaded Class.
     */
    public boolean canRedefine(IModeledClass clazz, IModeledMethod method);
    
    /** Whether the newly loaded version of the class could be different if it is re-defined.
     */
    public boolean isLikelyToChangeIfRedefined(Class clazz);
    /**
     * Counterpart of isLikelyToChangeIfRedefined for retransformation.
     */
    public boolean isLikelyToChangeIfRetransformed(Class clazz);
    
    /** Whether the class being redefined has existing tracers.
     */
    public boolean hasTracers(Class clazz);
    /**
     * Asked per modeled method rather than for the whole loaded class.
     */
    public boolean hasTracers(IModeledClass clazz, IModeledMethod method);
}
