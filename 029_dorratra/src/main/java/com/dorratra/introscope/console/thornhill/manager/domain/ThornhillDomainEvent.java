package com.dorratra.introscope.console.thornhill.manager.domain;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.ESEDomainDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

/**
 * A domain event.  It is broadcast by the domain manager when domains
 * change.
 * 
 * @see ThornhillDomainEventAdapter
 */
public class ThornhillDomainEvent extends ThornhillConstructEvent<ESEDomainDescriptor>
{


  /** Used for serialization; do not change */
  private static final long serialVersionUID = -5678388377018799159L;

  /**
   * Constructs a <code>ThornhillDomainEvent</code>.
   * 
   * @param eventID an event ID
   */
  public ThornhillDomainEvent(int eventID)
  {
    // 1020 must equal the broadcaster ID DomainManager registers with, and every constructor here
    // repeats it. This form carries no construct and is used for manager-level and rewind-finished
    // events.
    super(1020, eventID);
  }

  /**
   * Constructs a <code>ThornhillDomainEvent</code>.
   *
   * @param eventID an event ID
   * @param domain the domain related to this event
   */
  public ThornhillDomainEvent(int eventID, ThornhillDomain domain)
  {
    // Carries the domain, with no descriptors or states.
    super(1020, eventID, domain);
  }

  /**
   * Constructs a <code>ThornhillDomainEvent</code>.
   *
   * @param eventID an event ID
   * @param domain the domain related to this event
   * @param initialDescriptor the initial ESE descriptor for the domain
   */
  public ThornhillDomainEvent(int eventID, ThornhillDomain domain, ESEDomainDescriptor initialDescriptor)
  {
    super(1020, eventID, domain, initialDescriptor);
  }

  /**
   * Constructs a <code>ThornhillDomainEvent</code>.
   *
   * @param eventID an event ID
   * @param currentDomain the domain related to this event, in its current state
   * @param currentDomainDescriptor the domain descriptor related to the domain in the current state
   * @param previousDomainDescriptor the domain descriptor related to the domain in the previous state
   */
  public ThornhillDomainEvent(int eventID, ThornhillDomain currentDomain,
    ESEDomainDescriptor currentDomainDescriptor, ESEDomainDescriptor previousDomainDescriptor)
  {
    // Used for descriptor changes, carrying both the new and the old descriptor.
    super(1020, eventID, currentDomain, currentDomainDescriptor, previousDomainDescriptor);
  }

  /**
   * Constructs a <code>ThornhillDomainEvent</code>.
   *
   * @param eventID an event ID
   * @param currentDomain the domain related to this event, in its current state
   * @param currentActivationState the activation state for the domain in the current state
   * @param previousActivationState the activation state for the domain in the previous state
   */
  public ThornhillDomainEvent(int eventID, ThornhillDomain currentDomain, boolean currentActivationState,
    boolean previousActivationState)
  {
    // Used for activation changes, carrying both the new and the old state.
    super(1020, eventID, currentDomain, currentActivationState, previousActivationState);    
  }

  /**
   * Constructs a <code>ThornhillDomainEvent</code>.
   *
   * @param eventID an event ID
   * @param currentDomain the domain related to this event, in its current state
   * @param currentActivationState the activation state for the domain in the current state
   * @param previousActivationState the activation state for the domain in the previous state
   * @param currentEditableState the editable state for the domain in the current state
   * @param previousEditableState the editable state for the domain in the previous state
   */
  public ThornhillDomainEvent(int eventID, ThornhillDomain currentDomain, boolean currentActivationState,
    boolean previousActivationState, boolean currentEditableState, boolean previousEditableState)
  {
    super(1020, eventID, currentDomain, currentActivationState, previousActivationState,
          currentEditableState, previousEditableState);
  }

  /**
   * Gets the id for the domain in question.
   *
   * @return the domain id
   */
  public ESEDomainID getDomainID()
  {
    // The cast holds because every constructor that takes a construct takes a ThornhillDomain,
    // whose ID is an ESEDomainID.
    return (ESEDomainID) getConstructID();
  }

  /**
   * Gets the descriptor for the domain in its current state.
   *
   * @return the current descriptor
   */
  public ESEDomainDescriptor getCurrentESEDomainDescriptor()
  {
    return getCurrentESEDescriptor();
  }

  /**
   * Gets the descriptor for the domain in its previous state.
   *
   * @return the previous descriptor
   */
  public ESEDomainDescriptor getPreviousESEDomainDescriptor()
  {
    return getPreviousESEDescriptor();
  }

  /**
   * Gets the thornhill domain for this domain.
   *
   * @return the thornhill domain for this thornhill domain event.
   */
  public ThornhillDomain getThornhillDomain()
  {
    // The cast holds because every constructor that carries a construct takes a ThornhillDomain.
    return (ThornhillDomain)getThornhillConstruct();
  }
}
