package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AControlMessage;

/**
 * Send a message to the receipient whenever a new post office is added to the system.
 * 
 * 
 */
public class PostOfficeAddedMessage extends AControlMessage {
    private static final long serialVersionUID = 74336442908747804L;

    private PostOfficeSpecifier fPostOffice;

    /**
     * Leaves the post office null; toString then prints "null" for it.
     */
    public PostOfficeAddedMessage() {
    }

    public PostOfficeAddedMessage(PostOfficeSpecifier po) {
        fPostOffice = po;
    }

    public PostOfficeSpecifier getPostOffice() {
        return fPostOffice;
    }

    @Override
    public String toString() {
        // String.valueOf keeps a null super.toString() from throwing.
        return new StringBuilder(String.valueOf(super.toString())).append(" PostOfficeAddedMessage: {").append(
            fPostOffice).append("}").toString();
    }
}
