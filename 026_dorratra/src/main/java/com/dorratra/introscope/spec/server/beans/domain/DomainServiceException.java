/*
 * Localizable exception for domain service failures, carrying an ILocalizableMessage for users.
 * The String-only constructor wraps its text in a LocalizedMessage. The cause-and-String
 * constructor delegates to the cause-and-message one, which does the same wrapping. Only the
 * cause-only constructor passes no user message.
 */
package com.dorratra.introscope.spec.server.beans.domain;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;

public class DomainServiceException extends ALocalizableException {
    private static final long serialVersionUID = 1932873165044589349L;

    public DomainServiceException(ILocalizableMessage aUserMessage) {
        super(aUserMessage);
    }

    public DomainServiceException(String aInternalMessage, Throwable aCause, ILocalizableMessage aUserMessage) {
        super(aInternalMessage, aCause, aUserMessage);
    }

    public DomainServiceException(Throwable aCause, ILocalizableMessage aUserMessage) {
        super(aCause, aUserMessage);
    }

    public DomainServiceException(Throwable aCause, String aMessage) {
        this(aCause, new LocalizedMessage(aMessage));
    }

    public DomainServiceException(String aMessage) {
        super(new LocalizedMessage(aMessage));
    }

    public DomainServiceException(Throwable aCause) {
        super(aCause);
    }
}
