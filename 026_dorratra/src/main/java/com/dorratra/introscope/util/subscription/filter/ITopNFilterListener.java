/*
 * Callback for listeners that receive a changed TopNFilter.
 */
package com.dorratra.introscope.util.subscription.filter;

import com.dorratra.introscope.spec.server.TopNFilter;

public interface ITopNFilterListener
{
    public void ITopNFilterListener_filterChanged(TopNFilter filter);
}
