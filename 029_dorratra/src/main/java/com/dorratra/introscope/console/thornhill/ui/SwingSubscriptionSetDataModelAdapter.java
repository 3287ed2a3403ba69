/*
 * Moves events from a journaled subscription set data model onto the Swing event thread and
 * refires them through the superclass notifications. The filter listener returned by the public
 * getter receives the data model once. It attaches a JournaledDataModelEventListener to that
 * model, and that listener reposts each model callback with SwingUtilities.invokeLater to a
 * private handle method. Most handle methods fire only while fNotificationsEnabled is true, and
 * they first store the event's marker in fEventMarker. A data-model-behind report through the
 * public handler turns notifications off until a task queued on the event pump and then on the
 * Swing queue turns them back on and fires an entire-set change.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.util.subscription.AJournaledSubscriptionSetDataModelEventListener;
import com.dorratra.introscope.util.subscription.AJournaledSubscriptionSetFilterEventListener;
import com.dorratra.introscope.util.subscription.ASubscriptionSetDataModel;
import com.dorratra.introscope.util.subscription.ASubscriptionSetDataModelAdapter;
import com.dorratra.introscope.util.subscription.IJournaledSubscriptionSetDataModel;
import com.dorratra.introscope.util.subscription.IJournaledSubscriptionSetFilterEventListener;
import com.dorratra.introscope.util.subscription.ISubscriptionSetDataModelListener;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetDataModelEvent;
import com.dorratra.introscope.util.subscription.JournaledSubscriptionSetFilterEvent;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import javax.swing.SwingUtilities;

public class SwingSubscriptionSetDataModelAdapter extends
	ASubscriptionSetDataModelAdapter {

	/**
	 * Notifications start enabled, so the first events after the model is attached are delivered
	 * rather than dropped.
	 */
	public SwingSubscriptionSetDataModelAdapter(EventPump eventPump) {
		super(eventPump);
		setNotificationsEnabled(true);
		fFilterEventListener = new FilterEventListener();
	}
	
	/**
	 * This listener must be registered with the filter, because it is the only place in the code
	 * shown where the adapter attaches itself to a data model.
	 */
	public final IJournaledSubscriptionSetFilterEventListener IJournaledSubscriptionSetFilterEventHandler_getFilterEventListener() {
		return fFilterEventListener;
	}
	
	/**
	 * The Swing assertion holds for every caller here, since each handle method runs from a
	 * SwingUtilities.invokeLater runnable.
	 */
	private void setEventMarker(EventMarker eventMarker) {
		SwingAssertion.assertSwingSafe();
		fEventMarker = eventMarker;
	}
	
	/**
	 * Each handle method sets this just before its fire call, so while that fire runs it returns
	 * the marker of the event being delivered.
	 */
	protected EventMarker getEventMarker() {
		return fEventMarker;
	}
	
	private void setNotificationsEnabled(boolean enabled) {
		fNotificationsEnabled = enabled;
	}
	
	private boolean notificationsEnabled() {
		return fNotificationsEnabled;
	}
	
	/**
	 * This fires behind once, then disables notifications, so repeated behind reports before the
	 * resync do nothing and at most one resync task is pending. The queued task hops from the
	 * event pump to the Swing thread, re-enables notifications and fires an entire-set change
	 * stamped with the marker the pump supplies.
	 */
	public void ISubscriptionSetDataModelAdapter_handleDataModelBehind() {
		SwingAssertion.assertSwingSafe();

		if (notificationsEnabled()) {
			fireDataModelBehind();
			setNotificationsEnabled(false);
			getEventPump().invokeLater(new IEventMarkedRunnable() {
				public void IEventMarkedRunnable_run(final EventMarker eventMarker) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Re-enabling must happen before handleEntireSetChanged, because that
							// method drops its event while notifications are off.
							if (!notificationsEnabled()) {
								setNotificationsEnabled(true);
								handleEntireSetChanged(eventMarker);
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * While notifications are disabled the model is not passed to setDataModel at all, and the
	 * event marker is left unchanged.
	 */
	private void handleSetDataModel(EventMarker eventMarker, IJournaledSubscriptionSetDataModel dataModel) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			setDataModel(dataModel);
		}
	}
	
	private void handleEntireSetChanged(EventMarker eventMarker) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			fireEntireSetChanged();
		}
	}
	
	private void handleSubscriptionChanged(EventMarker eventMarker, int subscriptionIndex) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			fireSubscriptionChanged(subscriptionIndex);
		}
	}
	
	/**
	 * The listener array was captured on the delivering thread before the hop, so listeners added
	 * or removed in between do not change who hears this insertion.
	 */
	private void handleSubscriptionInserted(EventMarker eventMarker, int subscriptionIndex, ISubscriptionSetDataModelListener[] listenerSnapshot) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			fireSubscriptionInserted(subscriptionIndex, listenerSnapshot);		
		}
	}

	private void handleSubscriptionRemoved(EventMarker eventMarker, int subscriptionIndex, ISubscriptionSetDataModelListener[] listenerSnapshot) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			fireSubscriptionRemoved(subscriptionIndex, listenerSnapshot);	
		}
	}

	private void handleSubscriptionMoved(EventMarker eventMarker, int oldIndex, int newIndex) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			fireSubscriptionMoved(oldIndex, newIndex);
		}
	}

	private void handleDatasetChanged(EventMarker eventMarker, int datasetIndex) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			fireDatasetChanged(datasetIndex);
		}
	}
	
	private void handleQuantumChanged(EventMarker eventMarker, long quantum) {
		if (notificationsEnabled()) {
			setEventMarker(eventMarker);
			fireQuantumChanged(quantum);
		}
	}

	/**
	 * The batch event does not update the event marker, so during this fire getEventMarker still
	 * returns the previous event's marker.
	 */
	private void handleStartBatch() {
		// doesn't seem to make sense to check notificationsEnabled() for this
		fireStartBatch();
	}
	
	private void handleFinishBatch() {
		// doesn't seem to make sense to check notificationsEnabled() for this
		fireFinishBatch();
	}
	
	/**
	 * Unlike the public handler, this neither disables notifications nor schedules a resync, and
	 * it leaves the event marker unchanged.
	 */
	private void handleDataModelBehind() {
		if (notificationsEnabled()) {
			fireDataModelBehind();
		}
	}
	
	/**
	 * Each callback captures the final event reference and reads its fields only inside the Swing
	 * runnable, so the model thread does no adapter work.
	 */
	private final class JournaledDataModelEventListener extends
			AJournaledSubscriptionSetDataModelEventListener {

		public void IJournaledSubscriptionSetDataModelEventListener_entireSetChanged(final JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleEntireSetChanged(event.getEventMarker());
				}
			});
		}

		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionChanged(final JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSubscriptionChanged(event.getEventMarker(), event.getSubscriptionIndex());
				}
			});
		}

		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionInserted(final JournaledSubscriptionSetDataModelEvent event) {
			// The snapshot is taken here, before the hop, so the insert notification goes to
			// listeners registered when the model reported it.
			final ISubscriptionSetDataModelListener[] listenerSnapshot = SwingSubscriptionSetDataModelAdapter.this.getSnapshotOfListeners();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSubscriptionInserted(event.getEventMarker(), event.getSubscriptionIndex(), listenerSnapshot);
				}
			});
		}

		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionRemoved(final JournaledSubscriptionSetDataModelEvent event) {
			final ISubscriptionSetDataModelListener[] listenerSnapshot = SwingSubscriptionSetDataModelAdapter.this.getSnapshotOfListeners();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSubscriptionRemoved(event.getEventMarker(), event.getSubscriptionIndex(), listenerSnapshot);
				}
			});
		}
		
		public void IJournaledSubscriptionSetDataModelEventListener_subscriptionMoved(final JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSubscriptionMoved(event.getEventMarker(), event.getOldSubscriptionIndex(), event.getNewSubscriptionIndex());
				}
			});
		}

		/**
		 * The data-changed event's subscription index is passed on as the dataset index.
		 */
		public void IJournaledSubscriptionSetDataModelEventListener_dataChanged(final JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleDatasetChanged(event.getEventMarker(), event.getSubscriptionIndex());
				}
			});
		}

		public void IJournaledSubscriptionSetDataModelEventListener_startBatch(
				JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleStartBatch();
				}
			});
		}
		
		public void IJournaledSubscriptionSetDataModelEventListener_finishBatch(
				JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleFinishBatch();
				}
			});
		}

		public void IJournaledSubscriptionSetDataModelEventListener_dataModelBehind(
				JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleDataModelBehind();
				}
			});
		}
		
		public void IJournaledSubscriptionSetDataModelEventListener_quantumChanged(
				final JournaledSubscriptionSetDataModelEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleQuantumChanged(event.getEventMarker(), event.getQuantum());
				}
			});
		}

	}

	/**
	 * Receives the data model from the filter and attaches the adapter to it; fHasDataModel guards
	 * against attaching a second model.
	 */
	private class FilterEventListener extends AJournaledSubscriptionSetFilterEventListener {
		private boolean fHasDataModel = false;

		public void IJournaledSubscriptionSetFilterEventListener_setDataModel(final JournaledSubscriptionSetFilterEvent event) {
			// This is checked only when Java assertions are enabled; otherwise a second call
			// attaches another event listener to the new model.
			assert(fHasDataModel == false);
			fHasDataModel = true;				
			// Registration happens on the calling thread, while the data model is handed to the
			// superclass later on the Swing thread.
			event.getDataModel().IJournaledSubscriptionSetDataModel_addEventListener(new JournaledDataModelEventListener());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					handleSetDataModel(event.getEventMarker(), event.getDataModel());
				}
			});
		}

		/**
		 * A clear request is routed to Assertion.wilyFail, since the adapter only supports
		 * attaching a model.
		 */
		public void IJournaledSubscriptionSetFilterEventListener_clearDataModel(JournaledSubscriptionSetFilterEvent event) {
			// this shouldn't happen
			Assertion.wilyFail();
		}
		
	}

	private final IJournaledSubscriptionSetFilterEventListener fFilterEventListener;
	private EventMarker fEventMarker;
	/**
	 * False only between a public data-model-behind report and the Swing-thread resync that
	 * follows it.
	 */
	private boolean fNotificationsEnabled;

}
