/*
 * Console-side manager for SNMP collection constructs, built on a generic bundled-construct
 * tracking manager. It supplies the SNMP-specific pieces that manager needs: the state service
 * interface, the descriptor factory, a factory for ThornhillSnmpCollection objects and factories
 * for typed events. Its typed lookup methods cast the generic results to ThornhillSnmpCollection.
 * It keeps the MetricGroupingManager so that each collection can resolve the metric grouping it
 * tracks. It also forwards MIB publishing to the server connection and builds two UI actions: one
 * fails when no collection exists, the other is enabled according to SNMP service availability.
 */
package com.dorratra.introscope.console.thornhill.manager.snmp;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.snmp.ISnmpCollectionService;
import com.dorratra.introscope.spec.server.beans.snmp.SnmpException;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESESnmpCollectionID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.awt.event.ActionEvent;

/**
 * SnmpCollection Console Manager.
 */
public class SnmpCollectionManager extends ABundledConstructTrackingConsoleManager<ESESnmpCollectionDescriptor>
{
  /**
   * Set once in the constructor and read by ThornhillSnmpCollection through
   * getMetricGroupingManager when it resolves its tracked metric grouping.
   */
  private MetricGroupingManager fMetricGroupingManager;
  
  public SnmpCollectionManager (ThornhillConsole thornhillConsole, 
      EventPumpManager eventPumpManager,
      BundleManager bundleManager,
      MetricGroupingManager metricGroupingManager)
  {
    // The number 1017 here must stay equal to the one every ThornhillSnmpCollectionEvent
    // constructor passes on, so the manager and its events use the same value. The two string keys
    // give the singular and plural noun.
    super (thornhillConsole, 
        "SnmpCollection_Subsystem", 
        eventPumpManager, 
        1017, 
        IGizmoManagerEventListener.class, 
        new String[] {"SnmpCollection_Noun",
                      "SnmpCollection_Plural_Noun"}, 
        SnmpCollectionItemType.kSnmpCollectionItemType,
        bundleManager);
    
    // The start and initialized notices bracket the only SNMP-specific setup, which is storing the
    // metric grouping manager.
    infoSubsystemStarting ();
    fMetricGroupingManager=metricGroupingManager;
    infoSubsystemInitialized ();
  }

  /**
   * Names ISnmpCollectionService as the remote service type. getServerConnection results are used
   * below for publishMib and isSnmpServiceAvailable.
   */
  protected Class getStateServiceClass ()
  {
    return ISnmpCollectionService.class;
  }
  
  /**
   * itemType is ignored. Every item type gets the SNMP collection descriptor factory.
   */
  public IBundledDescriptorFactory getBundledDescriptorFactory (ItemType itemType)
  {
    return ESESnmpCollectionDescriptor.getDescriptorFactory ();
  }
  
  /**
   * The find variants declare ConstructNotFoundException, while the lookup variants declare none.
   * The casts hold for constructs built by allocateThornhillConstruct, which creates only
   * ThornhillSnmpCollection.
   */
  public ThornhillSnmpCollection lookupSnmpCollection (ESESnmpCollectionID snmpCollectionID)
  {
    return (ThornhillSnmpCollection) lookupThornhillConstruct (snmpCollectionID);
  }
  
  public ThornhillSnmpCollection lookupSnmpCollection (String name)
  {
    return (ThornhillSnmpCollection) lookupThornhillConstruct (name);
  }
  
  public ThornhillSnmpCollection findSnmpCollection (ESESnmpCollectionID snmpCollectionID) throws ConstructNotFoundException
  {
    return (ThornhillSnmpCollection) findThornhillConstruct (snmpCollectionID);
  }
  
  public ThornhillSnmpCollection findSnmpCollection (String name) throws ConstructNotFoundException
  {
    return (ThornhillSnmpCollection) findThornhillConstruct (name);
  }
  
  /**
   * Resolves by name within one module, because bundled constructs are owned by a module.
   */
  public ThornhillSnmpCollection getSnmpCollectionByNameAndModule (String name, String moduleID) throws ConstructNotFoundException
  {
    return (ThornhillSnmpCollection) getBundledConstructByNameAndModule (name, moduleID);
  }
  /**
   * Narrows the generic ID to ESESnmpCollectionID. An ID of any other type fails here with
   * ClassCastException.
   */
  protected AThornhillConstruct allocateThornhillConstruct (AESEConstructID constructID, ESESnmpCollectionDescriptor descriptor) 
  {
    ThornhillSnmpCollection result = new ThornhillSnmpCollection (this, (ESESnmpCollectionID) constructID, descriptor);
    
    return result;
  }
  
  /**
   * The rewind-finished event carries no construct, so it is built the same way as a manager
   * event.
   */
  protected ThornhillEvent allocateTypedRewindFinishedEvent (int eventID)
  {
    return new ThornhillSnmpCollectionEvent (eventID);
  }
  
  protected ThornhillConstructEvent allocateTypedConstructEvent (int eventID, AThornhillConstruct localConstruct)
  {
    return new ThornhillSnmpCollectionEvent (eventID, (ThornhillSnmpCollection) localConstruct);
  }
  
  /**
   * Carries both descriptors so listeners can compare the state before and after a change.
   */
  protected ThornhillConstructEvent allocateTypedConstructEvent (int eventID, 
      AThornhillConstruct localConstruct, 
      ESESnmpCollectionDescriptor currentDescriptor, 
      ESESnmpCollectionDescriptor previousDescriptor)
  {
    return new ThornhillSnmpCollectionEvent (eventID, (ThornhillSnmpCollection) localConstruct, currentDescriptor, previousDescriptor);
  }
  
  /**
   * Carries activation before and after. The overload below also carries editability before and
   * after.
   */
  public ThornhillConstructEvent allocateTypedConstructEvent (int eventID, 
      AThornhillConstruct localConstruct, 
      boolean currentActivation, 
      boolean previousActivation)
  {
    return new ThornhillSnmpCollectionEvent (eventID, (ThornhillSnmpCollection) localConstruct, currentActivation, previousActivation);
  }
  
  public ThornhillConstructEvent allocateTypedConstructEvent (int eventID, 
      AThornhillConstruct localConstruct, 
      boolean currentActivation, 
      boolean previousActivation,
      boolean currentEditable, 
      boolean previousEditable)
  {
    return new ThornhillSnmpCollectionEvent (eventID, (ThornhillSnmpCollection) localConstruct, currentActivation, previousActivation, currentEditable, previousEditable);
  }
  
  /**
   * Manager-level events, like the rewind-finished event, have no construct attached.
   */
  protected ThornhillGizmoEvent allocateTypedManagerEvent (int eventID)
  {
    return new ThornhillSnmpCollectionEvent (eventID);
  }

  public MetricGroupingManager getMetricGroupingManager()
  {
    return fMetricGroupingManager;
  }

  /**
   * Publishes the MIB on the server.
   * @param frequency
   * @param mibTypesFlag
   * @throws SnmpException 
   * @throws IllegalActivityException 
   * @throws IllegalSessionException 
   * @throws ServerNotAvailableException 
   */
  public void publishMibOnServer (Frequency frequency, Integer mibTypesFlag) throws ServerNotAvailableException, IllegalSessionException, IllegalActivityException, SnmpException
  {
    // Forwards both arguments unchanged. Any server, session, activity or SNMP failure propagates
    // to the caller.
    getServerConnection().publishMib(frequency,mibTypesFlag);
  }
  
  /**
   * Action that enforces the existence of snmp collections.
   * @return {@link IExtendedAction}
   */
  public IExtendedAction getSnmpCollectionsExistEnforcementAction()
  {
    // Each call returns a new action instance.
    return new EnforceSnmpCollectionsExist();
  }

  /**
   * Action that is enabled only when the snmp service is available on the server.
   * @return {@link IExtendedAction}
   */
  public IExtendedAction getSnmpAvailableEnforcementAction()
  {
    // Each call returns a new instance, so its enabled state reflects service availability at the
    // moment of the call.
    return new EnforceSnmpAvailableAction();
  }

  
  /**
   * Action that fails when no snmp collection exists.
   */
  private final class EnforceSnmpCollectionsExist extends AOneWayExtendedAction
  {
    private static final long serialVersionUID = -7379066351729053038L;

    public EnforceSnmpCollectionsExist()
    {

    }
  
    /**
     * Passes silently when at least one bundled construct exists. It throws when the list is null
     * or empty, which aborts the action chain.
     */
    protected void doTriggerAction (ActionEvent actionEvent) throws ExtendedActionException
    {
      AThornhillBundledConstruct[] snmpCollection = getAllThornhillBundledConstructs ();
  
      if ((snmpCollection != null) && (snmpCollection.length != 0))
      {
        return;
      }
  
      // The localizable message key is shown to the user, while the Messages string goes to the
      // log.
      ILocalizableMessage noMetricGroupingMessage = new SimpleLocalizableMessage ("Snmp_No_Collections_Exist_Error");
  
      throw new ExtendedActionException (this, Messages.getString("SnmpCollectionManager.ExtendedActionException_Log"), noMetricGroupingMessage); //$NON-NLS-1$
    }
  }

  
  /**
   * Serves only as an enablement gate. Triggering it does nothing.
   */
  private class EnforceSnmpAvailableAction extends AOneWayExtendedAction
  {
      private static final long serialVersionUID = -8842290877481677679L;
      
      EnforceSnmpAvailableAction() {
          super();
          // Availability is queried once, here in the constructor, and the enabled flag is not
          // refreshed afterwards.
          setEnabled(this.isSnmpServiceAvailable());
    }
      
      private boolean isSnmpServiceAvailable() {
          try
        {
            return getServerConnection().isSnmpServiceAvailable();
        }
        catch (ServerNotAvailableException e)
        {
            // An unreachable server is treated as the SNMP service being unavailable, which leaves
            // the action disabled.
            return false;
        }
     }

    public void doTriggerAction (ActionEvent actionEvent) throws ExtendedActionException
    {
    }
  }
  

}
