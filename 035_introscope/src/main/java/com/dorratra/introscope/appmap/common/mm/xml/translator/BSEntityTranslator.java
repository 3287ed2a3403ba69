/*
 * Translates a BusinessServiceDescriptor into a BSType binding element that carries only the base
 * entity fields, namely the composite flag and the localized labels.
 * IXMLTranslator_getDescriptorClass reports the descriptor class this translator accepts, and
 * doCreateElementType builds the element.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessServiceDescriptor;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BSType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Business service translator. Does entity-level translations
 * 
 */
public class BSEntityTranslator extends AEntityTranslator {

    public BSEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return BusinessServiceDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor frontendDescriptor)
            throws TypeException, ConstructNotFoundException {
        BSType bs = new BSType();

        // The cast assumes the caller has matched the descriptor to
        // IXMLTranslator_getDescriptorClass. Any other descriptor type throws ClassCastException.
        BusinessServiceDescriptor bsDescriptor = (BusinessServiceDescriptor) frontendDescriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(bs, bsDescriptor);

        return bs;
    }

}
