/*
 * Keeps the most recently constructed activator in a static field that getDefault returns; before
 * any construction it returns null.
 */
package com.dorratra.introscope.ui.internal;

import com.dorratra.introscope.osgi.ABundleActivator;

public class UIPluginActivator extends ABundleActivator
{
    private static UIPluginActivator sPlugin;

    public UIPluginActivator()
    {
        super();
        sPlugin = this;
    }

    public static UIPluginActivator getDefault()
    {
        return UIPluginActivator.sPlugin;
    }
}
