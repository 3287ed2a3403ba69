/*
 * Accepts a gizmo when the filter's domain contains the gizmo's domain. Bundles, bundled
 * constructs and agents each report their domain through getThornhillDomain. Any other type gives
 * null, which trips the assertion and is rejected. The filter domain is either given directly or
 * taken from a construct.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.wilyassert.Assertion;

public class SimpleConstructFilter implements IConstructFilter
{
    private final IDomain fDomain;

    public SimpleConstructFilter(IDomain filterDomain)
    {
        fDomain = filterDomain;
    }
    
    /**
     * Example: built from a construct in domain D, the filter later passes any gizmo whose domain
     * D reports as contained.
     */
    public SimpleConstructFilter(AThornhillBundledConstruct construct)
    {
        this(construct.getThornhillDomain().getDomain());
    }    
    
    public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
    {
        IDomain targetDomain = getGizmoDomain(targetGizmo);
        if (targetDomain == null)
        {
            Assertion.wilyAssert(false);
            return false;
        }
        else
        {
            // valid only if our domain contains the target's domain
            if (fDomain.IDomain_contains(targetDomain))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null instead of asserting, leaving that reaction to the caller. It is protected, so
     * subclasses can extend the type mapping.
     */
    protected IDomain getGizmoDomain(AThornhillGizmo targetGizmo)
    {
        IDomain domain = null;
        if (targetGizmo instanceof ThornhillBundle)
        {
            ThornhillBundle bundle = (ThornhillBundle) targetGizmo;
            domain = bundle.getThornhillDomain().getDomain();
        }
        else if (targetGizmo instanceof AThornhillBundledConstruct)
        {
            AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct) targetGizmo;
            domain = bundledConstruct.getThornhillDomain().getDomain();
        }
        else if (targetGizmo instanceof ThornhillAgent)
        {
            domain = ((ThornhillAgent) targetGizmo).getThornhillDomain()
                .getDomain();
        }
        return domain;        
    }
}
