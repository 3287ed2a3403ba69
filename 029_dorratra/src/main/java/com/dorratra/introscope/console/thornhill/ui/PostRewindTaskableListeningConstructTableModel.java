/*
 * Extends the listening construct table model so that, after the inherited post-rewind handling of
 * available constructs, a caller-supplied task is queued on the Swing event thread. The
 * constructor stores and asserts the task before startListening.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.ui.IGenericServices;
import com.dorratra.wilyassert.Assertion;

import javax.swing.SwingUtilities;

public class PostRewindTaskableListeningConstructTableModel extends ListeningConstructTableModel {

    private static final long serialVersionUID = -2388700088705876505L;

    private Runnable fPostRewindTask;

    public PostRewindTaskableListeningConstructTableModel(final IGenericServices genericServices,
            final AConstructTrackingConsoleManager constructTrackingManager, final IConstructFilter constructFilter,
            final boolean showBundle, final boolean showDomain, final Runnable postRewindTask) {
        super(genericServices, constructTrackingManager, constructFilter, false, showBundle, showDomain);
        fPostRewindTask = postRewindTask;

        Assertion.wilyAssert(fPostRewindTask != null);

        startListening();
    }

    /**
     * Does the usual post-rewind handling, then runs the post-rewind task on
     * the EDT.
     */
    public void noticeConstructAvailableAsyncPostRewind() {
        // Calling super first keeps the base post-rewind handling, and the task is added on top of
        // it rather than replacing it.
        super.noticeConstructAvailableAsyncPostRewind();

        // invokeLater queues the task behind pending event-thread work and returns at once, so it
        // never runs on this call's stack.
        SwingUtilities.invokeLater(fPostRewindTask);
    }
}
