/*
 * Exception for errors in the domain hierarchy. It carries a localizable user message, optionally
 * with an internal message and a cause. Each constructor passes its arguments unchanged to
 * ALocalizableException.
 */
package com.dorratra.introscope.domain;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public class DomainException
    extends ALocalizableException
{
    private static final long serialVersionUID = -5838268578802405540L;

    public DomainException( ILocalizableMessage userMessage )
    {
        super( userMessage );
    }

    public DomainException( Throwable cause, ILocalizableMessage userMessage )
    {
        super( cause, userMessage );
    }

    public DomainException( String internalMessage, ILocalizableMessage userMessage )
    {
        super( internalMessage, userMessage );
    }

    public DomainException( String internalMessage, Throwable cause, ILocalizableMessage userMessage )
    {
        super( internalMessage, cause, userMessage );
    }
}
