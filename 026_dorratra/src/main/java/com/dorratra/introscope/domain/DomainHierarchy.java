/*
 * Builds a single-rooted tree of Domain nodes from slash-separated full names. addDomain creates
 * any missing ancestors as placeholders and clears the flag when a placeholder is later added by
 * name, so domains can arrive in any order. validatePotentialAddDomain runs the same path checks
 * without changing the tree. validate fails if any placeholder is still left after loading, and
 * removeDomain only removes childless domains below the root.
 */
package com.dorratra.introscope.domain;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.util.ArrayList;

public final class DomainHierarchy
{
    /**
     * Null until the first add; only one root is ever allowed.
     */
    private Domain fRootDomain;

    public DomainHierarchy()
    {
        return;
    }

    /**
     * Callers must have added at least one domain first.
     */
    public IDomain getRootDomain()
    {
        assert fRootDomain != null;
        return fRootDomain;
    }

    public void validatePotentialAddDomain( String potentialFullName )
        throws DomainException
    {
        assert potentialFullName != null && potentialFullName.length() > 0;

        // For example, "a/b/c" splits into the segments a, b and c.
        String[] fullNameParts = potentialFullName.split( "/" );
        // A single-segment name is rejected whenever any root exists, and the message names both
        // the existing root and the candidate.
        if( fullNameParts.length <= 1 && fRootDomain != null )
        {
            throw new DuplicateDomainException( new FormattedLocalizableMessage(
                "Duplicate_Root_Domain_Error", fRootDomain.IDomain_getName(), potentialFullName ) );
        }
        else
        {
            Domain currentDomain = null;

            // Every segment except the last must already exist, placeholders included; unlike
            // addDomain, nothing is created here.
            for( int i = 0; i < fullNameParts.length - 1; i++ )
            {
                Domain nextDomain = findChildByName( currentDomain, fullNameParts[ i ] );
                if( nextDomain == null )
                {
                    throw new MissingDomainException(
                        new FormattedLocalizableMessage( "Missing_Domain_Error", potentialFullName ) );
                }
                else
                {
                    currentDomain = nextDomain;
                }
            }

            // The last segment only conflicts with a real domain, so a placeholder "a/b" still
            // passes.
            Domain duplicateDomain = findChildByName( currentDomain, fullNameParts[ fullNameParts.length - 1 ] );
            if( duplicateDomain != null && !duplicateDomain.isPlaceholder() )
            {
                throw new DuplicateDomainException( new FormattedLocalizableMessage(
                    "Duplicate_Domain_Error", potentialFullName ) );
            }
        }
    }

    /**
     * Trace on an empty hierarchy: adding "a/b/c" creates placeholder root a, placeholder b and
     * real c. Adding "a/b" next finds the placeholder b, clears its flag and returns it. Adding
     * "a/b/c" again throws DuplicateDomainException.
     */
    public IDomain addDomain( String potentialFullName )
        throws DomainException
    {
        assert potentialFullName != null && potentialFullName.length() > 0;

        String[] fullNameParts = potentialFullName.split( "/" );
        Domain currentDomain = null;

        for( int i = 0; i < fullNameParts.length - 1; i++ )
        {
            Domain nextDomain = findChildByName( currentDomain, fullNameParts[ i ] );
            if( nextDomain == null )
            {
                // If the first segment differs from the existing root's name, the private
                // addDomain throws a duplicate-root error.
                nextDomain = addDomain( currentDomain, fullNameParts[ i ] );
                nextDomain.setIsPlaceholder( true );
            }

            currentDomain = nextDomain;
        }

        Domain existingDomain = findChildByName( currentDomain, fullNameParts[ fullNameParts.length - 1 ] );
        if( existingDomain == null )
        {
            existingDomain = addDomain( currentDomain, fullNameParts[ fullNameParts.length - 1 ] );
        }
        else if( !existingDomain.isPlaceholder() )
        {
            throw new DuplicateDomainException( new FormattedLocalizableMessage( "Duplicate_Domain_Error",
                potentialFullName ) );
        }
        else
        {
            existingDomain.setIsPlaceholder( false );
        }

        return existingDomain;
    }

    /**
     * A null parent means root level, where only an exact match on the root's name counts.
     */
    private Domain findChildByName( Domain parentDomain, String childName )
    {
        Domain result = null;

        if( parentDomain == null )
        {
            if( fRootDomain != null && fRootDomain.IDomain_getName().equals( childName ) )
            {
                result = fRootDomain;
            }
        }
        else
        {
            result = parentDomain.findChildByName( childName );
        }

        return result;
    }

    private Domain addDomain( Domain parentDomain, String newDomainName )
        throws DomainException
    {
        // The node gets its parent at construction, so its full name is correct before it is
        // linked in.
        Domain newDomain = new Domain( newDomainName, parentDomain );

        // At root level a node is accepted only when no root exists yet.
        if( parentDomain == null )
        {
            if( fRootDomain != null )
            {
                throw new DuplicateDomainException( new FormattedLocalizableMessage(
                    "Duplicate_Root_Domain_Error", fRootDomain.IDomain_getName(), newDomainName ) );
            }
            else
            {
                fRootDomain = newDomain;
            }
        }
        else
        {
            parentDomain.addChild( newDomain );
        }

        return newDomain;
    }

    /**
     * Walks the whole tree depth-first, using the list as a stack, and throws
     * MissingDomainException naming the first placeholder it reaches; an empty hierarchy passes.
     */
    public void validate()
        throws DomainException
    {
        if( fRootDomain != null )
        {
            ArrayList remaining = new ArrayList();
            remaining.add( fRootDomain );

            while( !remaining.isEmpty() )
            {
                Domain domain = (Domain)remaining.remove( remaining.size() - 1 );
                
                if( domain.isPlaceholder() )
                {
                    throw new MissingDomainException( new FormattedLocalizableMessage( "Missing_Domain_Error",
                        domain.IDomain_getFullName() ) );
                } 

                IDomain[] children = domain.IDomain_getChildren();
                if( children != null )
                {
                    for( IDomain element : children )
                    {
                        remaining.add( element );
                    }
                }
            }
        }
    }

    public void removeDomain( String fullName )
        throws DomainException
    {
        assert fullName != null && fullName.length() > 0;

        String[] fullNameParts = fullName.split( "/" );
        // Removing the root is refused; with no root at all, the lookup below throws
        // MissingDomainException instead.
        if( fullNameParts.length <= 1 && fRootDomain != null )
        {
            throw new DomainException( new SimpleLocalizableMessage( "Cant_Remove_Root_Error" ) );
        }
        else
        {
            Domain currentDomain = null;
            Domain removeDomain = null;

            // Every segment, the last one included, must resolve, and the final match is the node
            // to remove.
            for( String fullNamePart : fullNameParts )
            {
                removeDomain = findChildByName( currentDomain, fullNamePart );
                if( removeDomain == null )
                {
                    throw new MissingDomainException(
                        new FormattedLocalizableMessage( "Missing_Domain_Error", fullName ) );
                }
                else
                {
                    currentDomain = removeDomain;
                }
            }

            // A non-null child array means the domain has children, and the error names the first
            // of them.
            if( removeDomain.IDomain_getChildren() != null )
            {
                IDomain[] children = removeDomain.IDomain_getChildren();
                throw new DomainException( new FormattedLocalizableMessage( "Cant_Remove_Parent_Error", fullName,
                    children[ 0 ].IResource_getName() ) );
            }
            else
            {
                ( (Domain)removeDomain.IDomain_getParent() ).removeChild( removeDomain );
            }
        }
    }
}
