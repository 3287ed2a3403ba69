package com.dorratra.introscope.xml.translation;

import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;

/**
 * This utility interface is used by an XMLTranslator to get up-to-date IDs of
 * required objects in order to build JAXB representations.
 */
public interface IXMLTranslator
{
    /**
     * Returns the class for which this translator translates XML.
     *
     * @return the class for which this translator translates XML.
     */
    public Class IXMLTranslator_getDescriptorClass();

    /**
     * This creates an element type from a descriptor. The id passed in might
     * be null, in which case you should create the ID for the descriptor.
     *
     * @param id the id of the construct.
     * @param descriptor the descriptor from which to create an ElementType.
     * @return an ElementType
     * @throws TypeException if a type translation error occurs
     */
	public ElementType createJAXBObject(AESEConstructID id,
			IDescriptor descriptor, boolean isActive) throws TypeException,
			ConstructNotFoundException;
}
