/*
 * IBoundaryBlameStackHelper that ignores every setter and signal, returns null from both
 * getFrontend and getBackend, and never reports being in a backend.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;

public class NullBoundaryBlameStackHelper implements IBoundaryBlameStackHelper
{
    public void setBoundaryBlameStack(BoundaryBlameStack stack)
    {
    }

    public void signalNewFrontend(String fHeadNode)
    {
    }

    public void signalFrontendPopped(String fHeadNode)
    {
    }

    public void signalNewBackend(String fEndNode)
    {
    }

    public void signalBackendPopped(String fEndNode)
    {
    }

    public String getFrontend()
    {
        return null;
    }

    public String getBackend()
    {
        return null;
    }

    public boolean isInBackend()
    {
        return false;
    }
}
