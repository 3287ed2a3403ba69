/*
 * Adapts the IDomain contract to IResource by forwarding each IResource_ method to its IDomain_
 * counterpart. It reports the resource type "Domain" and builds toString, equality and hashing on
 * the full name.
 */
package com.dorratra.introscope.domain;

import com.dorratra.introscope.resource.IResource;

public abstract class ADomain implements IDomain
{
    /**
     * Only IDomain targets can be contained; any other resource kind gives false without
     * consulting the domain tree.
     */
    public boolean IResource_contains( IResource targetResource )
    {
        if( targetResource instanceof IDomain )
        {
            return IDomain_contains( (IDomain)targetResource );
        }
        else
        {
            return false;
        }
    }

    public IResource[] IResource_getChildren()
    {
        return IDomain_getChildren();
    }

    public IResource IResource_getParent()
    {
        return IDomain_getParent();
    }

    public String IResource_getName()
    {
        return IDomain_getName();
    }

    public String IResource_getFullName()
    {
        return IDomain_getFullName();
    }

    /**
     * A fixed type string that every domain reports, whatever its name or depth.
     */
    public String IResource_getType()
    {
        return "Domain";
    }

    public boolean equals( Object obj )
    {
        if( obj instanceof IDomain )
        {
            return IResource_getFullName().equalsIgnoreCase( ( (IDomain)obj ).IResource_getFullName() );
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        return IResource_getFullName().hashCode();
    }

    public String toString()
    {
        return "Domain[" + IResource_getFullName() + "]";
    }
}
