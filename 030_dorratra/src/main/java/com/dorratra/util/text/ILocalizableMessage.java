package com.dorratra.util.text;

import java.io.Serializable;

/**
 * A message whose text is looked up in the user's language only when it is shown. Messages travel inside
 * exceptions, so they are serializable.
 */
public interface ILocalizableMessage extends Serializable {

    /**
     * @return the text of this message, looked up with the localizer
     */
    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer);
}
