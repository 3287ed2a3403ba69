package com.dorratra.util.text;

/**
 * An exception that carries a message for the user in a form that can be shown in the user's language.
 */
public interface ILocalizableException {

    /**
     * @return the message for the user
     */
    public ILocalizableMessage ILocalizableException_getLocalizableMessage();
}
