package com.dorratra.introscope.console.thornhill.manager.domain;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.domain.DomainException;
import com.dorratra.introscope.domain.DomainHierarchy;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.domain.IDomainService;
import com.dorratra.introscope.spec.server.descriptor.ESEDomainDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.util.ICloseable;
import com.dorratra.util.event.IBasketListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager that tracks the domains known to the console and keeps their hierarchy.
 */
public final class DomainManager extends AConstructTrackingConsoleManager<ESEDomainDescriptor>
{
  //========================================================================|
  //
  //   Instance fields
  //
  //========================================================================|

  private DomainHierarchy fDomainHierarchy;

  //========================================================================|
  //
  //   Constructors
  //
  //========================================================================|


  public DomainManager(ThornhillConsole console, EventPumpManager eventPumpManager)
  {
    // The broadcaster ID 1020 must stay equal to the one every ThornhillDomainEvent constructor
    // passes to its superclass, so events allocated here carry this manager's ID. The noun pair
    // gives the singular and plural labels.
    super(console,
          "Domain_Subsystem_Name", //NORES
          eventPumpManager,
          1020, // broadcaster ID of the domain manager
          IGizmoManagerEventListener.class,
          new String[]{"Domain_Noun","Domains_Plural_Noun"}, // NORES: Domain, Domains
          DomainItemType.kDomainItemType
          );

    // The hierarchy is created between the starting and initialized notices, so the subsystem
    // reports itself initialized only after the hierarchy exists. From then on getHierarchy never
    // sees null.
    infoSubsystemStarting();
    fDomainHierarchy = new DomainHierarchy();
    infoSubsystemInitialized();
  }


  @Override
  protected int getConnectionListenerOrder()
  {
    // This manager's position among the connection listeners. Changing it changes when domain
    // tracking reacts to a connection change relative to the other managers.
    return 25; //NOT REUSABLE
  }

  /**
   * Waits until domain information is available, if logged in.
   *
   * @return false if not logged in or interrupted while waiting, true otherwise
   */
  public boolean validateState()
  {
    // Without a login no domain information can arrive, so return at once instead of waiting up to
    // 30 seconds.
    if (!getNexusManager().isLoggedIn())
    {
      return false;
    }

    // Any tracked domain means domain information has already arrived, so no wait is needed.
    if (getAllDomains().length > 0)
    {
      return true;
    }


    // The first gizmo-available event releases the latch. Once released, a Latch stays open, so
    // later events have no further effect.
    Latch latch = new Latch();
    IBasketListener listener = new DomainManagerEventAdapter()
    {
      @Override
      public void IGizmoManagerEventListener_gizmoAvailable(ThornhillGizmoEvent event)
      {
        latch.release();
      }
    };

    ICloseable closeable = null;
    try
    {
      closeable = addBroadcastListenerWithRewind(listener, false);
      // The wait is at most 30000 ms. If the wait ends without an event, the method still returns
      // true below; only interruption produces false.
      latch.attempt(30000L);  // do not wait for more than 30 seconds
    }
    catch (InterruptedException e)
    {
      // Interruption is logged at debug level only and reported to the caller as false.
      getModuleFeedback().debug(e);
      return false;
    }
    finally
    {
      // Closing the registration removes the temporary listener, whether the wait ended by
      // release, timeout or interruption.
      closeable.close();
    }

    return true;
  }


  @Override
  protected Class getStateServiceClass()
  {
    return IDomainService.class;
  }




  //========================================================================|
  //
  //   Public methods
  //
  //========================================================================|

  // API to lookup already tracked constructs
  // ===============================================================

  public ThornhillDomain lookupDomain(ESEDomainID key)
  {
    return (ThornhillDomain) lookupThornhillConstruct(key);
  }

  public ThornhillDomain lookupDomain(String name)
  {
    return (ThornhillDomain) lookupThornhillConstruct(name);
  }

  public ThornhillDomain lookupSuperDomain()
  {
    // Tracked domains are named by the full name from their descriptor, which ThornhillDomain also
    // passes to addDomain. That is why the root's full name finds its construct.
    return lookupDomain(getSuperDomain().IDomain_getFullName());
  }

  // API to find constructs
  // ===============================================================

  public ThornhillDomain findDomain(ESEDomainID key) throws ConstructNotFoundException
  {
    return (ThornhillDomain) findThornhillConstruct(key);
  }

  public ThornhillDomain findDomain(String name) throws ConstructNotFoundException
  {
    return (ThornhillDomain) findThornhillConstruct(name);
  }

  /**
   * Fetch all thornhill constructs which we are tracking.
   *
   * @return  the array of all constructs we currently know about
   */
  public ThornhillDomain[] getAllDomains()
  {
    // Every tracked construct comes from allocateThornhillConstruct, so each cast to
    // ThornhillDomain holds. An empty array means nothing is tracked yet, which validateState
    // treats as domain information not yet available.
    AThornhillConstruct[] constructs = getAllThornhillConstructs();

    ThornhillDomain[] domains = new ThornhillDomain[constructs.length];
    for (int i = 0; i < constructs.length; i++)
    {
      domains[i] = (ThornhillDomain) constructs[i];
    }

    return domains;
  }

  /**
   * @return true indicating that by default all constructs start thusly
   */
  @Override
  public boolean getDefaultInitialActivationState()
  {
    return true;
  }


  @Override
  protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID remoteConstruct, ESEDomainDescriptor initialDescriptor)
  {
    // This is the only place this manager creates tracked constructs, which is why the
    // ThornhillDomain casts throughout this class succeed.
    return new ThornhillDomain(this, (ESEDomainID) remoteConstruct, initialDescriptor);
  }



  //========================================================================|
  //
  //   Broadcast and typed event allocation methods
  //
  //========================================================================|

  /**
   * Allocates the ThornhillEvent that will be broadcast when the console has finished rewinding a 'container gizmo'.
   */
  protected ThornhillEvent allocateTypedRewindFinishedEvent(int eventID)
  {
    // The rewind-finished event concerns the manager as a whole, so it carries no construct.
    return new ThornhillDomainEvent(eventID);
  }

  /**
   * Allocates a ThornhillEvent which broadcasts about the specified AThornhillConstruct using the specified event ID.
   * Factory method.
   *
   * @param  eventID           the event ID
   * @param  localConstruct    the AThornhillConstruct upon which the event should be based
   */
  @Override
  protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID, AThornhillConstruct localConstruct)
  {
    return new ThornhillDomainEvent(eventID, (ThornhillDomain) localConstruct);
  }

  /**
   * Allocates a ThornhillEvent which broadcasts about the specified AThornhillConstruct using the specified event ID,
   * carrying the current and previous descriptors.
   *
   * @param  eventID             the event ID
   * @param  localConstruct      the AThornhillConstruct from which the ThornhillConstructEvent should be allocated
   * @param  currentDescriptor   the current descriptor from the local AThornhillConstruct
   * @param  previousDescriptor  the previous descriptor from the local AThornhillConstruct
   */
  @Override
  protected ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
                                                                AThornhillConstruct localConstruct,
                                                                ESEDomainDescriptor currentDescriptor,
                                                                ESEDomainDescriptor previousDescriptor)
  {
    return new ThornhillDomainEvent(eventID,
                                    (ThornhillDomain) localConstruct,
                                    currentDescriptor,
                                    previousDescriptor);
  }

  /**
   * Allocates a ThornhillEvent which broadcasts about the specified AThornhillConstruct using the specified event ID
   * and activation state.
   *
   * @param  eventID                  the event ID
   * @param  localConstruct           the AThornhillConstruct from which the ThornhillConstructEvent should be allocated
   * @param  currentActivationState   the current activation state from the local AThornhillConstruct
   * @param  previousActivationState  the previous activation state from the local AThornhillConstruct
   */
  @Override
  public ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
                                                             AThornhillConstruct localConstruct,
                                                             boolean currentActivationState,
                                                             boolean previousActivationState)
  {
    return new ThornhillDomainEvent(eventID,
                                    (ThornhillDomain) localConstruct,
                                    currentActivationState,
                                    previousActivationState);
  }

  /**
   * Allocates a ThornhillEvent which broadcasts about the specified AThornhillConstruct using the specified event ID
   * and activation and editable state.
   *
   * @param  eventID                  the event ID
   * @param  localConstruct           the AThornhillConstruct from which the ThornhillConstructEvent should be allocated
   * @param  currentActivationState   the current individual activation state from the local AThornhillConstruct
   * @param  previousActivationState  the previous individual activation state from the local AThornhillConstruct
   * @param  currentEditableState     the current editable state from the local AThornhillConstruct
   * @param  previousEditableState    the previous editable state from the local AThornhillConstruct
   */
  @Override
  public ThornhillConstructEvent allocateTypedConstructEvent(int eventID,
                                                             AThornhillConstruct localConstruct,
                                                             boolean currentActivationState,
                                                             boolean previousActivationState,
                                                             boolean currentEditableState,
                                                             boolean previousEditableState)
  {
    return new ThornhillDomainEvent(eventID,
                                    (ThornhillDomain) localConstruct,
                                    currentActivationState,
                                    previousActivationState,
                                    currentEditableState,
                                    previousEditableState);
  }

  /**
   * Allocates a manager event with the specified ID, not tied to a specific construct.
   *
   * @param  eventID  the event ID
   */
  @Override
  protected ThornhillGizmoEvent allocateTypedManagerEvent(int eventID)
  {
    return new ThornhillDomainEvent(eventID);
  }


  /**
   * Gets the IDomain that represents the super domain.
   *
   * @return the IDomain representing the super domain
   */
  public IDomain getSuperDomain()
  {
    // The root belongs to the current hierarchy, and doResetGizmoTracking replaces that hierarchy.
    // A result held across a reset refers to the discarded one.
    return getHierarchy().getRootDomain();
  }

  /**
   * Gets the DomainHierarchy that this domain manager manages.  Always returns non-null.
   *
   * @return the DomainHierarchy
   */
  private DomainHierarchy getHierarchy()
  {
    return fDomainHierarchy;
  }

  /**
   * Replaces the domain hierarchy with an empty one when gizmo tracking is reset.
   */
  @Override
  protected void doResetGizmoTracking()
  {
    // A reset discards every domain added so far. Domains are added again as their constructs
    // receive their first remote state.
    fDomainHierarchy = new DomainHierarchy();
  }

  /**
   * Notification that "rewind" has completed.
   */
  @Override
  protected void doNoticeContainerRewindComplete()
  {
    try
    {
      // The hierarchy is checked once, after all domains have been rewound in. A failure is
      // logged, not thrown, so rewind completion proceeds.
      fDomainHierarchy.validate();
    }
    catch (DomainException de)
    {
      getModuleFeedback().error(de);
    }
  }

  /**
   * Ask the DomainHierarchy to create the domain with the given full name.
   *
   * @param fullName the full domain name to add.
   * @return the IDomain that was added
   * @exception DomainException nested exception from DomainHierarchy
   */
  IDomain addDomain(String fullName) throws DomainException
  {
    // Package-private: ThornhillDomain calls this when its construct receives its first remote
    // state.
    return getHierarchy().addDomain(fullName);
  }

  public ThornhillDomain[] getMatchingDomains(IDomainSpecifier domainSpecifier)
  {
    // Matching is by each domain's name. If nothing matches, the result is an empty array, never
    // null.
    List matches = new ArrayList();
    ThornhillDomain[] domains = getAllDomains();
    for (int i = 0; i < domains.length; i++)
    {
      if (domainSpecifier.matchesDomain(domains[i].getName()))
      {
        matches.add(domains[i]);
      }
    }
    return (ThornhillDomain[])matches.toArray(new ThornhillDomain[matches.size()]);
  }
}
