/*
 * Extends the listening construct list model with a caller-supplied task that is queued on the
 * Swing event thread each time a rewind-complete event arrives. The handler made by
 * createNewManagerEventHandler also forwards construct available, disappeared and reset events to
 * the inherited async notice methods.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.wilyassert.Assertion;

import javax.swing.SwingUtilities;

/**
 * A list model that listens to construct events and runs a task on the EDT
 * when a rewind completes.
 */
public class PostRewindTaskableListeningConstructListModel extends ListeningConstructListModel {

    private static final long serialVersionUID = 3310690920372725590L;

    private Runnable fPostRewindTask;

    public PostRewindTaskableListeningConstructListModel(final AConstructTrackingConsoleManager constructTrackingManager,
            final Runnable postRewindTask) {
        super(constructTrackingManager, false);
        // The task is stored and checked before startListening is called, so events delivered once
        // listening begins find it in place.
        fPostRewindTask = postRewindTask;
        
        Assertion.wilyAssert(fPostRewindTask != null);

        startListening();
    }

    protected IGizmoManagerEventListener createNewManagerEventHandler() {
        return new PostRewindTaskManagerEventHandler();
    }

    public class PostRewindTaskManagerEventHandler extends GizmoManagerEventAdapter {

        public void IGizmoManagerEventListener_gizmosRewindComplete(final ThornhillGizmoEvent event) {
            // invokeLater returns at once and the task runs later, behind events already queued on
            // the event thread.
            SwingUtilities.invokeLater(fPostRewindTask);
        }

        public void IGizmoManagerEventListener_gizmoAvailable(final ThornhillGizmoEvent event) {
            // The event is cast to ThornhillConstructEvent, so an event of any other type here
            // would throw ClassCastException.
            noticeConstructAvailableAsync(((ThornhillConstructEvent) event).getThornhillConstruct());
        }

        public void IGizmoManagerEventListener_gizmoDisappeared(final ThornhillGizmoEvent event) {
            noticeConstructDisappearedAsync(((ThornhillConstructEvent) event).getThornhillConstruct());
        }

        public void IGizmoManagerEventListener_gizmosReset(final ThornhillGizmoEvent event) {
            noticeConstructsResetAsync();
        }

    }
}
