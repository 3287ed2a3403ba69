/*
 * Translates a FrontendHealthDescriptor into a FrontendHealthType element. The element contains
 * the base entity fields and a FrontendIDType reference to the frontend returned by getFrontendID.
 * When that ID is not null, the referenced construct's descriptor and the domain of the translated
 * construct are looked up and passed to populateBaseID. The reference object is attached in either
 * case.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendHealthDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.FrontendHealthType;
import com.dorratra.introscope.xml.binding.FrontendIDType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Frontend health translator. Does entity-level translations
 * 
 */
public class FrontendHealthEntityTranslator extends AEntityTranslator {

    public FrontendHealthEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return FrontendHealthDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor frontendDescriptor)
            throws TypeException, ConstructNotFoundException {
        FrontendHealthType fe = new FrontendHealthType();

        FrontendHealthDescriptor feDescriptor = (FrontendHealthDescriptor) frontendDescriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(fe, feDescriptor);

        // lookup the translation objects from IDs

        ESEFrontendID feID = feDescriptor.getFrontendID();

        // The FrontendIDType is set on the element even when feID is null, leaving an empty
        // frontend reference in the output.
        FrontendIDType feIDType = new FrontendIDType();

        if (feID != null) {
            // lookupDescriptor resolves the referenced frontend, whereas lookupDomain uses
            // constructID, the health entity being translated.
            populateBaseID(feIDType, feID, lookupDescriptor(feID), lookupDomain(constructID));
        }

        fe.setFrontendID(feIDType);

        return fe;
    }

}
