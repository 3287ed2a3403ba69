/*
 * A LoginFailedException that also carries an error number, given at construction or set later
 * through the setter.
 */
package com.dorratra.introscope.spec.server.user;

/** An extension of the LoginFailedException to include the errorNumber.
 */
public class SCException extends LoginFailedException {


    private static final long serialVersionUID = -4077921348044844828L;

    /**
     * Stays -1 when no number is given, as with the message-only constructor.
     */
    private int errorNumber = -1;

    public SCException(String message) {
        super(message);
    }

    public SCException(String message, int errorNumber) {
        super(message);
        this.errorNumber = errorNumber;
    }

    public void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return this.errorNumber;
    }
}
