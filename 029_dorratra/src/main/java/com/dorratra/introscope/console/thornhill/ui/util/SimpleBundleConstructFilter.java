/*
 * Accepts a gizmo only when it belongs to the same bundle as the filter, judged by equal module
 * IDs. A bundle stands for itself and a bundled construct is mapped to its bundle. Anything else,
 * or a construct whose bundle lookup fails, yields no bundle, trips the assertion and is rejected.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.wilyassert.Assertion;

public class SimpleBundleConstructFilter implements IConstructFilter
{
    private final ThornhillBundle fBundle;

    public SimpleBundleConstructFilter(ThornhillBundle filterBundle)
    {
        fBundle = filterBundle;
    }
    
    /**
     * Uses the construct's own bundle; a ConstructNotFoundException from that lookup propagates
     * out of this constructor.
     */
    public SimpleBundleConstructFilter(AThornhillBundledConstruct construct)
        throws ConstructNotFoundException
    {
        this(construct.getThornhillBundle());
    }    
    
    public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
    {
        ThornhillBundle targetBundle = getGizmoBundle(targetGizmo);
        if (targetBundle == null)
        {
            Assertion.wilyAssert(false);
            return false;
        }
        else
        {
            // valid only if the target belongs to the same bundle
            if (fBundle.getModuleID() == targetBundle.getModuleID())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns null for agents and other gizmo types as well as on a failed lookup. It is
     * protected, so subclasses can map further types.
     */
    protected ThornhillBundle getGizmoBundle(AThornhillGizmo targetGizmo)
    {
        ThornhillBundle bundle = null;
        if (targetGizmo instanceof ThornhillBundle)
        {
            bundle = (ThornhillBundle) targetGizmo;
        }
        else if (targetGizmo instanceof AThornhillBundledConstruct)
        {
            AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct) targetGizmo;
            try
            {
                bundle = bundledConstruct.getThornhillBundle();
            }
            catch (ConstructNotFoundException e)
            {
                // no bundle found; null is returned
            }
        }                    
        return bundle;        
    }
}
