/*
 * Construct filter that accepts a construct only if it is an AThornhillBundledConstruct whose
 * domain's full name satisfies the wrapped IDomainSpecifier.
 */
package com.dorratra.introscope.console.thornhill.manager.construct;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;

/**
 * A specifier that delegates to an {@link IDomainSpecifier}. 
 * Only matches constructs in a specified domain.
 */
public class MatchDomainsConstructSpecifier implements IConstructSpecifier
{
    /**
     * Set once in the constructor and consulted on every match.
     */
    private final IDomainSpecifier fDomainSpecifier;
    
    public MatchDomainsConstructSpecifier(IDomainSpecifier domainSpecifier)
    {
        fDomainSpecifier = domainSpecifier;
    }
    
    public boolean matchesTrackedConstruct(IConstruct iConstruct)
    {
        // Other construct types, and null, fall through to false without consulting the specifier.
        if (iConstruct instanceof AThornhillBundledConstruct)
        {
            AThornhillBundledConstruct abc = (AThornhillBundledConstruct) iConstruct;
            // Matching uses the domain's full name rather than a localized name.
            return fDomainSpecifier.matchesDomain(abc.getThornhillDomain().getFullName());
        }
        else
        {
            return false;
        }
    }
}
