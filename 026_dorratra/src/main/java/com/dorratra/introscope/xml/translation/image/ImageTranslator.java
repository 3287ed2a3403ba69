/*
 * Maps image descriptors onto XML binding elements by plugging into the base translator with the
 * label "Image" and the ESEImageDescriptor class. Its element factory returns an empty image
 * element and ignores both the construct ID and the descriptor, so no descriptor data reaches this
 * element here.
 */
package com.dorratra.introscope.xml.translation.image;

import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEImageDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class ImageTranslator extends AXMLTranslator {

	public ImageTranslator(XMLTranslator xmlTranslator) {
		super(xmlTranslator, "Image");
	}

	/**
	 * Reports the descriptor class this translator handles.
	 */
	public Class IXMLTranslator_getDescriptorClass() {
		return ESEImageDescriptor.class;
	}

	protected ElementType doCreateElementType(AESEConstructID id, IDescriptor baseDescriptor) throws TypeException, ConstructNotFoundException {
		ObjectFactory of = new ObjectFactory();
        return of.createImageType();
	}

}
