package com.dorratra.introscope.spec.server.beans.session;

import com.dorratra.util.exception.AChainingException;

/**
 * An <code>AChainingException</code> that should be thrown when an illegal session is used to interact with the system.
 *
 * 
 */
public class IllegalSessionException extends AChainingException {

    /**
     * The illegal session.
     */
    private SessionToken fToken;
	private static final long serialVersionUID = 5390124847298244417L;


    /**
     * Construct a <code>IllegalSessionException</code> from a <code>SessionToken</code>.
     * @param illegalToken the illegal session.
     */
    public IllegalSessionException(SessionToken illegalToken) {
        fToken = illegalToken;
    }



    /**
     * Construct a new <code>IllegalSessionException</code> with a message.
     */
    public IllegalSessionException(String message) {
        super (message);
    }



    /**
     * Get the illegal session token.
     * @return the illegal <code>SessionToken</code>.
     */
    public SessionToken getToken() {
        return fToken;
    }

}
