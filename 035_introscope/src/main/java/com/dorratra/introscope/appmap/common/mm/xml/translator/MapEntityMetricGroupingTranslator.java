/*
 * Turns a MapEntityMetricGroupingDescriptor into its XML binding element. doCreateElementType
 * receives the grouping's construct ID and descriptor, picks an ID binding class that matches the
 * concrete class of the descriptor's entity ID, and fills it through the inherited populateBaseID.
 * It then copies the metric category value and the metric attribute name onto the element.
 * IXMLTranslator_getDescriptorClass names the descriptor class that doCreateElementType casts its
 * argument to.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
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
import com.dorratra.introscope.xml.binding.MapEntityMetricGroupingType;
import com.dorratra.introscope.xml.binding.SocketCallByFEIDType;
import com.dorratra.introscope.xml.binding.SocketGroupByFEIDType;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class MapEntityMetricGroupingTranslator extends AXMLTranslator
{
	public MapEntityMetricGroupingTranslator(XMLTranslator aXMLTranslator)
	{
		super(aXMLTranslator, "MapEntityMetricGrouping");
	}
	/**
	 * Reports the descriptor class this translator handles; doCreateElementType casts its
	 * descriptor argument to this class, so a descriptor of another class fails there with
	 * ClassCastException.
	 */
	public Class IXMLTranslator_getDescriptorClass()
	{
		return MapEntityMetricGroupingDescriptor.class;
	}
	protected ElementType doCreateElementType(AESEConstructID anESEConstructID, IDescriptor descriptor) throws TypeException,
			ConstructNotFoundException
	{
		MapEntityMetricGroupingType mgType = new MapEntityMetricGroupingType();
		
		MapEntityMetricGroupingDescriptor metricGroupingDescriptor = (MapEntityMetricGroupingDescriptor) descriptor;
		AESEEntityID entityID = metricGroupingDescriptor.getEntityID();
		BaseIDType idType = null;    

		// The first matching test wins, so a class that passes several tests takes the earliest
		// branch.
		if (entityID instanceof ESEFrontendID) {
		  idType = new FrontendIDType();
		} else if (entityID instanceof ESEFrontendHealthID) {
		  idType = new FrontendHealthIDType();
		} else if (entityID instanceof ESEBackendCallGroupByFEID) {
		  idType = new BackendCallGroupByFEIDype();
		} else if (entityID instanceof ESEBackendCallByFEID) {
		  idType = new BackendCallByFEIDType();
		} else if (entityID instanceof ESESocketGroupByFEID) {
		  idType = new SocketGroupByFEIDType();
		} else if (entityID instanceof ESESocketCallByFEID) {
		  idType = new SocketCallByFEIDType();
		} else if (entityID instanceof ESEBusinessServiceID) {
		  idType = new BSIDType();
		} else if (entityID instanceof ESEBusinessTransactionID) {
		  idType = new BTIDType();
		} else if (entityID instanceof ESEBusinessTxnComponentID) {
		  idType = new BTCIDType();
		} else if (entityID instanceof ESECustomerExperienceID) {
		  idType = new CEIDType();
		}
	    // A null entity ID skips population, and the element then gets a null entity ID reference.
	    if (entityID != null)
	    {
	        // populateBaseID is given the descriptor looked up for the referenced entity, but the
	        // domain is looked up from the grouping construct being translated, not from the
	        // entity.
	        populateBaseID(idType,entityID,lookupDescriptor(entityID),lookupDomain(anESEConstructID));
	    }
	    // The cast requires the chosen binding class to be an EntityIDType at runtime; a null
	    // idType passes the cast unchanged.
	    mgType.setEntityID((EntityIDType) idType);	

	    // Requires a non-null metric category on the descriptor, since getValue is called on it
	    // directly; the element stores that value, not the category object.
	    mgType.setMetricCategory(metricGroupingDescriptor.getMetricCategory().getValue());
		mgType.setMetricName(metricGroupingDescriptor.getMetricAttrName());
		
		return mgType;
	}
}
