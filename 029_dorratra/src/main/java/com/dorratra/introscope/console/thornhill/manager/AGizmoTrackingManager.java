package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.introscope.client.AConnectionListener;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.ICloseable;
import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.ARewindingBasket;
import com.dorratra.util.event.BasketableNotFoundException;
import com.dorratra.util.event.IBasketListener;
import com.dorratra.util.event.IBasketableListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

/**
 * I grep event interfaces from an {@link EventPumpManager}, and translate them
 * into local events. My subclasses are responsible for describing the provided
 * event interfaces, and instantiating objects that implement those interfaces.
 * <P>
 */
public abstract class AGizmoTrackingManager extends AEventProcessingConsoleManager {
  /**
   * My primary item type.
   */
  private final ItemType fPrimaryItemType;

  /**
   * A map of my known gizmos, by name.
   */
  private final Map<String, AThornhillGizmo> fNameToGizmoMap;

  /**
   * The basket holding my tracked gizmos.
   */
  private final ARewindingBasket fRewindingBasket;

  /**
   * Index into the subclass-provided localization keys array for
   * my primary type name (singular).
   */
  private static final int kPrimaryTypeNameSingularIndex = 0;

  /**
   * Index into the subclass-provided localization keys array for
   * my primary type name (plural).
   */
  private static final int kPrimaryTypeNamePluralIndex = 1;

  /**
   * Must hold at least two entries, the singular key at index 0 and the plural at index 1. A
   * shorter array makes the two key getters throw ArrayIndexOutOfBoundsException. The array is
   * stored as given.
   */
  private String[] fLocalizedPrimaryTypeNamesKeys;

  /**
   * The one monitor for all gizmo tracking. It is also handed to the basket, so the basket and the
   * manager synchronize on the same object.
   */
  private final Object fManagerLock;

  /**
   * A private class instance, so outside code can only lock it through getManagerLock.
   */
  private static class ManagerLock {}

  /**
   * Construct a new gizmo tracking manager.
   *
   * @param localizedPrimaryTypeNamesKeys The localization keys of the names of
   *        my managed type, both singular and plural. A two element array
   *        should be provided, the singular first, then the plural.
   */
  protected <T extends EventListener> AGizmoTrackingManager(
        ThornhillConsole console,
        String nameLocalizationKey,
        EventPumpManager eventPumpManager,
        int eventClassID,
        Class<T> listenerClass,
        String[] localizedPrimaryTypeNamesKeys,
        ItemType primaryESEItemType) {
    super(console, nameLocalizationKey, eventPumpManager, eventClassID, listenerClass);

    fLocalizedPrimaryTypeNamesKeys = localizedPrimaryTypeNamesKeys;
    // Must be assigned before allocateRewindingBasket is called, because getManagerLock reads this
    // field to pass the lock to the basket.
    fManagerLock = new ManagerLock();
    fPrimaryItemType = primaryESEItemType;
    fNameToGizmoMap = new HashMap<String, AThornhillGizmo>();

    // The basket is an inner class of this manager. Its executor and manager events come from this
    // object, which is still under construction here.
    fRewindingBasket = allocateRewindingBasket(getModuleFeedback(), listenerClass, getManagerLock());

      // Register with the console.
    console.registerConsoleManager(this);

      // Register a reset listener with the nexus manager.
    console.getAllManagersHandle().getNexusManager().addConnectionListener(new AConnectionListener(5) {
        // A lost connection drops every tracked gizmo and clears the name map, under the manager
        // lock.
        public void disconnected() {
          AGizmoTrackingManager.this.noticeRemoteReset();
        }

        public String toString() {
          return "Manager connection reset listener " + AGizmoTrackingManager.this.getName();
        }
      });
  }

  protected Object getManagerLock() {
    return fManagerLock;
  }

  public String getPrimaryTypeNameSingularLocalizationKey() {
    return fLocalizedPrimaryTypeNamesKeys[kPrimaryTypeNameSingularIndex];
  }
  public String getPrimaryTypeNamePluralLocalizationKey() {
    return fLocalizedPrimaryTypeNamesKeys[kPrimaryTypeNamePluralIndex];
  }

  public int getPrimaryESEItemType() {
    return fPrimaryItemType.getTypeCookie();
  }

  public ItemType getPrimaryItemType() {
    return fPrimaryItemType;
  }

  public Collection<ItemType> getManagedItemTypes() {
    // A fixed-size single-element list, so callers cannot add to it or remove from it.
    return (Collection<ItemType>) Arrays.asList(new ItemType[] {
      fPrimaryItemType
    });
  }

  /// Access & Lookup

  public AThornhillGizmo lookupThornhillGizmo(AESEGizmoID iOwnerConstructID) {
    // Returns null when no gizmo with this ID is tracked.
    return (AThornhillGizmo) getRewindingBasket().IBasket_lookupValueFromKey(iOwnerConstructID);
  }

  public AThornhillGizmo lookupThornhillGizmo(String name) {
    // A null name yields null rather than a lookup.
    if (name == null) {
      return null;
    }
    synchronized (getManagerLock()) {
      return fNameToGizmoMap.get(name);
    }
  }

  public Map<String, AThornhillGizmo> getNameToGizmosMap() {
    // A read-only copy taken under the manager lock; later tracking and untracking do not show in it.
    synchronized (getManagerLock()) {
      return Collections.unmodifiableMap(new HashMap<String, AThornhillGizmo>(fNameToGizmoMap));
    }
  }

  public AThornhillGizmo findThornhillGizmo(AESEGizmoID iOwnerConstructID) throws ConstructNotFoundException {
    AThornhillGizmo result = lookupThornhillGizmo(iOwnerConstructID);
    if (result == null) {
      // The message is the singular type-name localization key.
      throw new ConstructNotFoundException(getPrimaryTypeNameSingularLocalizationKey());
    }
    return result;
  }

  public AThornhillGizmo findThornhillGizmo(String name) throws ConstructNotFoundException {
    AThornhillGizmo result = lookupThornhillGizmo(name);
    if (result == null) {
      throw new ConstructNotFoundException(
        MessageFormat.format(
          Messages.getString("AGizmoTrackingManager.ElementNotFoundMessage_Log"),
          name),
        new FormattedLocalizableMessage("Construct_Not_Found_With_Name_Error", name));
    }
    return result;
  }



  public Object[] getAllThornhillGizmos(Object[] iCandidateArray) {
    return getRewindingBasket().IBasket_getAllValuesArray(iCandidateArray);
  }
  /**
   * Shared zero-length array, passed as the candidate so no new one is allocated per call.
   */
  private static final AThornhillGizmo[] kEmptyThornhillGizmoArray = new AThornhillGizmo[0];
  public AThornhillGizmo[] getAllThornhillGizmos() {
    return (AThornhillGizmo[]) getAllThornhillGizmos(kEmptyThornhillGizmoArray);
  }
  public Collection<AThornhillGizmo> getAllGizmosCollection() {
    return getRewindingBasket().IBasket_getValues();
  }


  /// Support

  ARewindingBasket getBasket() {
    return getRewindingBasket();
  }
  protected ARewindingBasket getRewindingBasket() {
    return fRewindingBasket;
  }

  /**
   * Add a broadcast listener to a basket, providing
   * a rewind.
   *
   * @see IBasket#addBroadcastListenerWithRewind(IBasketListener, boolean)
   */
  final public ICloseable addBroadcastListenerWithRewind(IBasketListener iBroadcastListener, boolean iShouldHighPerformance) {
    return getRewindingBasket().addBroadcastListenerWithRewind(iBroadcastListener, iShouldHighPerformance);
  }
  /**
   * Add a broadcast listener to a basket, providing
   * a rewind.
   *
   * @see IBasket#addBroadcastListenerWithRewind(IBasketListener)
   */
  final public ICloseable addBroadcastListenerWithRewind(IBasketListener iBasketListener) {
    return getRewindingBasket().addBroadcastListenerWithRewind(iBasketListener);
  }
  /**
   * Removes a broadcast listener from a basket.
   *
   * @see IBasket#removeBroadcastListener(IBasketListener)
   */
  final public void removeBroadcastListener(IBasketListener iBasketListener) {
    Assertion.wilyAssert(iBasketListener != null);
    // Holding the manager lock keeps removal from interleaving with tracking, untracking or reset,
    // which use the same lock.
    synchronized (getManagerLock()) {
      getRewindingBasket().removeBroadcastListener(iBasketListener);
    }
  }

  /**
   * Adds a listener for receiving events from all gizmos, broadcast through the
   * manager itself. Differs from {@link #addBroadcastListenerWithRewind(IBasketListener)}
   * in that local gizmo events are delivered to one manager-wide broadcaster, vs.
   * to a broadcaster per-gizmo.
   *
   * @see #addBroadcastListenerWithRewind(IBasketListener)
   * @see #removeBroadcastAllGizmosListener(IBasketableListener)
   */
  final public void addBroadcastAllGizmosListenerWithRewind(IBasketableListener iBasketableListener) {
    // Broadcast is asynchronous unless requested otherwise.
    addBroadcastAllGizmosListenerWithRewind(iBasketableListener, false);
  }

  final public void addBroadcastAllGizmosListenerWithRewind(IBasketableListener iBasketableListener, boolean isBroadcastSynchronous) {
    Assertion.wilyAssert(iBasketableListener != null);
    getRewindingBasket().addBroadcastAllBasketablesListenerWithRewind(iBasketableListener, isBroadcastSynchronous);
  }

  final public void removeBroadcastAllGizmosListener(IBasketableListener iBasketableListener) {
    Assertion.wilyAssert(iBasketableListener != null);
    getRewindingBasket().removeBroadcastAllBasketablesListener(iBasketableListener);
  }

  /// Implementation

  /**
   * <ol>
   *   <li>Override point for subclass state.
   *   <li>Lobotomize the basket.
   *   <li>Remove all gizmos from name map.
   * </ol>
   */
  private final void resetGizmoTracking() {
    // The subclass hook runs first, while the basket and name map still hold every gizmo, and only
    // then are both emptied. Called only from noticeRemoteReset, under the manager lock.
    doResetGizmoTracking();
    getRewindingBasket().lobotomize();
    fNameToGizmoMap.clear();
  }
  /**
   * Override point to clear any additional state.
   */
  protected void doResetGizmoTracking() {}

  /**
   * Begin tracking a gizmo.
   * <ol>
   *   <li>Add gizmo to mapping for name
   *   <li>Add the gizmo's basketable to the basket
   *   <li>Override point for sub-base derived data
   * </ol>
   */
  private void trackGizmo(AThornhillGizmo iGizmo) {
    synchronized (getManagerLock()) {
      // A second gizmo with the same name replaces the first in the name map.
      fNameToGizmoMap.put(iGizmo.getName(), iGizmo);
      getRewindingBasket().addBasketable(iGizmo.getBasketable());
      // Runs after the gizmo is in both the name map and the basket, still under the lock.
      doTrackGizmo(iGizmo);
    }
  }
  /**
   * Override point to take additional steps once a gizmo starts being tracked by
   * this manager.
   */
  protected void doTrackGizmo(AThornhillGizmo iGizmo) { }

  /**
   * Finish tracking a gizmo.
   * <ol>
   *   <li>Remove tracking from the name map
   *   <li>Remove tracking of the gizmo from basket
   *   <li>Notice disappearance.
   *   <li>Override point for subclasses
   * </ol>
   */
  private void untrackGizmo(AThornhillGizmo iGizmo) {
    synchronized (getManagerLock()) {
      try {
        // The name entry is removed before the basket call. If the basket reports the basketable
        // missing, the map is already cleared; the exception is only logged, and the steps below
        // still run.
        fNameToGizmoMap.remove(iGizmo.getName());
        getRewindingBasket().removeBasketable(iGizmo.getBasketable());
      } catch (BasketableNotFoundException bnfe) {
        // not expected; only logged
        getModuleFeedback().verbose(bnfe);
      }
      // Runs after the gizmo is gone from both the map and the basket, so the hook and listeners
      // see it untracked.
      iGizmo.noticeDisappearance();
      doUntrackGizmo(iGizmo);
    }
  }
  /**
   * Override point to take additional steps once a gizmo stops being tracked by
   * this manager.
   */
  protected void doUntrackGizmo(AThornhillGizmo iGizmo) { }

  /// Event Translation

  /**
   * Allocate typed events for gizmos and for the manager itself.
   */
  protected abstract ThornhillGizmoEvent allocateTypedGizmoEvent(int iBroadcastNonce, AThornhillGizmo iAThornhillGizmo);
  /**
   * Variant carrying two extra event values.
   */
  protected abstract ThornhillGizmoEvent allocateTypedGizmoEvent(int iBroadcastNonce, AThornhillGizmo iAThornhillGizmo, Object iValue1, Object iValue2);
  protected abstract ThornhillGizmoEvent allocateTypedManagerEvent(int iBroadcastNonce);



  /// Construct Instatiation and Tracking

  /**
   * Allocate a new gizmo, given its ID. Should <b>not</b> set
   * tracking (its done automatically).
   * Should simply fill in the initial state
   * and allocate additional subclass specific information.
   */
  protected abstract AThornhillGizmo allocateThornhillGizmo(AESEGizmoID iOwnerConstructID, Object iInitialState);




  /// Local Events from Remote Events

  /**
   * Notice that the container has completed its rewind. Calls
   * {@link #doNoticeContainerRewindComplete()} under the manager lock.
   */
  protected void noticeContainerRewindComplete() {
    synchronized (getManagerLock()) {
      doNoticeContainerRewindComplete();
    }
  }
  protected void doNoticeContainerRewindComplete() {}



  protected AThornhillGizmo noticeRemoteGizmoAvailable(AESEGizmoID iOwnerConstructID, Object iInitialState) {
    // Allocation happens outside the lock. Only the tracking step is synchronized.
    AThornhillGizmo newLocalGizmo = allocateThornhillGizmo(iOwnerConstructID, iInitialState);
    trackGizmo(newLocalGizmo);
    return newLocalGizmo;
  }

  protected void noticeRemoteGizmoDisappearance(AESEGizmoID iGizmoID) {
    // Lookup and untrack share one synchronized block, so the gizmo cannot be removed in between.
    // Re-entering the same monitor in untrackGizmo is allowed because Java monitors are reentrant.
    synchronized (getManagerLock()) {
      AThornhillGizmo localGizmo = lookupThornhillGizmo(iGizmoID);
      Assertion.wilyAssert(localGizmo != null);
      untrackGizmo(localGizmo);
    }
  }


  /**
   * Notice a remote gizmo has completed a rewind; asserts that the
   * gizmo is tracked locally.
   */
  protected void noticeRemoteGizmoRewindComplete(AESEGizmoID iGizmoID) {
    synchronized (getManagerLock()) {
      AThornhillGizmo localGizmo = lookupThornhillGizmo(iGizmoID);
      // Only checks that the gizmo is tracked; nothing else happens.
      Assertion.wilyAssert(localGizmo != null);
    }
  }

    /// Event dispatch support

  protected class WorkstationGizmoBasket extends ARewindingBasket {
    public <T extends EventListener> WorkstationGizmoBasket(IModuleFeedbackChannel iSimpleModuleFeedbackChannel, Class<T> iBasketListenerClass, Object iLockMonitor) {
      super(iSimpleModuleFeedbackChannel, iBasketListenerClass, iLockMonitor);
    }

    // super
    public Executor getExecutor() {
      // Basket events are dispatched on this manager's event pump.
      return getEventPump();
    }

    // IBasket
    public AListenerEvent IBasket_allocateBasketEvent(int iBroadcastNonce) {
      // Events raised by the basket itself are manager-level events, not per-gizmo events.
      return allocateTypedManagerEvent(iBroadcastNonce);
    }


  }
  /// Reset and Remote Sync

  /**
   * Perform my reset. Cause all state to be reset and released.
   */
  private void noticeRemoteReset() {
    synchronized (getManagerLock()) {
      resetGizmoTracking();
    }
  }

  /**
   * Final, because the constructor calls it and subclasses must not change the basket type.
   */
  protected final <T extends EventListener> ARewindingBasket allocateRewindingBasket(IModuleFeedbackChannel iSimpleModuleFeedbackChannel, Class<T> iBasketListenerClass, Object iLockMonitor) {
    return new WorkstationGizmoBasket(iSimpleModuleFeedbackChannel, iBasketListenerClass, iLockMonitor);
  }

}
