/*
 * Adapts TypeViewerHelper to ILocMapAsyncExecutor by handing each runnable to the helper's
 * executeAsync, and lets its InterruptedException propagate to the caller.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;

public class LocMapAsyncExecutorAdapter implements ILocMapAsyncExecutor {
    private final TypeViewerHelper fHelper;

    public LocMapAsyncExecutorAdapter(TypeViewerHelper helper) {
        fHelper = helper;
    }

    @Override
    public void executeAsync(Runnable runnable) throws InterruptedException {
        fHelper.executeAsync(runnable);
    }
}
