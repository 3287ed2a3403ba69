package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;

/**
 * This filter accepts only constructs whose <i>isValid</i> property is set.
 * <p>
 * For more information on this property, see 
 * AThornhillGizmo.isValid
 */
public class InvalidConstructExclusionFilter implements IConstructFilter
{
    /**
     * Simply returns the construct's own isValid flag; the argument must not be null.
     */
    public boolean IConstructFilter_isValidConstruct (AThornhillGizmo targetGizmo)
    {
        return targetGizmo.isValid ();
    }
}
