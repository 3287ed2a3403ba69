/*
 * Moves alert listener callbacks onto the Swing event dispatch thread. Each overridden listener
 * method is final and only posts a Runnable through SwingUtilities.invokeLater, which later calls
 * the matching protected Sync hook. The hooks are empty, so subclasses override just the ones they
 * need and can touch Swing components there. The hooks run asynchronously, in posting order, after
 * the listener method has already returned.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlertEvent;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlertEventAdapter;

import javax.swing.SwingUtilities;

public class AlertEventSwingAdapter extends ThornhillAlertEventAdapter{
    @Override
    public final void IGizmoEventListener_gizmoDescriptorChanged(final ThornhillGizmoEvent event) {
        // invokeLater queues rather than waits, so the firing thread is not blocked by UI work;
        // the same event reference is handed to the hook later.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                gizmoDescriptorChangedSync(event);
            }
        });
    }

    /**
     * Override point that runs on the dispatch thread; the default does nothing.
     */
    protected void gizmoDescriptorChangedSync(final ThornhillGizmoEvent event) {
    }

    @Override
    public final void IGizmoEventListener_gizmoRewindComplete(final ThornhillGizmoEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                gizmoRewindCompleteSync(event);
            }
        });
    }

    protected void gizmoRewindCompleteSync(final ThornhillGizmoEvent event) {
    }

    @Override
    public final void IGizmoEventListener_gizmoReset(final ThornhillGizmoEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                gizmoResetSync(event);
            }
        });
    }

    protected void gizmoResetSync(final ThornhillGizmoEvent event){
    }

    @Override
    public final void IConstructEventListener_constructEffectiveActivationChanged(final ThornhillConstructEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                constructEffectiveActivationChangedSync(event);
            }
        });
    }

    protected void constructEffectiveActivationChangedSync(final ThornhillConstructEvent event) {
    }

    @Override
    public final void IConstructEventListener_constructEditableStateChanged(final ThornhillConstructEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                constructEditableStateChangedSync(event);
            }
        });
    }

    protected void constructEditableStateChangedSync(final ThornhillConstructEvent event) {
    }

    protected void alertStateChangedSync(final ThornhillAlertEvent event) {
    }
}
