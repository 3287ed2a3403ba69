/*
 * Converts a SocketGroupByFEDescriptor into a SocketGroupByFEType element. The inherited
 * populateBaseEntityParameters fills the common entity fields, and the ID returned by getCBID is
 * rendered as a BackendCallGroupByFEIDype whose domain is looked up from the socket group's own
 * construct.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.SocketGroupByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallGroupByFEID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BackendCallGroupByFEIDype;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.SocketGroupByFEType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class SocketGroupByFEEntityTranslator extends AEntityTranslator
{
	public SocketGroupByFEEntityTranslator(XMLTranslator aXMLTranslator)
	{
		super(aXMLTranslator);
	}
	public Class IXMLTranslator_getDescriptorClass()
	{
		return SocketGroupByFEDescriptor.class;
	}
	protected ElementType doCreateElementType(AESEConstructID anESEConstructID, IDescriptor frontendDescriptor)
			throws TypeException, ConstructNotFoundException
	{
		SocketGroupByFEType fesg = new SocketGroupByFEType ();	
		// This cast matches the class reported by IXMLTranslator_getDescriptorClass.
		SocketGroupByFEDescriptor fecgDescriptor = (SocketGroupByFEDescriptor) frontendDescriptor;
		
		populateBaseEntityParameters(fesg,fecgDescriptor);
		
		ESEBackendCallGroupByFEID fecbID = fecgDescriptor.getCBID();
		BackendCallGroupByFEIDype feIDType = new BackendCallGroupByFEIDype();
		
		// When getCBID returns null, the ID element stays unpopulated but is still set on the
		// result, so the backend call group reference is never omitted.
		if (fecbID!= null)
		{
			populateBaseID(feIDType, fecbID, lookupDescriptor(fecbID), lookupDomain(anESEConstructID));   
		}
		fesg.setBackendCallGroupByFEID(feIDType);
			
		return fesg;
	}

}
