/*
 * Construct filter that accepts only AThornhillItem instances whose isValid() reports true, and
 * rejects every other kind of construct.
 */
package com.dorratra.introscope.console.thornhill.manager.construct;

import com.dorratra.introscope.console.thornhill.manager.AThornhillItem;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;

/**
 * Excludes invalid constructs.
 * @see com.dorratra.introscope.console.thornhill.manager.AThornhillItem#isValid()
 * 
 */
public class ExcludeInvalidConstructSpecifier implements IConstructSpecifier
{
    public boolean matchesTrackedConstruct(IConstruct iConstruct)
    {
        // A null argument fails the instanceof test, so it is rejected rather than dereferenced.
        if (iConstruct instanceof AThornhillItem)
            return ((AThornhillItem) iConstruct).isValid();
        else
            return false;
    }
}
