/*
 * Accepts or rejects a gizmo by checking its domain against two domain lists, taken either from a
 * reference construct or passed in directly. The target passes only if every domain that
 * references the construct contains the target's domain, and the target's domain contains every
 * domain the construct references. Both lists are stored at construction. retrieveConstructDomains
 * can be called again to reload them from the construct, and does nothing when the filter was
 * built from arrays.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.wilyassert.Assertion;

public class ReferenceConstructFilter implements IConstructFilter
{
    /**
     * Shared zero-length array used in place of a null list, so the matching loop in the check
     * runs zero times and that side of the test passes.
     */
    private static final IDomain[] kEmptyDomains = new IDomain[0];
    
    /**
     * Null when the filter is built from explicit domain arrays, which makes
     * retrieveConstructDomains a no-op.
     */
    private final AThornhillConstruct fReferenceConstruct;
    private IDomain[] fReferencingConstructDomains;
    private IDomain[] fReferencedByConstructDomains;
    
    /**
     * @param referenceConstruct the referenceConstruct to set
     */
    public ReferenceConstructFilter(AThornhillConstruct referenceConstruct)
    {
        fReferenceConstruct = referenceConstruct;
        retrieveConstructDomains();
    }
    
    /**
     * @param referencingDomains the domains referencing the construct
     * @param referencedDomains the domains that the construct references
     */
    public ReferenceConstructFilter(
        IDomain[] referencingDomains, IDomain[] referencedDomains)
    {
        fReferenceConstruct = null;
        retrieveDomains(referencingDomains, referencedDomains);
    }

    /**
     * Re-reads both lists from the construct, so later changes to its references are seen by the
     * check; with no construct, the lists set earlier stay in place.
     */
    public void retrieveConstructDomains()
    {
        if (fReferenceConstruct != null)
        {
            retrieveDomains(fReferenceConstruct.getReferencingDomains(),
                fReferenceConstruct.getDomainsReferenced());
        }
    }

    private void retrieveDomains(IDomain[] referencingDomains,
        IDomain[] referencedDomains)
    {
        fReferencingConstructDomains = (referencingDomains == null)
            ? kEmptyDomains
            : referencingDomains;
        fReferencedByConstructDomains = (referencedDomains == null)
            ? kEmptyDomains
            : referencedDomains;
    }

    public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
    {
        IDomain targetDomain = null;
        boolean isValid = false;

        // Bundled constructs, bundles and agents each give their domain through
        // getThornhillDomain. Any other type trips the assertion and, if that call returns, leaves
        // targetDomain null, so the result is false.
        if (targetGizmo instanceof AThornhillBundledConstruct)
        {
            AThornhillBundledConstruct bc = (AThornhillBundledConstruct) targetGizmo;
            targetDomain = bc.getThornhillDomain().getDomain();
        }
        else if (targetGizmo instanceof ThornhillBundle)
        {
            ThornhillBundle tb = (ThornhillBundle) targetGizmo;
            targetDomain = tb.getThornhillDomain().getDomain();
        }
        else if (targetGizmo instanceof ThornhillAgent)
        {
            targetDomain = ((ThornhillAgent) targetGizmo).getThornhillDomain()
                .getDomain();
        }
        else
        {
            Assertion.wilyAssert(false);
        }
        if (targetDomain != null)
        {
            // Example: with referencing domains A and B, target domain T passes this loop only if
            // both A and B contain T; with an empty list it passes. The loop does not stop at the
            // first failure.
            boolean refsToValid = true;
            for (int i = 0; i < fReferencingConstructDomains.length; i++)            
            {
                if (!fReferencingConstructDomains[i]
                    .IDomain_contains(targetDomain))
                {
                    refsToValid = false;
                }
            }
            
            boolean refsFromValid = true;
            for (int i = 0; i < fReferencedByConstructDomains.length; i++)
            {
                // Containment runs the other way here: T must contain each domain the construct
                // references.
                if (!targetDomain
                    .IDomain_contains(fReferencedByConstructDomains[i]))
                {
                    refsFromValid = false;
                }
            }

            isValid = refsToValid && refsFromValid;
        }
        return isValid;
    }

}
