/*
 * Construct filter that accepts a tracked construct exactly when its isEffectivelyActive() reports
 * true, so inactive constructs are dropped.
 */
package com.dorratra.introscope.console.thornhill.manager.construct;

import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;

/**
 * Excludes inactive constructs.
 * @see com.dorratra.introscope.spec.server.beans.IConstruct#isEffectivelyActive()
 * 
 */
public class ExcludeInactiveConstructSpecifier implements IConstructSpecifier
{
    public boolean matchesTrackedConstruct(IConstruct iConstruct)
    {
        return iConstruct.isEffectivelyActive();
    }
}
