/*
 * Tracks feature constructs for the console and caches three system-wide settings from them:
 * whether database services are available, whether to show total duration, and the master clock
 * quantum in seconds. A listener registered in the constructor passes each descriptor-change
 * callback to trackOneTimeHACKFeature. That method picks the matching track method by feature
 * name, which updates the cached field the public getters return. The base class calls the
 * allocate methods to build features and ThornhillFeatureEvent objects.
 * EnforceDatabaseAvailableAction keeps its own listener so its enabled state follows the database
 * setting, and it refuses to run while that setting is false.
 */
package com.dorratra.introscope.console.thornhill.manager.feature;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.feature.IFeatureService;
import com.dorratra.introscope.spec.server.descriptor.ESEFeatureDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEFeatureID;
import com.dorratra.introscope.spec.server.type.FeatureItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.ContainerSupport;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.awt.event.ActionEvent;

public class FeatureManager extends AConstructTrackingConsoleManager<ESEFeatureDescriptor>
{
  /**
   * Setting names compared against feature names; fields declared in an interface are implicitly
   * static and final, so these act as constants.
   */
  interface kKeys
  {
    public final String kSetting_Database_Available = "introscope.enterprisemanager.database.available";
    public final String kSetting_ShowTotalDuration = "introscope.workstation.transactiontracer.showTotalDuration";
    public final String kSetting_MasterClockResolution = "introscope.enterprisemanager.timeslice.quantumInSeconds";
  }

  /**
   * False until a feature named by kSetting_Database_Available is seen; only
   * trackDatabaseServicesFeature writes it.
   */
  private boolean fDatabaseServicesAvailable;
  /**
   * False until a feature named by kSetting_ShowTotalDuration is seen; only
   * trackShowTotalDurationFeature writes it.
   */
  private boolean fShowTotalDuration;

  public FeatureManager(ThornhillConsole console, EventPumpManager eventPumpManager)
  {
    // ThornhillFeatureEvent passes the same 1012 to its own base class, so events and manager
    // carry the same number.
    super(console,
        "Feature_Subsystem_Name",
        eventPumpManager,
        1012,
        IGizmoManagerEventListener.class,
        new String[] {"Feature_Noun", "Features_Plural_Noun"},
        FeatureItemType.kFeatureItemType);

    infoSubsystemStarting();

    /* Listens for feature adds and changes to pick up the system-wide
       settings this manager tracks. */
    addBroadcastAllGizmosListenerWithRewind(new OneTimeHACKFeatureListener());

    infoSubsystemInitialized();
  }

  /**
   * Returned to the base class as the service type that supplies feature state.
   */
  @Override
  protected Class getStateServiceClass()
  {
    return IFeatureService.class;
  }
  /**
   * Casts the base lookup result; the find variants below declare ConstructNotFoundException, and
   * these declare none.
   */
  public ThornhillFeature lookupFeature(ESEFeatureID featureID)
  {
    return (ThornhillFeature) lookupThornhillConstruct(featureID);
  }

  public ThornhillFeature lookupFeature(String constructName)
  {
    return (ThornhillFeature) lookupThornhillConstruct(constructName);
  }

  public ThornhillFeature findFeature(ESEFeatureID featureID) throws ConstructNotFoundException
  {
    return (ThornhillFeature) findThornhillConstruct(featureID);
  }

  public ThornhillFeature findFeature(String constructName) throws ConstructNotFoundException
  {
    return (ThornhillFeature) findThornhillConstruct(constructName);
  }

  /**
   * Reports true to the base class as the default activation state.
   */
  @Override
  public boolean getDefaultInitialActivationState()
  {
    return true;
  }

  /**
   * Factory hook: the ID is downcast to ESEFeatureID, so any other ID type raises
   * ClassCastException.
   */
  @Override
  protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID construct, ESEFeatureDescriptor initialDescriptor)
  {
    return new ThornhillFeature(this, (ESEFeatureID) construct, initialDescriptor);
  }

  /**
   * Builds an event with only a type and no feature, used for the rewind-finished notice.
   */
  protected ThornhillEvent allocateTypedRewindFinishedEvent(int rewindEventType)
   {
     return new ThornhillFeatureEvent(rewindEventType);
   }

  /**
   * Each of these overloads downcasts the construct to ThornhillFeature and forwards the arguments
   * unchanged to the matching ThornhillFeatureEvent constructor.
   */
  @Override
  protected ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct construct)
  {
    return new ThornhillFeatureEvent(eventType, (ThornhillFeature) construct);
  }

  @Override
  protected ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct construct, ESEFeatureDescriptor currentDescriptor, ESEFeatureDescriptor previousDescriptor)
  {
    return new ThornhillFeatureEvent(eventType, (ThornhillFeature) construct, currentDescriptor, previousDescriptor);
  }

  @Override
  public ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct construct, boolean currentState, boolean previousState)
  {
    return new ThornhillFeatureEvent(eventType, (ThornhillFeature) construct, currentState, previousState);
  }

  @Override
  public ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct construct, boolean currentActivationState, boolean previousActivationState, boolean currentEditableState, boolean previousEditableState)
  {
    return new ThornhillFeatureEvent(eventType, (ThornhillFeature) construct, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
  }

  @Override
  protected ThornhillGizmoEvent allocateTypedManagerEvent(int eventType)
  {
    return new ThornhillFeatureEvent(eventType);
  }

  /**
   * Reflects the last database-available descriptor seen, or false before any has arrived.
   */
  public boolean databaseServicesAvailable()
  {
    return fDatabaseServicesAvailable;
  }

  public boolean showTotalDuration()
  {
    return fShowTotalDuration;
  }

  /**
   * Sets the flag only when the name matches; new Boolean(value) unboxes to true only for "true"
   * in any letter case, so null or other text gives false.
   */
  private void trackShowTotalDurationFeature(ThornhillFeature feature)
  {
    String name = feature.getName();

    String value = feature.getValue();

    feature.getESEType();

    if (name.equals(kKeys.kSetting_ShowTotalDuration))
    {
      fShowTotalDuration = new Boolean(value);
    }
  }


  /**
   * Looks the setting up by name, so it throws ConstructNotFoundException if no feature of that
   * name is tracked.
   */
  public ThornhillFeature getDatabaseAvailableFeature() throws ConstructNotFoundException
  {
    return findFeature(kKeys.kSetting_Database_Available);
  }

  /**
   * Each call builds a new action with its own registered listener, which that action's doTearDown
   * removes.
   */
  public IExtendedAction getDatabaseAvailableEnforcementAction()
  {
    return new EnforceDatabaseAvailableAction();
  }

  /**
   * Stays at 15 until a master-clock feature arrives and trackMasterClockQuantumInSecondsFeature
   * overwrites it.
   */
  private int fMasterClockQuantumInSeconds = 15;
  public int getMasterClockQuantumInSeconds()
  {
    return fMasterClockQuantumInSeconds;
  }
  /**
   * Converts the cached seconds, for example the default 15, through
   * Frequency.getFrequencyInSeconds.
   */
  public Frequency getMasterClockQuantumFrequency()
  {
    return Frequency.getFrequencyInSeconds(getMasterClockQuantumInSeconds());
  }
  private void trackDatabaseServicesFeature(ThornhillFeature feature)
  {
    String name = feature.getName();

    String value = feature.getValue();

    int eseType = feature.getESEType();

    if (name.equals(kKeys.kSetting_Database_Available))
    {

        // Checked only when assertions are enabled; otherwise a feature of any type is still read
        // as a boolean.
        assert eseType == 6;

        fDatabaseServicesAvailable = new Boolean(value);
    }

  }
  private void trackMasterClockQuantumInSecondsFeature(ThornhillFeature feature)
  {
    String name = feature.getName();

    String value = feature.getValue();

    int eseType = feature.getESEType();

    if (name.equals(kKeys.kSetting_MasterClockResolution))
    {

        assert eseType == 17;

        // A non-numeric value makes Integer.valueOf throw NumberFormatException before the field
        // is written, so the previous quantum stays; a value of "30" sets it to 30.
        fMasterClockQuantumInSeconds = Integer.valueOf(value);
    }

  }

  /**
   * Logs every feature seen, then dispatches by name; names matching none of the three settings
   * are only logged. Each called method tests the name again, so it also works when called
   * directly.
   */
  private void trackOneTimeHACKFeature(ThornhillFeature feature)
  {
    String featureName = feature.getName();
    getModuleFeedback().debug( Messages.getString("FeatureManager.SawFeature_Log", featureName));

    if (featureName.equals(kKeys.kSetting_Database_Available))
      trackDatabaseServicesFeature(feature);

    else if (featureName.equals(kKeys.kSetting_ShowTotalDuration))
      trackShowTotalDurationFeature(feature);

    else if (featureName.equals(kKeys.kSetting_MasterClockResolution))
      trackMasterClockQuantumInSecondsFeature(feature);


  }

  /**
   * Overrides only the descriptor-changed callback; other construct events fall through to the
   * adapter's defaults.
   */
  private class OneTimeHACKFeatureListener extends ThornhillFeatureEventAdapter
  {
     @Override
     public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent gizmoEvent)
    {
      ThornhillFeatureEvent event = castThornhillEventToThornhillFeatureEvent(gizmoEvent);
      ThornhillFeature feature = event.getThornhillFeature();

      trackOneTimeHACKFeature(feature);

    }
  }

  /**
   * Its enabled state follows the database setting through its own listener, and triggering it
   * while database services are unavailable throws ExtendedActionException.
   */
  private class EnforceDatabaseAvailableAction extends AOneWayExtendedAction
  {
    private static final long serialVersionUID = -1952938767828574236L;
    MyFeatureListener fFeatureListener;

    EnforceDatabaseAvailableAction()
    {
      init();
    }
    /**
     * Kept separate from the constructor so clone can give each copy a fresh listener.
     */
    private void init()
    {
      fFeatureListener = new MyFeatureListener();
      addBroadcastAllGizmosListenerWithRewind(fFeatureListener);

    }
    /**
     * Checks the manager's cached flag at trigger time, not the action's enabled state.
     */
    public void doTriggerAction(ActionEvent e) throws ExtendedActionException
    {
      if (!databaseServicesAvailable())
      {
        ILocalizableMessage message = new SimpleLocalizableMessage("Database_Services_Not_Available_Error");
        throw new ExtendedActionException(this, Messages.getString("FeatureManager.ExtendedActionException_Log"), message);
      }
    }
    /**
     * Removes this action's listener so the manager stops sending it events after teardown.
     */
    @Override
    public void doTearDown()
    {
      removeBroadcastAllGizmosListener(fFeatureListener);

      super.doTearDown();
    }

    /**
     * super.clone copies the listener reference, and that listener is bound to the original
     * action. init replaces it with a listener bound to the clone and registers it, so each action
     * updates its own enabled state and removes its own listener.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
      EnforceDatabaseAvailableAction clonedAction = (EnforceDatabaseAvailableAction) super.clone();
      clonedAction.init();
      return clonedAction;

    }

    /**
     * Enables or disables the action from the manager's cached flag.
     */
    public void syncState()
    {
      ContainerSupport.setEnabled(this, databaseServicesAvailable());

    }

    /**
     * Starts from the manager's cached flag and overrides it with the event's value when the event
     * is for the database feature. The result therefore does not depend on whether the manager's
     * own listener has handled the same event yet. Any other feature event re-applies the cached
     * flag.
     */
    private void figureOutIfDatabaseAvailableFromFeatureEvent(ThornhillFeature feature)
    {
      String name = feature.getName();

      String value = feature.getValue();

      int eseType = feature.getESEType();

      boolean newDatabaseServicesAvailable = databaseServicesAvailable();

      if (name.equals(kKeys.kSetting_Database_Available))
      {
        assert eseType == 6;

        newDatabaseServicesAvailable = new Boolean(value);

      }

      ContainerSupport.setEnabled(this, newDatabaseServicesAvailable);

    }

    /**
     * An inner class bound to the enclosing action, so the events it receives change that action's
     * enabled state.
     */
    private class MyFeatureListener extends ThornhillFeatureEventAdapter
    {
      @Override
      public void IGizmoEventListener_gizmoDescriptorChanged(ThornhillGizmoEvent gizmoEvent)
      {
        ThornhillFeatureEvent event = castThornhillEventToThornhillFeatureEvent(gizmoEvent);
        ThornhillFeature feature = event.getThornhillFeature();

        figureOutIfDatabaseAvailableFromFeatureEvent(feature);
      }
    }
  }
}
