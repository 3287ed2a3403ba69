/*
 * Owns one EventPump per manager and routes all event posting and task execution through it.
 * Remote server events come in through the handler method and are broadcast on this manager's own
 * ListenerTracker, while other callers pass their own tracker to the post methods. The class also
 * serves as an Executor by handing runnables to the same pump, so submitted work and posted events
 * reach one shared pump.
 */
package com.dorratra.introscope.console.thornhill.manager.eventpump;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.IServerAwareEventHandler;
import com.dorratra.introscope.spec.server.event.ESEEvent;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.BadEventException;
import com.dorratra.util.event.DefaultStableEventMarkerTracker;
import com.dorratra.util.event.EventPump;
import com.dorratra.util.event.ITrackableListener;
import com.dorratra.util.event.ListenerTracker;

import java.util.concurrent.Executor;

/**
 *  Exposes a shared event pump and forwards remote server events to the event pump.
 *
 */
public class EventPumpManager extends AThornhillConsoleManager implements IServerAwareEventHandler, Executor {
  /**
   * Field initializers run after the superclass constructor returns, so getModuleFeedback is
   * already usable here.
   */
  private EventPump fEventPump = new EventPump(Messages.getString("EventPumpManager.EventPumpName_Log"), getModuleFeedback(), new DefaultStableEventMarkerTracker());   //$NON-NLS-1$
  private ListenerTracker fListenerTracker;

  public EventPumpManager(ThornhillConsole console) {
    super(console, "Event_Pump_Subsystem");     //$NON-NLS-1$
    initLog();
    // This tracker is used only for remote server events; it stays null until this line runs, so
    // remote events must not arrive before construction finishes.
    fListenerTracker = new ListenerTracker(getModuleFeedback(), Messages.getString("EventPumpManager.ListenerTracker_Log"), Object.class);    //$NON-NLS-1$
  }

  public EventPump getEventPump() {
    return fEventPump;
  }
  
  // IServerAwareEventHandler implementation
  public void IServerAwareEventHandler_handleRemoteServerEvent(ESEEvent event) throws BadEventException {
    // Remote events go only to listeners registered on this manager's own tracker, never to
    // trackers supplied by callers.
    this.postBroadcastEvent(fListenerTracker, event);
  }
  
  public void postBroadcastEvent(ListenerTracker tracker, AListenerEvent event) {
    fEventPump.postBroadcastEvent(tracker, event);
  }

  public void postTargetedEvent(ListenerTracker tracker, ITrackableListener specificListener, AListenerEvent event) {
    fEventPump.postTargetedEvent(tracker, specificListener, event);
  }

  public void postAddBroadcastListener(ListenerTracker tracker, ITrackableListener specificListener) {
    fEventPump.postAddBroadcastListener(tracker, specificListener);
  }

  public void postRemoveBroadcastListener(ListenerTracker tracker, ITrackableListener specificListener) {
    fEventPump.postRemoveBroadcastListener(tracker, specificListener);
  }
  
  private void initLog() {
  }
  
  
  /* (non-Javadoc)
   * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
   */
  public void execute(Runnable runnable) {
    // Executing here means the runnable goes to the same pump as the events posted through this
    // manager.
    getEventPump().execute(runnable);
  }
}
