/*
 * Provider that hands every caller the same NullBoundaryBlameStackHelper, whatever the current
 * thread.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;

public class NullBoundaryBlameStackHelperProvider implements IBoundaryBlameStackHelperProvider
{

    /**
     * One shared instance is enough because the helper has no fields.
     */
    private static final IBoundaryBlameStackHelper kHelper = new NullBoundaryBlameStackHelper();

    public IBoundaryBlameStackHelper getCurrentThreadHelper()
    {
        return kHelper;
    }
}
