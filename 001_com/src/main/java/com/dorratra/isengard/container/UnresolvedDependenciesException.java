package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

/**
 * Bean activation was not successful due to unresolved dependencies
 */
public class UnresolvedDependenciesException extends BeanActivationException
{
    /**
     * A fixed serialVersionUID keeps the serialized form compatible as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 8465181569888502520L;

    /**
     * Constructs an <code>UnresolvedDependenciesException</code> with no 
     * detail  message.
     */
    public UnresolvedDependenciesException() 
    {
        super();
    }

    /**
     * Constructs an <code>UnresolvedDependenciesException</code> with the 
     * specified detail message.
     *
     * @param   errorMessage   the detail message.
     */
    public UnresolvedDependenciesException(String errorMessage) 
    {
        super(errorMessage);
    }
    /**
     * Constructs an <code>UnresolvedDependenciesException</code> with the 
     * previous exception.
     *
     * @param   t   the causing exception.
     */
    public UnresolvedDependenciesException(Throwable t) 
    {
        super(t);
    }

    /**
     * Constructs an <code>UnresolvedDependenciesException</code> for the given 
     * bean with the previous exception.
     *
     * @param   bean   the bean whose dependencies could not be resolved.
     * @param   t   the causing exception.
     */
    public UnresolvedDependenciesException(IsengardBeanDescriptor bean, Throwable t) 
    {
        // The bean is added through string concatenation, so a null bean appears as "null" in the
        // message.
        super("Error resolving bean dependencies: " + bean, t);
    }
}
