/*
 * Translates a BusinessTxnComponentDescriptor into a BTCType element. The element holds the base
 * entity fields plus a BTIDType reference to the descriptor's business transaction ID. To fill
 * that reference, the referenced construct's descriptor is looked up, together with the domain of
 * the component's own construct ID, and both are passed to populateBaseID.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTxnComponentDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.ESEBusinessTransactionID;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.BTCType;
import com.dorratra.introscope.xml.binding.BTIDType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * BTC translator. Does entity-level translations
 * 
 */
public class BTCEntityTranslator extends AEntityTranslator {

    public BTCEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator);
    }

    public Class IXMLTranslator_getDescriptorClass() {
        return BusinessTxnComponentDescriptor.class;
    }

    protected ElementType doCreateElementType(AESEConstructID constructID, IDescriptor descriptor) throws TypeException,
            ConstructNotFoundException {
        BTCType btc = new BTCType();

        BusinessTxnComponentDescriptor btcDescriptor = (BusinessTxnComponentDescriptor) descriptor;

        // Populate the base entity parameters.
        populateBaseEntityParameters(btc, btcDescriptor);

        // lookup the translation objects from IDs

        ESEBusinessTransactionID btID = btcDescriptor.getBusinessTransactionID();

        // The BTIDType is created and attached even when the descriptor has no transaction ID. A
        // null ID therefore gives an empty reference element, not a missing one.
        BTIDType btIDType = new BTIDType();

        if (btID != null) {
            // The descriptor lookup uses the referenced btID, while the domain lookup uses the
            // constructID being translated, not btID.
            populateBaseID(btIDType, btID, lookupDescriptor(btID), lookupDomain(constructID));
        }

        btc.setBTID(btIDType);

        return btc;
    }

}
