/*
 * Holds a mind map name so that an entity can be looked up by name instead of by entity id. The
 * static factories turn entity labels into that name through the matching descriptor's naming
 * helper, and fromAPMOwner picks a factory from an owner's type. writeExternal and readExternal
 * carry the name as a single object, so a copy rebuilt through the no-arg constructor ends up with
 * the same name.
 */
package com.dorratra.introscope.appmap.common.entity;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BackendCallGroupByFEDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessServiceDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTransactionDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.BusinessTxnComponentDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.CustomerExperienceDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.FrontendHealthDescriptor;
import com.dorratra.introscope.spec.metric.StringParser;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Used so the map entity service can search on mind map name instead of entity id.
 *
 */
public class MMNamedEntityIdentifier extends AEntityIdentifier {
    
    /** The serialization version ID */
    private static final long serialVersionUID =  -1l;
    
    /**
     * The mind map name; stays null after the no-arg constructor until readExternal sets it.
     */
    private String fMMName;

    /**
     * private c'tor 
     *
     */
    private MMNamedEntityIdentifier(String mmName) {
        // Private, so outside deserialization a name can only come from one of the
        // descriptor-based factories below.
        fMMName = mmName;
    }
    
    /**
     * Deprecated public no-arg c'tor (needed for serialization reasons)
     */
    @Deprecated
    public MMNamedEntityIdentifier() {
    }
    
    /**
     * 
     * @return the mind map name
     */
    public String getMMName() {
        return fMMName;
    }

    public static MMNamedEntityIdentifier fromFrontend(String frontendLabel) {
        return new MMNamedEntityIdentifier(FrontendDescriptor.mmName(frontendLabel));
    }
    
    public static MMNamedEntityIdentifier fromFrontendHealth(String frontendLabel) {
        return new MMNamedEntityIdentifier(FrontendHealthDescriptor.mmName(frontendLabel));        
    }
    
    public static MMNamedEntityIdentifier fromBackendCallGroup(String frontendLabel) {
        return new MMNamedEntityIdentifier(BackendCallGroupByFEDescriptor.mmName(frontendLabel));
    }
    
    /**
     * Frontend label comes first, then backend label, in the same order the descriptor helper
     * takes them.
     */
    public static MMNamedEntityIdentifier fromBackendCall(String frontendLabel, String backendLabel) {
        return new MMNamedEntityIdentifier(BackendCallByFEDescriptor.mmName(frontendLabel, backendLabel));
    }

    public static MMNamedEntityIdentifier fromBusinessService(String bsLabel) {
        return new MMNamedEntityIdentifier(BusinessServiceDescriptor.mmName(bsLabel));
    }
    
    public static MMNamedEntityIdentifier fromBusinessTransaction(String bsLabel, String btLabel) {
        return new MMNamedEntityIdentifier(BusinessTransactionDescriptor.mnName(bsLabel, btLabel));
    }    

    public static MMNamedEntityIdentifier fromBusinessTxnComponent(String bsLabel, String btLabel, String btcLabel) {
        return new MMNamedEntityIdentifier(BusinessTxnComponentDescriptor.mmName(bsLabel, btLabel, btcLabel));
    }    

    public static MMNamedEntityIdentifier fromCustomerExperience(String bsLabel, String btLabel) {
        return new MMNamedEntityIdentifier(CustomerExperienceDescriptor.mmName(bsLabel, btLabel));
    }    

    /**
     * Returns null for owner types other than APPLICATION and BIZTRANSACTIONCOMPONENT, and for
     * component names that don't split into exactly three parts.
     */
    public static MMNamedEntityIdentifier fromAPMOwner(IApmOwner owner) {
        MMNamedEntityIdentifier idFromOwner = null;
        
        if (owner.getType().equals(OwnerType.APPLICATION)) {
            idFromOwner = fromFrontend(owner.getName());
        } else if (owner.getType().equals(OwnerType.BIZTRANSACTIONCOMPONENT)) {
            String name = owner.getName();
            // Component names are expected as service|transaction|component; for example "S|T|C"
            // gives fromBusinessTxnComponent("S", "T", "C"), while "S|T" has two segments and
            // gives null.
            if (name.contains("|")) {
                StringParser parser = new StringParser('|', name);
                idFromOwner =
                    (parser.getSegmentCount() == 3
                        ? fromBusinessTxnComponent(parser.getSegment(0),
                            parser.getSegment(1),
                            parser.getSegment(2))
                        : null);
            }
        }
        // Callers must handle null, because several owner types and malformed names reach here
        // without a match.
        return idFromOwner;
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Writes just the name; readExternal must read back exactly this one object in the same
        // order.
        out.writeObject(fMMName);
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(final ObjectInput in)
            throws IOException, ClassNotFoundException {
        fMMName = (String) in.readObject();
    }
    
}
