package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.util.adt.WeakIdentityHashMap;

/**
 * The request helpers' store of request bodies: each thread's map from a request (by identity, held weakly) to the
 * body read from it. Injected with the helpers into each application's loader (ServletHelperFactory).
 */
public class PostMaps extends ThreadLocal
{
    protected Object initialValue()
    {
        return new WeakIdentityHashMap();
    }
}
