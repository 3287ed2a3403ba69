/*
 * Checked failure for a directive list file, carrying an internal message and a localizable user
 * message, both passed to DirectivesException.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.text.ILocalizableMessage;

public class DirectivesListFileException
    extends DirectivesException {

    private static final long serialVersionUID = -7727310727896669008L;

    public DirectivesListFileException(String internalMessage, ILocalizableMessage userMessage) {
        super( internalMessage, userMessage );
    }
}
