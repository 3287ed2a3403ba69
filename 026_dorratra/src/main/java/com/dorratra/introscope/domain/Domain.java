/*
 * Provides a node in a named domain tree. The name and parent are fixed at construction, while the
 * child list and a placeholder flag can change afterwards. The full name is rebuilt on each call
 * by walking up the parents and joining the names with "/". equals and hashCode override ADomain's
 * versions with a case-sensitive comparison of full names between Domain instances, and that
 * comparison drives removeChild and containment checks.
 */
package com.dorratra.introscope.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Domain
    extends ADomain
{
    /**
     * Passed to toArray so that the result is typed as IDomain[].
     */
    private static final IDomain[] kZeroLengthDomainArray = new IDomain[0];

    private final String fName;
    private final Domain fParent;
    private final List fChildren;
    /**
     * Marks a node that was created only as an ancestor of another node and was never added under
     * its own name.
     */
    private boolean fIsPlaceholder;

    public Domain( String name, Domain parent )
    {
        // Checked only when assertions are enabled.
        assert name != null && name.length() > 0;

        fName = name;
        fParent = parent;
        fChildren = new ArrayList();
        fIsPlaceholder = false;
    }

    public final void setIsPlaceholder( boolean isPlaceholder )
    {
        fIsPlaceholder = isPlaceholder;
    }

    public final boolean isPlaceholder()
    {
        return fIsPlaceholder;
    }

    /**
     * No duplicate check is made here; DomainHierarchy looks names up before adding.
     */
    public final void addChild( Domain child )
    {
        fChildren.add( child );
    }

    public final boolean removeChild( Domain child )
    {
        // Matches by equals, so any child with the same full name is removed.
        return fChildren.remove( child );
    }

    /**
     * Linear scan with exact, case-sensitive matching that returns the first match or null; name
     * must not be null.
     */
    public final Domain findChildByName( String name )
    {
        Domain result = null;
        Iterator iterator = fChildren.iterator();
        while( iterator.hasNext() )
        {
            Domain child = (Domain)iterator.next();
            if( name.equals( child.IDomain_getName() ) )
            {
                result = child;
                break;
            }
        }
        return result;
    }

    /**
     * True when the target is this domain or has it as an ancestor; for example "a" contains
     * "a/b/c" because the walk from c reaches b and then a.
     */
    public final boolean IDomain_contains( IDomain targetDomain )
    {
        assert targetDomain != null;

        boolean result = false;
        if( equals( targetDomain ) )
        {
            result = true;
        }
        else
        {
            IDomain parentDomain = targetDomain.IDomain_getParent();
            while( parentDomain != null )
            {
                if( equals( parentDomain ) )
                {
                    result = true;
                    break;
                }
                else
                {
                    parentDomain = parentDomain.IDomain_getParent();
                }
            }
        }

        return result;
    }

    /**
     * Returns null rather than an empty array when there are no children, and callers test for
     * null.
     */
    public final IDomain[] IDomain_getChildren()
    {
        IDomain[] result = null;

        if( fChildren.size() > 0 )
        {
            result = (IDomain[])fChildren.toArray( kZeroLengthDomainArray );   
        }

        return result;
    }

    public final IDomain IDomain_getParent()
    {
        return fParent;
    }

    public final String IDomain_getName()
    {
        return fName;
    }

    /**
     * For root "a" with child "b", this gives "a/b"; the cost grows with depth because it is
     * recomputed on every call.
     */
    public final String IDomain_getFullName()
    {
        String result = null;

        if( fParent != null )
        {
            result = fParent.IDomain_getFullName() + "/" + IDomain_getName();
        }
        else
        {
            result = IDomain_getName();
        }

        return result;
    }

    public final boolean equals( Object obj )
    {
        if( obj instanceof Domain )
        {
            return IDomain_getFullName().equals( ( (Domain)obj ).IDomain_getFullName() );
        }
        else
        {
            return false;
        }
    }

    public final int hashCode()
    {
        return IDomain_getFullName().hashCode();
    }
}
