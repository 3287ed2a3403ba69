package com.dorratra.util.feedback;

/**
 * Collects the information and error messages of a validation, so they can be checked and shown
 * once the validation is over.
 */
public interface IValidationFeedbackChannel {

    public void info(String message);

    /** @return <code>true</code> if an information message was recorded */
    public boolean hasInfo();

    /** @return the information messages recorded so far */
    public String[] getInfos();

    public void error(String message);

    /**
     * Records an error with the throwable that caused it.
     */
    public void error(String message, Throwable cause);

    /** @return <code>true</code> if an error was recorded */
    public boolean hasError();

    /** @return the error messages recorded so far */
    public String[] getErrors();
}
