/*
 * Converts a SocketCallByFEDescriptor into a SocketCallByFEType element. The inherited
 * populateBaseEntityParameters fills the common entity fields, then the call's socket group ID is
 * rendered as a SocketGroupByFEIDType whose domain is looked up from the call's own construct.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.SocketCallByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESESocketGroupByFEID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.SocketCallByFEType;
import com.dorratra.introscope.xml.binding.SocketGroupByFEIDType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class SocketCallByFEEntityTranslator extends AEntityTranslator
{
	public SocketCallByFEEntityTranslator(XMLTranslator aXMLTranslator)
	{
		super(aXMLTranslator);
	}
	public Class IXMLTranslator_getDescriptorClass()
	{
		return SocketCallByFEDescriptor.class;
	}
	protected ElementType doCreateElementType(AESEConstructID anESEConstructID, IDescriptor frontendSCDescriptor)
			throws TypeException, ConstructNotFoundException
	{
		SocketCallByFEType fesc = new SocketCallByFEType ();	
		// This cast matches the class reported by IXMLTranslator_getDescriptorClass; descriptors
		// of other classes fail here.
		SocketCallByFEDescriptor fescDescriptor = (SocketCallByFEDescriptor) frontendSCDescriptor;
		
		populateBaseEntityParameters(fesc,fescDescriptor);
		
		ESESocketGroupByFEID fescgID = fescDescriptor.getSocketGroupID();
		SocketGroupByFEIDType fescgIDType = new SocketGroupByFEIDType();
		
		// With a null group ID the new ID element is left unpopulated, yet it is still attached
		// below, so the output always carries a socket group ID element.
		if (fescgID != null)
		{
			populateBaseID(fescgIDType, fescgID, lookupDescriptor(fescgID), lookupDomain(anESEConstructID));   
		}
		fesc.setSocketGroupByFEID(fescgIDType);
			
		return fesc;
	}
	}
