package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.ui.selection.ASelectable;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * AThornhillItemAdapterFactory produces adapters which return selectables
 * which have the IThornhillItems as their user objects.
 */
public abstract class AThornhillItemAdapterFactory implements IAdapterFactory
{
    /**
     * Creates a AThornhillItemAdapterFactory which will create ASelectables.
     */
    public AThornhillItemAdapterFactory()
    {
    }

    /**
     * Implementation of IAdapterFactory#getAdapterList()
     * Returns [ASelectable.class]
     */
    public Class[] getAdapterList()
    {
        // ASelectable is the only adapter type this factory offers.
        return new Class[]
        { ASelectable.class };
    }

    /**
     * Implementation of IAdapterFactory#getAdapter(Object, Class)
     * If <code>adapterType</code> is ASelectable.class, returns an ASelectable for <code>adaptableObject</code>,
     * null otherwise
     */
    public Object getAdapter(Object adaptableObject, Class adapterType)
    {
        // Class.equals is identity, so only an exact request for ASelectable is served. Any other
        // type gets null, meaning no adapter.
        if (ASelectable.class.equals(adapterType))
        {
            return getSelectable(adaptableObject);
        }
        return null;
    }

    /**
     * Returns the ASelectable for the given adaptable Object, which must be an IThornhillItem.
     */
    protected abstract ASelectable getSelectable(Object adaptableObject);
}
