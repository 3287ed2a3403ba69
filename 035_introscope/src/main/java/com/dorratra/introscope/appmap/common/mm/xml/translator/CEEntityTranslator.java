/*
 * Translates a CustomerExperienceDescriptor into a CEType element. The element holds the base
 * entity fields and a BTIDType reference to the descriptor's business transaction ID.
 * populateBaseID receives the ID, the referenced construct's descriptor, and the domain of the
 * translated construct. Without an ID the reference is still attached, only unpopulated.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.CustomerExperienceDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTransactionID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BTIDType;
import com.dorratra.introscope.xml.binding.CEType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Customer Experience Translator. Does entity-level translations
 * 
 */
public class CEEntityTranslator extends AEntityTranslator {

    public CEEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return CustomerExperienceDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor descriptor) throws TypeException,
            ConstructNotFoundException {
        CEType ce = new CEType();

        // The cast requires a CustomerExperienceDescriptor, matching
        // IXMLTranslator_getDescriptorClass. Any other type throws ClassCastException.
        CustomerExperienceDescriptor ceDescriptor = (CustomerExperienceDescriptor) descriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(ce, ceDescriptor);

        // lookup the translation objects from IDs

        ESEBusinessTransactionID btID = ceDescriptor.getBusinessTransactionID();

        // A new BTIDType is attached in every case, so a null business transaction ID yields an
        // empty BTID element rather than none.
        BTIDType btIDType = new BTIDType();

        if (btID != null) {
            // The descriptor is looked up from btID, and the domain from the customer experience's
            // own constructID.
            populateBaseID(btIDType, btID, lookupDescriptor(btID), lookupDomain(constructID));
        }

        ce.setBTID(btIDType);

        return ce;
    }

}
