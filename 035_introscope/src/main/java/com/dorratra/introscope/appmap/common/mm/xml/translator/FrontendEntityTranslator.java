/*
 * Translates a FrontendDescriptor into a FrontendType element that holds only the base entity
 * fields, namely the composite flag and the localized labels. IXMLTranslator_getDescriptorClass
 * reports the accepted descriptor class, and doCreateElementType builds the element.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendDescriptor;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.FrontendType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Frontend translator. Does entity-level translations
 * 
 */
public class FrontendEntityTranslator extends AEntityTranslator {

    public FrontendEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return FrontendDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor frontendDescriptor)
            throws TypeException, ConstructNotFoundException {
        FrontendType fe = new FrontendType();

        // The cast depends on the caller passing a FrontendDescriptor, the class reported above.
        // Any other descriptor throws ClassCastException.
        FrontendDescriptor feDescriptor = (FrontendDescriptor) frontendDescriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(fe, feDescriptor);

        return fe;
    }

}
