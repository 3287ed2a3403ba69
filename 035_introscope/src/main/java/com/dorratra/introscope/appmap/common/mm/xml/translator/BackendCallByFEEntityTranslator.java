/*
 * Translates a BackendCallByFEDescriptor into a BackendCallByFEType element. The element combines
 * the base entity fields with a BackendCallGroupByFEIDype reference to the group returned by
 * getCBGroupID. The group ID's descriptor and the domain of the construct being translated are
 * looked up and handed to populateBaseID, which copies them into the reference. The reference
 * object is attached whether or not the group ID exists.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallGroupByFEID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BackendCallByFEType;
import com.dorratra.introscope.xml.binding.BackendCallGroupByFEIDype;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * BCFE translator. Does entity-level translations
 * 
 */
public class BackendCallByFEEntityTranslator extends AEntityTranslator {

    public BackendCallByFEEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return BackendCallByFEDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor frontendCBDescriptor)
            throws TypeException, ConstructNotFoundException {

        BackendCallByFEType fecb = new BackendCallByFEType();

        // The cast fails with ClassCastException for any descriptor other than
        // BackendCallByFEDescriptor, the class this translator reports as its own.
        BackendCallByFEDescriptor fecbDescriptor = (BackendCallByFEDescriptor) frontendCBDescriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(fecb, fecbDescriptor);

        // lookup the translation objects from IDs

        ESEBackendCallGroupByFEID fecbgID = fecbDescriptor.getCBGroupID();

        // The ID element is created unconditionally. A descriptor with a null group ID still
        // produces a BackendCallByFEType with an empty group reference.
        BackendCallGroupByFEIDype fecbgIDType = new BackendCallGroupByFEIDype();

        if (fecbgID != null) {
            // lookupDescriptor is given the group ID, while lookupDomain is given constructID, the
            // backend call being translated.
            populateBaseID(fecbgIDType, fecbgID, lookupDescriptor(fecbgID), lookupDomain(constructID));
        }

        fecb.setBackendCallGroupByFEID(fecbgIDType);

        return fecb;
    }

}
