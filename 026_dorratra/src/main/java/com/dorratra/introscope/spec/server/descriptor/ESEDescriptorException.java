/*
 * Signals a failure in descriptor handling by passing its arguments straight to ESEException. The
 * no-argument and internal-message-only constructors fill in a default user message built from the
 * Descriptor_Error localization key, while the others take the caller's message, cause or an
 * existing ESEException.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class ESEDescriptorException extends ESEException {
    private static final long serialVersionUID = 193549015564126064L;

    public ESEDescriptorException() {
        super(new SimpleLocalizableMessage("Descriptor_Error"));
    }
    
    public ESEDescriptorException(String internalMessage) {
        super(internalMessage, new SimpleLocalizableMessage("Descriptor_Error"));
    }
    
    public ESEDescriptorException(ILocalizableMessage userMessage) {
        super(userMessage);
    }
    
    public ESEDescriptorException(Throwable cause, ILocalizableMessage userMessage) {
    	super(cause, userMessage);
    }
    
    /**
     * Wraps an existing ESEException; what is carried over from it is decided by the ESEException
     * constructor.
     */
    public ESEDescriptorException(ESEException exception)
    {
        super(exception);
    }
    
    public ESEDescriptorException(String internalMessage, ILocalizableMessage message) 
    {
        super(internalMessage, message);
    }
    
    public ESEDescriptorException(String internalMessage, Throwable cause, ILocalizableMessage userMessage) {
        super(internalMessage, cause, userMessage);
    }
}
