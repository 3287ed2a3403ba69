/*
 * Exception for a failed AutoProbe connector creation that always carries a localizable user
 * message, optionally with an internal message, a cause or both. Each constructor passes its
 * arguments unchanged to the matching ALocalizableException constructor.
 */
package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public class AutoProbeConnectorCreationFailedException extends ALocalizableException
{
    private static final long serialVersionUID = -3632386439570285783L;

    public
    AutoProbeConnectorCreationFailedException( ILocalizableMessage userMessage )
    {
        super( userMessage );
    }

    public
    AutoProbeConnectorCreationFailedException( Throwable cause, ILocalizableMessage userMessage )
    {
        super( cause, userMessage );
    }

    public
    AutoProbeConnectorCreationFailedException( String internalMessage, ILocalizableMessage userMessage )
    {
        super( internalMessage, userMessage );
    }

    /**
     * Use this form when both a cause and internal detail are available; the user message stays
     * separate from the internal text.
     */
    public
    AutoProbeConnectorCreationFailedException( String internalMessage, Throwable cause, ILocalizableMessage userMessage )
    {
        super( internalMessage, cause, userMessage );
    }

}
