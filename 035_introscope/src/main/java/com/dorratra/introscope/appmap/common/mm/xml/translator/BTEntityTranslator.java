/*
 * Translates a BusinessTransactionDescriptor into a BTType element. The element holds the base
 * entity fields and a BSIDType reference built from the descriptor's business service ID. When
 * that ID is present, populateBaseID fills the reference from the ID, the referenced construct's
 * descriptor, and the domain of the translated construct.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTransactionDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessServiceID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BSIDType;
import com.dorratra.introscope.xml.binding.BTType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Business transaction translator. Does entity-level translations
 * 
 */
public class BTEntityTranslator extends AEntityTranslator {

    public BTEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return BusinessTransactionDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor descriptor) throws TypeException,
            ConstructNotFoundException {
        BTType bt = new BTType();

        BusinessTransactionDescriptor btDescriptor = (BusinessTransactionDescriptor) descriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(bt, btDescriptor);

        // lookup the translation objects from IDs

        ESEBusinessServiceID bsID = btDescriptor.getBusinessServiceID();

        // The BSIDType is always set on the element. When getBusinessServiceID returns null it
        // stays unpopulated, so the output still contains an empty reference.
        BSIDType bsIDType = new BSIDType();

        if (bsID != null) {
            // The descriptor is resolved from bsID, but the domain is resolved from the
            // transaction's own constructID.
            populateBaseID(bsIDType, bsID, lookupDescriptor(bsID), lookupDomain(constructID));
        }

        bt.setBSID(bsIDType);

        return bt;
    }

}
