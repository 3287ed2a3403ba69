/*
 * DomainException subtype that DomainHierarchy throws when a name is already taken, either by a
 * second root or by a non-placeholder domain with the same full name. Its constructors forward
 * their arguments unchanged.
 */
package com.dorratra.introscope.domain;

import com.dorratra.util.text.ILocalizableMessage;

public class DuplicateDomainException
    extends DomainException
{
    private static final long serialVersionUID = -6524640234247065963L;

    public DuplicateDomainException( ILocalizableMessage userMessage )
    {
        super( userMessage );
    }

    public DuplicateDomainException( Throwable cause, ILocalizableMessage userMessage )
    {
        super( cause, userMessage );
    }

    public DuplicateDomainException( String internalMessage, ILocalizableMessage userMessage )
    {
        super( internalMessage, userMessage );
    }

    public DuplicateDomainException( String internalMessage, Throwable cause, ILocalizableMessage userMessage )
    {
        super( internalMessage, cause, userMessage );
    }
}
