/*
 * Typed event about one SNMP collection or about SnmpCollectionManager as a whole. Each
 * constructor forwards to ThornhillConstructEvent with the fixed value 1017, matching the
 * manager's constructor, plus whichever construct, descriptor, activation or editability details
 * that kind of event carries. The getters cast the base-class results back to SNMP collection
 * types.
 */
package com.dorratra.introscope.console.thornhill.manager.snmp;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;
import com.dorratra.introscope.spec.server.id.ESESnmpCollectionID;

/**
 * Event about an snmp collection or the snmp collection manager.
 */
public class ThornhillSnmpCollectionEvent extends ThornhillConstructEvent<ESESnmpCollectionDescriptor>
{
  private static final long serialVersionUID = 2477499410046093192L;

  /**
   * Carries no construct. The manager uses this form for rewind-finished and manager-level events.
   */
  public ThornhillSnmpCollectionEvent (int eventID)
  {
    super(1017, eventID);
  }
  
  public ThornhillSnmpCollectionEvent (int eventID, ThornhillSnmpCollection snmpCollection)
  {
    super(1017, eventID, snmpCollection);
  }
  
  /**
   * Takes a single descriptor, unlike the manager's factory methods, which pass both the current
   * and previous descriptors or none.
   */
  public ThornhillSnmpCollectionEvent (int eventID, ThornhillSnmpCollection snmpCollection, ESESnmpCollectionDescriptor initialState)
  {
    super(1017, eventID, snmpCollection, initialState);
  }
  
  public ThornhillSnmpCollectionEvent (int eventID, ThornhillSnmpCollection snmpCollection, ESESnmpCollectionDescriptor currentState, ESESnmpCollectionDescriptor previousState)
  {
    super(1017, eventID, snmpCollection, currentState, previousState);
  }
  
  public ThornhillSnmpCollectionEvent (int eventID, ThornhillSnmpCollection snmpCollection, boolean currentActivation, boolean previousActivation)
  {
    super(1017, eventID, snmpCollection, currentActivation, previousActivation);
  }
  
  public ThornhillSnmpCollectionEvent (int eventID, ThornhillSnmpCollection snmpCollection, boolean currentActivation, boolean previousActivation, boolean currentEditable, boolean previousEditable)
  {
    super(1017, eventID, snmpCollection, currentActivation, previousActivation, currentEditable, previousEditable);
  }
  
  public ESESnmpCollectionID getSnmpCollectionID()
  {
    // The cast assumes the event was built with a ThornhillSnmpCollection, which every constructor
    // here requires whenever a construct is passed.
    return (ESESnmpCollectionID)getConstructID();
  }
  
  public ESESnmpCollectionDescriptor getCurrentESESnmpCollectionDescriptor()
  {
    return getCurrentESEDescriptor();
  }
  
  public ESESnmpCollectionDescriptor getPreviousESESnmpCollectionDescriptor()
  {
    // Paired with the current descriptor getter, so listeners can see what a descriptor change
    // replaced.
    return getPreviousESEDescriptor();
  }
  
  public ThornhillSnmpCollection getThornhillSnmpCollection()
  {
    return (ThornhillSnmpCollection)getThornhillConstruct();
  }
}
