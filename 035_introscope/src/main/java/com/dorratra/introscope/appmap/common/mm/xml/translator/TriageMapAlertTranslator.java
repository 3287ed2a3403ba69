/*
 * Builds the TriageMapAlertType XML element for a triage map alert. doCreateElementType maps the
 * concrete class of the descriptor's entity ID to the matching ID binding class and fills it with
 * the inherited populateBaseID. It then copies the two status flags and finally passes the
 * construct, the descriptor and the partly built element to the inherited
 * doCreateBaseTriageMapAlertElement. Both arguments are cast, so the construct must be an
 * AESETriageMapAlertID and the descriptor a TriageMapAlertDescriptor.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallByFEID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallGroupByFEID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessServiceID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTransactionID;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTxnComponentID;
import com.dorratra.introscope.appmap.common.mm.id.ESECustomerExperienceID;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendHealthID;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendID;
import com.dorratra.introscope.appmap.common.mm.id.ESESocketCallByFEID;
import com.dorratra.introscope.appmap.common.mm.id.ESESocketGroupByFEID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BSIDType;
import com.dorratra.introscope.xml.binding.BTCIDType;
import com.dorratra.introscope.xml.binding.BTIDType;
import com.dorratra.introscope.xml.binding.BackendCallByFEIDType;
import com.dorratra.introscope.xml.binding.BackendCallGroupByFEIDype;
import com.dorratra.introscope.xml.binding.BaseIDType;
import com.dorratra.introscope.xml.binding.CEIDType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.EntityIDType;
import com.dorratra.introscope.xml.binding.FrontendHealthIDType;
import com.dorratra.introscope.xml.binding.FrontendIDType;
import com.dorratra.introscope.xml.binding.SocketCallByFEIDType;
import com.dorratra.introscope.xml.binding.SocketGroupByFEIDType;
import com.dorratra.introscope.xml.binding.TriageMapAlertType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class TriageMapAlertTranslator extends ATriageMapAlertTranslator
{
  public TriageMapAlertTranslator(XMLTranslator aXMLTranslator)
  {
    super(aXMLTranslator, "TriageMapAlert");
  }

  /**
   * Names the descriptor class that doCreateElementType casts to; descriptors of other classes
   * fail that cast with ClassCastException.
   */
  public Class IXMLTranslator_getDescriptorClass()
  {
    return TriageMapAlertDescriptor.class;
  }

  protected ElementType doCreateElementType(AESEConstructID construct, IDescriptor descriptor)
      throws TypeException, ConstructNotFoundException
  {
    TriageMapAlertType alertType = new TriageMapAlertType();

    TriageMapAlertDescriptor mapAlertDescriptor = (TriageMapAlertDescriptor) descriptor;

    AESEEntityID entityID = mapAlertDescriptor.getEntityID();

    BaseIDType idType = null;
    
    // The checks run top to bottom and the first match wins; a null entity ID fails every check
    // and leaves idType null.
    if (entityID instanceof ESEFrontendID){
      idType = new FrontendIDType();
    }else if (entityID instanceof ESEFrontendHealthID){
      idType = new FrontendHealthIDType();

    } else if (entityID instanceof ESEBackendCallGroupByFEID){
      idType = new BackendCallGroupByFEIDype();

    } else if (entityID instanceof ESEBackendCallByFEID){
      idType = new BackendCallByFEIDType();

    } else if (entityID instanceof ESESocketGroupByFEID){
      idType = new SocketGroupByFEIDType();

    } else if (entityID instanceof ESESocketCallByFEID){
      idType = new SocketCallByFEIDType();

    } else if (entityID instanceof ESEBusinessServiceID){
      idType = new BSIDType();

    } else if (entityID instanceof ESEBusinessTransactionID){
      idType = new BTIDType();

    } else if (entityID instanceof ESEBusinessTxnComponentID){
      idType = new BTCIDType();
    
    } else if (entityID instanceof ESECustomerExperienceID){
      idType = new CEIDType();
    }
    
    // Population is skipped for a null entity ID, so the alert then carries a null entity ID
    // element.
    if (entityID != null)
    {
      // populateBaseID is given the descriptor looked up for the referenced entity, while the
      // domain is looked up from the alert construct itself.
      populateBaseID(idType, entityID, lookupDescriptor(entityID), lookupDomain(construct));
    }
    
    // The cast assumes the selected binding class is an EntityIDType at runtime.
    alertType.setEntityID((EntityIDType)idType);

    // The descriptor's broadcast flag is written as the element's send-overall-status value.
    alertType.setSendOverallStatus(mapAlertDescriptor.isBroadcastStatus());
    // The summary alert translator sets no such flag and writes the broadcast flag alone.
    alertType.setIncludeLocationAlertsToStatus(mapAlertDescriptor.isIncludeLocationAlertsToStatus());
    
    // Runs after the entity ID and both flags are set and receives the same element object; it is
    // given the construct cast to AESETriageMapAlertID.
    doCreateBaseTriageMapAlertElement((AESETriageMapAlertID) construct, mapAlertDescriptor, alertType);
    
    return alertType;
  }

}
