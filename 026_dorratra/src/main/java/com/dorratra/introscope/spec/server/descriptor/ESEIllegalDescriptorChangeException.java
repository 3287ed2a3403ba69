/*
 * Descriptor exception whose user message uses the Illegal_Descriptor_Change_Error key. The string
 * constructor adds an internal message but keeps that same key.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class ESEIllegalDescriptorChangeException extends ESEDescriptorException {

    private static final long serialVersionUID = 5140142539654659026L;

    public ESEIllegalDescriptorChangeException() {
        super(new SimpleLocalizableMessage("Illegal_Descriptor_Change_Error"));
    }
    
    public ESEIllegalDescriptorChangeException(String message) {
        super(message, new SimpleLocalizableMessage("Illegal_Descriptor_Change_Error"));
    }
}
