/*
 * Translates a BackendCallGroupByFEDescriptor into a BackendCallGroupByFEType element. The element
 * carries the base entity fields plus a FrontendIDType reference to the frontend given by
 * getFrontendID. When the frontend ID is present, its descriptor and the domain of the group's own
 * construct ID are looked up and passed to populateBaseID. When it is absent, the reference is
 * left empty but still attached.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallGroupByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEFrontendID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BackendCallGroupByFEType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.FrontendIDType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * FEBC group translator. Does entity-level translations
 * 
 */
public class BackendCallGroupByFEEntityTranslator extends AEntityTranslator {

    public BackendCallGroupByFEEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return BackendCallGroupByFEDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor frontendDescriptor)
            throws TypeException, ConstructNotFoundException {
        BackendCallGroupByFEType fe = new BackendCallGroupByFEType();

        // The parameter name frontendDescriptor is misleading. The cast requires a
        // BackendCallGroupByFEDescriptor and throws ClassCastException otherwise.
        BackendCallGroupByFEDescriptor feDescriptor = (BackendCallGroupByFEDescriptor) frontendDescriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(fe, feDescriptor);

        // lookup the translation objects from IDs

        ESEFrontendID feID = feDescriptor.getFrontendID();

        // The FrontendIDType is attached even when feID is null, so the group element always has a
        // frontend reference, possibly empty.
        FrontendIDType feIDType = new FrontendIDType();

        if (feID != null) {
            // The domain comes from constructID, the group being translated, not from feID.
            populateBaseID(feIDType, feID, lookupDescriptor(feID), lookupDomain(constructID));
        }

        fe.setFrontendID(feIDType);

        return fe;
    }

}
