package com.dorratra.util.validate;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when contents are not valid. It names the condition the contents fail, which is also the message for
 * the user unless a prefix is given.
 */
public class ValidationException extends ALocalizableException {

    private static final long serialVersionUID = 1L;

    /** the condition the contents fail **/
    private final ILocalizableMessage fRequiredCondition;

    /**
     * Creates an exception that names no condition.
     */
    public ValidationException() {
        this((ILocalizableMessage) null);
    }

    /**
     * @param requiredCondition the condition the contents fail, also the message for the user
     */
    public ValidationException(ILocalizableMessage requiredCondition) {
        super(requiredCondition);
        fRequiredCondition = requiredCondition;
    }

    /**
     * @param requiredCondition the condition the contents fail, also the message for the user
     * @param flag no code in the program reads it, so it changes nothing
     */
    public ValidationException(ILocalizableMessage requiredCondition, boolean flag) {
        this(requiredCondition);
    }

    /**
     * @param prefix the text put before the condition in the message for the user
     * @param requiredCondition the condition the contents fail
     */
    public ValidationException(ILocalizableMessage prefix, ILocalizableMessage requiredCondition) {
        super(new CompoundLocalizableMessage(prefix, requiredCondition));
        fRequiredCondition = requiredCondition;
    }

    /**
     * @return the condition the contents fail, <code>null</code> if none was named
     */
    public ILocalizableMessage getRequiredCondition() {
        return fRequiredCondition;
    }
}
