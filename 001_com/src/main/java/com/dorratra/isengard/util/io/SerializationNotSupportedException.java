package com.dorratra.isengard.util.io;

import java.io.IOException;

/**
 * This <code>IOException</code> object is thrown when a serialization handler
 * is asked to serialize an object it does not support.
 */
public class SerializationNotSupportedException extends IOException {

    private static final long serialVersionUID = -6025582374251032299L;

    /**
     * Serialization not supported for the supplied object.
     * 
     * @param object
     *            object which is not supported by the serialzation layer
     */
    public SerializationNotSupportedException(Object object) {
        super("Serialization not supported for class: "
                + (object == null ? null : object.getClass().getName()));
    }

}
