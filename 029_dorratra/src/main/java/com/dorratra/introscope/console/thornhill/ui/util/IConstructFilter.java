package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;

/**
 * Introscope topology filter.
 */
public interface IConstructFilter
{
    /**
     * Determines if the specified construct meets this filter's criteria.
     * 
     * @param construct The construct to evaluate.
     * 
     * @return Whether or not the construct meets the filter's criteria.
     */
     public boolean IConstructFilter_isValidConstruct(AThornhillGizmo construct);
}
