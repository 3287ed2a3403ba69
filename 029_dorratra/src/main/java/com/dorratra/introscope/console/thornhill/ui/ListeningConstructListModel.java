/*
 * Keeps a construct list model in step with a construct tracking manager through two listeners.
 * One hears manager broadcasts: a construct becoming available, disappearing, all constructs being
 * reset, and a rewind finishing. The other hears changes to a single construct: its descriptor,
 * its effective activation and its editable state. Each event is forwarded to a notice...Async
 * method. The rewind-complete case is posted to the Swing event thread, where the overridable
 * noticeRewindCompleteSync hook runs. startListening registers both listeners with rewind, and
 * teardown removes them.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.GizmoManagerEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.IGizmoEventListener;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;

import javax.swing.SwingUtilities;

public class ListeningConstructListModel<D extends IDescriptor> extends ConstructListModel<D> {
	/**
	 * Generated
	 */
	private static final long serialVersionUID = -4485475796576144845L;
	private final AConstructTrackingConsoleManager fConstructTrackingManager;

	private final IGizmoEventListener fChangeListener;
	private final IGizmoManagerEventListener fManagerEventHandler;

	/**
	 * Both listeners are built before startListening can run, because that method registers them.
	 * Passing false lets a subclass finish its own setup and call startListening itself.
	 * createNewManagerEventHandler is called here, during construction, so an override runs before
	 * the subclass's own field initializers.
	 */
	protected ListeningConstructListModel(
		AConstructTrackingConsoleManager constructTrackingManager,
		boolean startListeningImmediately) {
		super(constructTrackingManager);
		fConstructTrackingManager = constructTrackingManager;
		fManagerEventHandler = createNewManagerEventHandler();
		fChangeListener =
			constructTrackingManager.createTypedConstructEventListener(new ConstructChangeEventHandler());
			if (startListeningImmediately) {
				startListening();
			}
	}
	public ListeningConstructListModel(AConstructTrackingConsoleManager constructTrackingManager) {
		this(constructTrackingManager, true /* start listening immediately */);
	}

	/**
	 * Unregisters both listeners before the superclass teardown, so no broadcast reaches the model
	 * while its state is being torn down.
	 */
	public void teardown() {
		fConstructTrackingManager.removeBroadcastListener(fManagerEventHandler);
		fConstructTrackingManager.removeBroadcastAllGizmosListener(fChangeListener);
		super.teardown();
	}

	/**
	 * The manager handler is registered first, then the change listener, both with rewind. The
	 * manager handler's gizmosRewindComplete callback is what leads to noticeRewindCompleteSync.
	 */
	protected void startListening() {
		fConstructTrackingManager.addBroadcastListenerWithRewind(fManagerEventHandler);
		fConstructTrackingManager.addBroadcastAllGizmosListenerWithRewind(fChangeListener);
	}

	/**
	 * Overridable factory for the manager broadcast listener; the constructor calls it, so it runs
	 * before the subclass is fully built.
	 */
	protected IGizmoManagerEventListener createNewManagerEventHandler() {
		return new ManagerEventHandler();
	}

	/**
	 * Each available or disappeared event is cast to ThornhillConstructEvent to reach its
	 * construct, so the manager must send that event type to these callbacks.
	 */
	public class ManagerEventHandler extends GizmoManagerEventAdapter {

		public void IGizmoManagerEventListener_gizmoAvailable(ThornhillGizmoEvent event) {
			noticeConstructAvailableAsync(((ThornhillConstructEvent) event).getThornhillConstruct());
		}

		public void IGizmoManagerEventListener_gizmoDisappeared(ThornhillGizmoEvent event) {
			noticeConstructDisappearedAsync(((ThornhillConstructEvent) event).getThornhillConstruct());
		}

		public void IGizmoManagerEventListener_gizmosReset(ThornhillGizmoEvent event) {
			noticeConstructsResetAsync();
		}

		public void IGizmoManagerEventListener_gizmosRewindComplete(ThornhillGizmoEvent event) {
			noticeRewindCompleteAsync();
		}
	}


	/**
	 * Posts to the Swing event thread, so the hook runs there after anything already queued on
	 * that thread.
	 */
	private void noticeRewindCompleteAsync() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				noticeRewindCompleteSync();
			}
		});
	}

	/**
	 * Empty by default; subclasses override it to act once the rewind has finished.
	 */
	protected void noticeRewindCompleteSync() {
	}

	/**
	 * Descriptor changes pass both the construct and its previous descriptor, cast unchecked to D.
	 * Activation and editable-state changes pass only the construct.
	 */
	public class ConstructChangeEventHandler extends ConstructEventAdapter {
		public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent event) {
			noticeConstructDescriptorChangedAsync(((ThornhillConstructEvent) event).getThornhillConstruct(), (D) ((ThornhillConstructEvent) event).getPreviousESEDescriptor());
		}

		public void IConstructEventListener_constructEffectiveActivationChanged(ThornhillConstructEvent event) {
			noticeConstructChangedAsync(event.getThornhillConstruct());
		}

		public void IConstructEventListener_constructEditableState(ThornhillConstructEvent event) {
			noticeConstructChangedAsync(event.getThornhillConstruct());
		}
	}
}
