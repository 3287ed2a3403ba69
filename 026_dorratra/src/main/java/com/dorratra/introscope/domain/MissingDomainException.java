/*
 * DomainException subtype that DomainHierarchy throws when a path names an ancestor that does not
 * exist, or when validation finds a placeholder that was never added by name. Its constructors
 * forward their arguments unchanged.
 */
package com.dorratra.introscope.domain;

import com.dorratra.util.text.ILocalizableMessage;

public class MissingDomainException
    extends DomainException
{
    private static final long serialVersionUID = 873222810295071217L;

    public MissingDomainException( ILocalizableMessage userMessage )
    {
        super( userMessage );
    }

    public MissingDomainException( Throwable cause, ILocalizableMessage userMessage )
    {
        super( cause, userMessage );
    }

    public MissingDomainException( String internalMessage, ILocalizableMessage userMessage )
    {
        super( internalMessage, userMessage );
    }

    public MissingDomainException( String internalMessage, Throwable cause, ILocalizableMessage userMessage )
    {
        super( internalMessage, cause, userMessage );
    }
}
