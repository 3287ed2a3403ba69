/*
 * Base for objects that react to the plug-ins contributing to one Eclipse extension point. The
 * constructor resolves the point from the platform registry, registers a handler filtered to that
 * point, and then passes the point's current extensions to noticeInitialExtensions. Later
 * additions and removals arrive through the private handler, which forwards them to the abstract
 * notice methods. close shuts down the tracker and with it the notifications.
 */
package com.dorratra.introscope.osgi;

import com.dorratra.util.ICloseable;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IFilter;

abstract public class AExtensionTracker implements ICloseable
{

    private ExtensionTracker fExtensionTracker;

    protected AExtensionTracker(String extensionPointId)
    {
        // create Extension Tracker for plug-in extension point
        IExtensionPoint extPoint = Platform.getExtensionRegistry().getExtensionPoint(extensionPointId);
        // The tracker is bound to the same platform registry from which the extension point was
        // read.
        fExtensionTracker = new ExtensionTracker(Platform.getExtensionRegistry());
        IFilter extFilter = ExtensionTracker.createExtensionPointFilter(extPoint);
        ExtensionChangeHandler handler = new ExtensionChangeHandler();
        // The handler is registered before existing extensions are read, so additions made after
        // this line are reported through noticeAddExtension.
        fExtensionTracker.registerHandler(handler, extFilter);

        // load extensions
        IExtension[] extensions = extPoint.getExtensions();
        // Runs inside the base constructor, so a subclass override executes before the subclass's
        // own field initializers and constructor body.
        noticeInitialExtensions(extensions);
    }

    protected ExtensionTracker getExtensionTracker()
    {
        return fExtensionTracker;
    }

    abstract protected void noticeInitialExtensions(IExtension[] extensions);

    abstract protected void noticeAddExtension(IExtensionTracker tracker, IExtension extension);

    abstract protected void noticeRemoveExtension(IExtension extension, Object[] objects);

    public void close()
    {
        fExtensionTracker.close();
    }

    /**
     * Non-static inner class, so each callback reaches the enclosing tracker's abstract hooks.
     */
    private class ExtensionChangeHandler implements IExtensionChangeHandler
    {
        public void addExtension(IExtensionTracker tracker, IExtension extension)
        {
            noticeAddExtension(tracker, extension);
        }

        public void removeExtension(IExtension extension, Object[] objects)
        {
            noticeRemoveExtension(extension, objects);
        }
    }
}
